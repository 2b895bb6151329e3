/*
 * Gives the mapper its lookup sources: one JDBC connection and two Lucene searchers, one over the
 * track indexes and one over an artist index. Each constructor first obtains the connection, from
 * a JNDI DataSource or from a driver and URL, then opens the searchers; any failure propagates and
 * aborts construction. The lookup methods read names from a Mappee and turn them into SQL or into
 * Lucene queries through SirenMapSearcher.makeQuery, then hand the results to Mappee.iterate. A
 * track filter set by setSimilarTrackFilter stays in the shared filter field and narrows later
 * track searches until it is replaced. close releases the connection and the searchers.
 */
package com.weldatra.siren.mapper;

import com.weldatra.siren.SirenFuzzyQuery;
import com.weldatra.siren.analysis.LowercaseAnalyzer;
import com.weldatra.siren.analysis.SirenAnalyzer;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;

public class MappingSource {

	/**
	 * Single cached connection; getConnection reopens it when it is null or closed, and hands the
	 * same object to every caller.
	 */
	Connection dbConn = null;
	IndexSearcher searcherTrack = null;
	IndexSearcher searcherArtist = null;
	String jdbcDriver;
	String jdbcURL;
	/**
	 * Set only by the String-path makeSearcher, and the Directory overload leaves it untouched; it
	 * is kept so finalize can close the combined track readers.
	 */
	MultiReader mrTrack = null;
	/**
	 * Null until setSimilarTrackFilter runs; track searches pass it to IndexSearcher.search, where
	 * null means no filtering.
	 */
	Filter filter = null;
	/**
	 * When non-null, getConnection draws from this DataSource; when null, it loads jdbcDriver and
	 * connects to jdbcURL.
	 */
	DataSource ds = null;

	public MappingSource(
			InitialContext ctx, String dataSourceName, 
			String trackIndexDirs[], String artistIndexDir) throws Exception {

		// ds must be set before getConnection runs, because getConnection picks its branch from
		// ds; the driver fields are cleared since that branch does not use them.
		ds = (DataSource)ctx.lookup(dataSourceName);
		jdbcDriver = null;
		jdbcURL = null;
		dbConn = getConnection();
		if(dbConn==null) throw new Exception("Cannot connect to "+dataSourceName);
		makeSearcher(trackIndexDirs, artistIndexDir);
	}

	public MappingSource(
			String jdbcDriver, String jdbcUrl, 
			String trackIndexDirs[], String artistIndexDir) throws Exception {
		// Clearing ds sends getConnection down the DriverManager branch, using the driver and URL
		// assigned just below.
		ds = null;
		this.jdbcDriver = jdbcDriver;
		this.jdbcURL = jdbcUrl;
		dbConn = getConnection();
		if(dbConn==null) throw new Exception("Cannot connect to "+jdbcDriver);
		makeSearcher(trackIndexDirs, artistIndexDir);
	}

	public void makeSearcher(String trackIndexDirs[], String artistIndexDir) throws Exception
	{
		searcherArtist = new IndexSearcher(artistIndexDir);

		// Each track directory gets its own reader, and the MultiReader joins them in array order
		// so a single searcher covers all of them.
		IndexReader[] irsTrack = new IndexReader[trackIndexDirs.length];
		for(int i=0; i<trackIndexDirs.length; i++)
			irsTrack[i] = IndexReader.open(trackIndexDirs[i]);
		mrTrack = new MultiReader(irsTrack);
		searcherTrack = new IndexSearcher(mrTrack);
	}
	
	public MappingSource(
			InitialContext ctx, String dataSourceName, 
			Directory trackDirectory, Directory artistDirectory ) 
				throws Exception {
		ds = (DataSource)ctx.lookup(dataSourceName);
		jdbcDriver = null;
		jdbcURL = null;
		dbConn = getConnection();
		if(dbConn==null) throw new Exception("Cannot connect to "+dataSourceName);
		makeSearcher(trackDirectory, artistDirectory);
	}

	public MappingSource(
			String jdbcDriver, String jdbcUrl, 
			Directory trackDirectory, Directory artistDirectory ) 
				throws Exception {
		ds = null;
		this.jdbcDriver = jdbcDriver;
		this.jdbcURL = jdbcUrl;
		dbConn = getConnection();
		if(dbConn==null) throw new Exception("Cannot connect to "+jdbcDriver);
		makeSearcher(trackDirectory, artistDirectory);
	}

