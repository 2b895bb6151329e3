/*
 * Fetches pages through an IReader and extracts regex capture groups from them or from URL
 * strings, giving subclasses helpers to resolve a real URL. parse(url, pattern) reads a page into
 * a buffer and keeps only the first match. parse(type, url, pattern) returns null here and is
 * overridden by subclasses such as DaumRealURL.
 */
package com.weldatra.musiclog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultRealURLParser implements IRealURLParser {
	private IReader reader;
	
	public DefaultRealURLParser(IReader reader) {
		this.reader = reader;
	}
	
	protected StringBuffer readData(String url) throws Exception {
		InputStream is = reader.readStream(url);
		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String data;
		StringBuffer sb = new StringBuffer();
		
		while ((data = br.readLine()) != null) {
			// readLine strips line endings, so each line is re-terminated with CRLF whatever its
			// original ending.
			sb.append(data+"\r\n");
		}
		
		// Closing the reader also closes the stream obtained from the IReader.
		br.close();
				
		return sb;
	}
	
	protected String[] parse(String url, String pattern) throws Exception {
		StringBuffer sb = readData(url);		
		return parseBufferFirstOnly(sb, pattern);
	}
	
	protected String[] parseBufferFirstOnly(StringBuffer sb, String pattern) throws Exception {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(sb.toString());
		
		/* 첫번째 패턴의 그룹을 가져온다. */
		if (m.find()) {
			// Each group of the first match becomes one element, in group order. A group that did
			// not take part gives null, and a pattern without groups gives an empty array, the
			// same as no match.
			int c = m.groupCount();
			Vector v = new Vector();
						
			for (int i = 1; i <= c; i++) {
				v.add(m.group(i));
			}
			
			return (String[])v.toArray(new String[0]);
		}
		
		return new String[0];		
	}
	
	public String[] parseBuffer(StringBuffer sb, String pattern) throws Exception {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(sb.toString());
		Vector v = new Vector();
		
		// Groups from every match are flattened into one array. For example, a(\d)(\d) on "a12
		// a34" gives {"1","2","3","4"}.
		while (m.find()) {
			int c = m.groupCount();
						
			for (int i = 1; i <= c; i++) {
				v.add(m.group(i));
			}
		}
		
		if (v.size() > 0) return (String[])v.toArray(new String[0]);		
		else return new String[0];
	}
	
	/**
	 * Same as parseBufferFirstOnly, but matches the URL text itself, with no fetch.
	 */
	protected String[] parseString(String url, String pattern) throws Exception {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(url);
		
		/* 첫번째 패턴의 그룹을 가져온다. */
		if (m.find()) {
			int c = m.groupCount();
			Vector v = new Vector();
			
			for (int i = 1; i <= c; i++) {
				v.add(m.group(i));
			}
			
			return (String[])v.toArray(new String[0]);
		}
		
		return new String[0];		
	}	
	
	/**
	 * Returns null for every type.
	 */
	public String parse (int type, String url, String[] pattern) throws Exception {
		return null;
	}
}
