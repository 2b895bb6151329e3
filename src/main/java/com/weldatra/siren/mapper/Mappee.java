/*
 * Holds one record as a map from lowercase field names to string values, built from a JDBC row, a
 * Lucene document or a plain map. Each create method lowercases the source name and renames it
 * through hmAlias, so artistname and artistnm_t both land under artistnm. getAsString reverses the
 * trip by falling back to the alias when the raw key is missing. The two nested iterators walk
 * Lucene hits or a ResultSet lazily, turning each item into a new Mappee, and copyFrom merges one
 * record into another.
 */
package com.weldatra.siren.mapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.Hits;

public class Mappee {

	/**
	 * Field values keyed by canonical lowercase name; a value is null when the source column was
	 * SQL NULL, since getString returns null for it.
	 */
	protected HashMap<String,String> hm  = null;
	/**
	 * Per-instance alias table from alternate names to canonical keys, seeded in the constructor
	 * and extendable through setAlias.
	 */
	protected HashMap<String,String> hmAlias = null;
	
	/**
	 * Walks Lucene hits by index, with hitIdx naming the next document to read; a null Hits gives
	 * an empty iteration. next returns null when reading a document throws IOException, so callers
	 * must allow for null items.
	 */
	private static final class HitsMappeeIterator implements Iterator {
		Hits hits = null;
		int hitIdx = 0;
		
		public HitsMappeeIterator(Hits hits) {
			this.hits = hits;
		}

		public boolean hasNext() {
			return hits==null ? false : hits.length() > hitIdx;
		}

		public Object next() {
			try {
				return Mappee.create(hits.doc(hitIdx++));
			} catch (IOException ie){
				return null;
			}
		}

		/**
		 * Removal is not supported; the call only prints to stderr and changes nothing.
		 */
		public void remove() {
			System.err.println("MappeeIterator's item can not removed");
		}
	};
	
	
	/**
	 * Reads one row ahead: the constructor calls rs.next() so hasMore says whether a current row
	 * exists, and next() converts that row before advancing. An SQLException in the constructor
	 * leaves hasMore false, so iteration is empty.
	 */
	private static final class ResultSetMappeeIterator implements Iterator {
		ResultSet rs = null;
		boolean hasMore = false;
		
		public ResultSetMappeeIterator(ResultSet rs) {
			this.rs = rs;
			try {
				if (rs != null)
					hasMore = rs.next();
			} catch (SQLException e){
			}
		}

		public boolean hasNext() {
			return rs==null ? false : hasMore;
		}

		public Object next() {
			Mappee mappee = null;
			try {
				mappee = create(rs);
				hasMore = rs.next();
				return mappee;
			} catch (Exception e){
				System.err.println("MappeeIterator.next() : " + e);
				return mappee;
			}
		}

		public void remove() {
			System.err.println("MappeeIterator's item can not removed");
		}
	};
	
	
	/**
	 * Private, so instances come only from the create methods; every instance gets its own copy of
	 * the four default aliases.
	 */
	private Mappee() {
		hm = new HashMap<String,String>();
		hmAlias = new HashMap<String,String>();
		
		hmAlias.put("artistname", "artistnm");
		hmAlias.put("artistnm_t", "artistnm");
		hmAlias.put("trackname", "tracknm");
		hmAlias.put("tracknm_t", "tracknm");
	}
	
	
	public static Mappee create(ResultSet rs) throws SQLException {
		Mappee thisObj = new Mappee();
		
		java.sql.ResultSetMetaData md = rs.getMetaData();
		
		int colCount = md.getColumnCount();
		// JDBC columns are 1-based. A column named TrackName becomes trackname and then tracknm
		// through the alias table; instanceid has no alias and is kept as is.
		for (int i=1; i<=colCount; i++){
			String fieldName = md.getColumnName(i).toLowerCase();
			fieldName = thisObj.hmAlias.get(fieldName);
			if (fieldName==null || fieldName.length()==0)
				fieldName = md.getColumnName(i).toLowerCase();
			// When two columns reach the same canonical name, such as artistname and artistnm_t,
			// the later column overwrites the earlier one.
			thisObj.hm.put(fieldName,rs.getString(i));
		}
		
		return thisObj;
	}
	
	public static Mappee create(Document doc){
		Mappee thisObj = new Mappee();
		
		List list = doc.getFields();
		
		for (Iterator iter=list.iterator(); iter.hasNext();) {
			Field f = (Field)iter.next();
			// Document field names are trimmed as well as lowercased.
			String fieldName = f.name().trim().toLowerCase();
			fieldName = thisObj.hmAlias.get(fieldName);
			if (fieldName==null || fieldName.length()==0)
				fieldName = f.name().trim().toLowerCase();
			
			thisObj.hm.put(fieldName, f.stringValue());
		}
		
		return thisObj;
	}
	
	public static Mappee create(Map<String,String> m){
		Mappee thisObj = new Mappee();
		
		Set<String> keys = m.keySet();
		for (Iterator<String> iter=keys.iterator(); iter.hasNext();) {
			String orgKey = iter.next();
			
			// The alias is looked up with the lowercased key, but the value is read with the
			// original key, so a key such as TrackName still finds its value.
			String key = thisObj.hmAlias.get(orgKey.toLowerCase());
			if (key==null || key.length()==0)
				key = orgKey.toLowerCase();
			
			thisObj.hm.put(key, m.get(orgKey));
		}
		
		return thisObj;
	}
	
	public static Iterator iterate(Hits hits) {
		return new HitsMappeeIterator(hits);
	}
	
	public static Iterator iterate(ResultSet rs) {
		return new ResultSetMappeeIterator(rs);
	}
	
	/**
	 * Tries the exact key first, then its alias: getAsString("trackname") misses in hm and then
	 * reads hm.get("tracknm"). A key with neither entry yields null.
	 */
	public String getAsString(String key){
		String v = hm.get(key);
		if (v==null) v= hm.get(hmAlias.get(key));
		return v;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException when the value is missing or not a decimal
	 * integer.
	 */
	public int getAsInt(String key){
		String v = getAsString(key);
		return java.lang.Integer.parseInt(v);
	}
	
	/**
	 * Affects only this instance and only later lookups; values already stored are not moved to
	 * the new key.
	 */
	public void setAlias(String typical, String local) {
		hmAlias.put(typical, local);
	}
	
	public void setMappingCode(String cd) {
		hm.put("mappingcd", cd);
	}
	
	public void setAsString(String key, String value){
		hm.put(key,value);
	}
	
	/**
	 * Source keys are lowercased before writing; with overwrite false, keys already present here
	 * keep their values.
	 */
	public void copyFrom(Mappee src, boolean overwrite) {
		Set<String> keys = hm.keySet();
		
		Set<String> keysSrc = src.hm.keySet();
		for (Iterator<String> iterSrc=keysSrc.iterator(); iterSrc.hasNext();) {
			String key = iterSrc.next();
			key = key.toLowerCase();
			
			if (overwrite)
				hm.put(key, src.hm.get(key));
			else {
				if (!keys.contains(key)) {
					hm.put(key, src.hm.get(key));
				}
			}
		}
	}
}