	public void makeSearcher( Directory trackDirectory, Directory artistDirectory ) throws Exception
	{
		searcherArtist = new IndexSearcher(artistDirectory);
		// There is only one track directory here, so no MultiReader is built and mrTrack is not
		// assigned.
		searcherTrack = new IndexSearcher(trackDirectory);
	}

	// To give up any resources, if possible.
	// But this cannot guarantee for releseasing all resources. 
	public void finalize() {
		// Each resource is closed in its own try so that a failure on one does not stop the rest,
		// and each field is then nulled so a repeated call skips it.
		try { if(dbConn!=null) dbConn.close(); }
		catch(Exception e) {}
		dbConn = null;
		try { if(mrTrack!=null) mrTrack.close(); }
		catch(Exception e) {}
		mrTrack = null;
		try { if(searcherTrack!=null) searcherTrack.close(); }
		catch(Exception e) {}
		searcherTrack = null;
		try { if(searcherArtist!=null) searcherArtist.close(); }
		catch(Exception e) {}
		searcherArtist = null;
	}

	// self-destroyable
	public void close() { finalize(); }
	/**
	 * Opens a new connection only when none exists or the old one reports closed, so a caller
	 * after close still gets a working connection even though the searchers stay null.
	 */
	public Connection getConnection() throws Exception {
		if( dbConn==null || dbConn.isClosed() ) {
			if(ds==null) {
				// Loading the driver class registers it with DriverManager before the URL is
				// resolved.
				Class.forName(jdbcDriver).newInstance();
				dbConn = DriverManager.getConnection(jdbcURL);
			}
			else dbConn = ds.getConnection();
		}
		return dbConn;
	}
	/**
	 * Returns the same searcher as getTrackSearcher.
	 */
	public IndexSearcher getSearcher() { return searcherTrack; }
	public IndexSearcher getArtistSearcher() { return searcherArtist; }
	public IndexSearcher getTrackSearcher() { return searcherTrack; }
	/**
	 * Matches rows by exact artist and track name, reading the mappee keys artistname and
	 * trackname, and caps the rows with TOP; for example, a count of 5 gives SELECT TOP 5.
	 */
	public Iterator findArtistTrackFromDB(Mappee mappee, int count) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			Connection conn = getConnection();
			pstmt = conn.prepareStatement(
					"SELECT TOP "+count+" * FROM qmtrack WHERE artistnm=? and tracknm=?", 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pstmt.setString(1, (String)mappee.getAsString("artistname"));
			pstmt.setString(2, (String)mappee.getAsString("trackname") );
			rs = pstmt.executeQuery();
			// The result set is passed to Mappee.iterate while still open; this method does not
			// close the statement or the result set.
			return Mappee.iterate(rs);
		} 
		catch(Exception e) {
			e.printStackTrace();
			// Any failure, including a lost connection, yields an iterator over a null result set
			// instead of an exception.
			return Mappee.iterate((ResultSet)null);
		}
	}
	/**
	 * Requires both the artist terms and the track terms to match. It reads the keys artistnm,
	 * tracknm and sourcecd, and narrows the search by the filter last set through
	 * setSimilarTrackFilter.
	 */
	public Iterator findArtistTrackFromIndex(Mappee mappee, int count) {
		try {
			org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
			String fieldNM  = "tracknm_t";
			// A sourcecd of Y, after trimming and in either case, matches the track name against
			// contents_t instead of tracknm_t; any other code keeps tracknm_t.
			String sourceCD = ((String)mappee.getAsString("sourcecd")).trim().toUpperCase();
			if(sourceCD.equals("Y")) {
				fieldNM = "contents_t";
			}
			bq.add( 
					SirenMapSearcher.makeQuery( "artistnm_t", (String)mappee.getAsString("artistnm") ), 
					org.apache.lucene.search.BooleanClause.Occur.MUST);
			bq.add( 
					SirenMapSearcher.makeQuery( fieldNM, (String)mappee.getAsString("tracknm") ), 
					org.apache.lucene.search.BooleanClause.Occur.MUST);
			System.out.println("==>>> findArtistTrackFromIndex Query:" + bq.toString());
			Hits hits = searcherTrack.search(bq, filter);
			return Mappee.iterate(hits);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so errors become an iterator over null hits.
		return Mappee.iterate((Hits)null);
	}
	
	/**
	 * Counts track hits for the mappee's trackname under the current filter, printing each hit's
	 * artistnm as it goes; an error returns 0, the same result as no match.
	 */
	public int getMatchTrackCount(Mappee mappee) {
		try {
			org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
			bq.add( 
					SirenMapSearcher.makeQuery( "tracknm_t", (String)mappee.getAsString("trackname") ), 
					org.apache.lucene.search.BooleanClause.Occur.MUST);
			Hits hits = searcherTrack.search(bq, filter);
			for(int i=0;i<hits.length();i++) {
				System.out.print("["+hits.doc(i).get("artistnm")+"], ");
			}
			return hits.length();
		} 
		catch(Exception ie) {
		}
		return 0;
	}

	/**
	 * Builds a QueryFilter from the track name, using the same sourcecd rule as
	 * findArtistTrackFromIndex, and stores it in the shared field. Every later
	 * findArtistTrackFromIndex and getMatchTrackCount call on this instance is narrowed by it, and
	 * if building fails, the earlier filter is kept.
	 */
	public void setSimilarTrackFilter(Mappee mappee) {
		try {
			String fieldNM  = "tracknm_t";
			String sourceCD = ((String)mappee.getAsString("sourcecd")).trim().toUpperCase();
			if(sourceCD.equals("Y")) {
				fieldNM = "contents_t";
			}
			filter = (Filter) new QueryFilter ( SirenMapSearcher.makeQuery( fieldNM, (String)mappee.getAsString("tracknm") ));
		} 
		catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Fuzzy-matches the lowercased artistname against the artistnm field of the artist index,
	 * passing 0.6 to SirenFuzzyQuery.
	 */
	public Iterator findArtistFromIndex(Mappee mappee, int count) {
		try {
			final String field = "artistnm";
			String qs = (String)mappee.getAsString("artistname");
			mappee.getAsString("tracknm");

			Analyzer analyzer = new LowercaseAnalyzer();
			TokenStream st = analyzer.tokenStream(field, new StringReader(qs));
			// Only the first token is read, so later words of the name play no part in the query.
			final Token tk = st.next();
			qs = tk.termText();
			Query query = new SirenFuzzyQuery(new Term(field,qs),0.6f);
			Hits hits = searcherArtist.search(query);
			return Mappee.iterate(hits);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return Mappee.iterate((Hits)null);
	}

	/**
	 * Finds tracks whose name matches the mappee's track name, regardless of artist.
	 * @param mappee mappee holding the track name
	 * @return iterator over the matching tracks
	 */
	public Iterator findSimilarTrackFromIndex(Mappee mappee) throws Exception {
		BooleanQuery bq = new BooleanQuery();
		bq.add( 
			SirenMapSearcher.makeQuery( "tracknm_t", (String)mappee.getAsString("trackname") ), 
			BooleanClause.Occur.MUST);
		// Unlike findArtistTrackFromIndex, this applies no filter and lets exceptions reach the
		// caller.
		Hits hits = searcherTrack.search(bq);
		return Mappee.iterate(hits);
	}

	/**
	 * Builds analyzed term queries and compares analyzed strings position by position; mapping
	 * searches through the searcher given to the constructor.
	 */
	private static final class SirenMapSearcher {

		IndexSearcher is = null; public SirenMapSearcher(IndexSearcher is) { this.is = is; }

		/**
		 * Requires every analyzed term of artistname and of trackname to be present in its own
		 * field.
		 */
		public Iterator mapping(Mappee mappee) throws Exception, IOException, ParseException {

			org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
			bq.add( 
				makeQuery( "artistnm_t", (String)mappee.getAsString("artistname") ), 
				org.apache.lucene.search.BooleanClause.Occur.MUST);
			bq.add( 
				makeQuery( "tracknm_t", (String)mappee.getAsString("trackname") ), 
				org.apache.lucene.search.BooleanClause.Occur.MUST);
			Hits hits = is.search(bq);
			return Mappee.iterate(hits);
		}

		/** 동의어처리를 위한 질의 어어질석기능등을 제외하고 순수게 분석된 resultset끼리만비교.
		 */
		public boolean compare(
			String src, Analyzer srcAnalyzer, 
			String target, Analyzer targetAnalyzer) throws IOException {

			// Both strings are fully analyzed into token lists first, so their position counts can
			// be compared before any term is checked.
			TokenStream tsSrc = srcAnalyzer.tokenStream("", new StringReader(src));
			TokenStream tsTarget = targetAnalyzer.tokenStream("", new StringReader(target));
			Token tk = null;
			Vector vSrc = new Vector();
			while( (tk=tsSrc.next()) != null ) { vSrc.add(tk); }
			Vector vTarget = new Vector();
			while( (tk=tsTarget.next()) != null ) { vTarget.add(tk); }

			int lenSrc = tokenStreamLength(vSrc);
			int lenTarget = tokenStreamLength(vTarget);
			if(lenSrc!=lenTarget) return false; // 길이가 틀리면 NG

			/// 각 istream별로 수행
			Vector[] hSrc    = new Vector[lenSrc];
			Vector[] hTarget = new Vector[lenTarget];
			for(int i=0; i<lenSrc; i++)    hSrc[i]    = new Vector();
			for(int i=0; i<lenTarget; i++) hTarget[i] = new Vector();
			// pos starts at -1 so the first token with a positive increment lands in slot 0, and
			// tokens with increment 0 join the current slot; for example, tokens a(1), b(0), c(1)
			// give the slots [a,b] and [c].
			int pos=-1;
			// fill with source
			for(int i=0; i<vSrc.size(); i++) {
				tk = (Token)vSrc.get(i);
				if( tk.getPositionIncrement() > 0 ) {
					pos++;
				}
				hSrc[pos].add( tk.termText() );
			}
			// fill with target
			pos=-1;
			for(int i=0; i<vTarget.size(); i++) {
				tk = (Token)vTarget.get(i);
				if( tk.getPositionIncrement() > 0 ) {
					pos++;
				}
				hTarget[pos].add( tk.termText() );
			}
			// 각각 위치별로 Or 비교
			for(int i=0;i<hSrc.length;i++) {
				Vector srcPos    = hSrc[i];
				Vector targetPos = hTarget[i];
				String[] srcArr    = new String[srcPos.size()];
				String[] targetArr = new String[targetPos.size()];
				for(int j=0;j<srcArr.length;j++) { srcArr[j]    = (String)srcPos.get(j); }
				for(int j=0;j<targetArr.length;j++) { targetArr[j] = (String)targetPos.get(j); }
				// Each position must share at least one term with the same position in the target,
				// or the whole comparison fails.
				if(!compareOr(srcArr, targetArr)) return false;
			}
			return true;
		}
		// 개개의 tstream이 몇개의 data(동의어는같은position이므로 code length에서는 한개임)를 갖는지.
		public int tokenStreamLength(Vector ts) throws IOException {
			// Counts only tokens with a positive position increment, so a(1), b(0), c(1) gives 2.
			int len=0;
			for(int i=0; i<ts.size(); i++) {
				Token tk = (Token) ts.get(i);
				if( tk.getPositionIncrement() > 0 ) len++;
			}
			return len;
		}

		// get Pos result set and compare with each other
		// if only one matched between src and target, they are deemed to be equal.
		public boolean compareOr(String[] arr1, String[] arr2) {
			// Returns true once any pair of terms is equal; if either array is empty, the result
			// is false.
			boolean rtn = false;
			for(int i=0;i<arr1.length;i++) {
				for(int j=0;j<arr2.length;j++){
					if(arr1[i].equals(arr2[j])) { rtn = true; break; }
				}
			}
			return rtn;
		}

		public static org.apache.lucene.search.Query makeQuery(
			String field, String contents) throws IOException, ParseException {
			// Each analyzed token becomes a required TermQuery on the same field, so a document
			// must contain every term; for example, tokens hey and jude need both in that field,
			// and text that yields no tokens gives a BooleanQuery with no clauses.
			Analyzer analyzer = new SirenAnalyzer(false);
			TokenStream st = analyzer.tokenStream(field, new StringReader(contents));
			org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
			Token tk=null;
			while( (tk=st.next()) != null ) {
				org.apache.lucene.search.Query qr = null;
				// 기본적인 term만 기록
				qr = new org.apache.lucene.search.TermQuery( 
					new org.apache.lucene.index.Term(field, tk.termText()) );
				bq.add(qr, org.apache.lucene.search.BooleanClause.Occur.MUST);
			}
			return bq;
		}
	}
}
