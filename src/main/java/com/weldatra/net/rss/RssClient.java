/*
 * Fetches a blog's RSS feed over HTTP and returns it as a raw stream, as one string, or as a
 * Channel parsed by RssDigester. The address comes from an IRssAddress plus the stored blog id.
 * The IRssAddress is chosen by vendor name through reflection in setBlogInfo, or passed in
 * directly through setRssAddress. One of these setters must run before any read, because every
 * read calls getRssAddress on addr.
 */
package com.weldatra.net.rss;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class RssClient {
	IRssAddress addr;
	String id;
	String vendor;
	Class cl =null;
	
	public boolean setBlogInfo( String vendor, String id) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// id is stored even when the vendor check below returns false.
		this.id = id;
		
		// Null or one-character vendors return false. An unknown vendor name makes forName throw
		// ClassNotFoundException, and a class that does not implement IRssAddress throws
		// ClassCastException at the cast.
		if( vendor == null || vendor.length() < 2)
			return false;
		
		// vendor name maps to a class in this package, e.g. "naver" -> Naver
		StringBuffer sb = new StringBuffer();
		sb.append( "com.weldatra.net.rss.");
		sb.append( vendor.substring( 0, 1).toUpperCase());
		sb.append( vendor.substring( 1));
		
		cl = Class.forName( sb.toString());
		addr = (IRssAddress)cl.newInstance();
		
		return true;
	}

	public void setRssAddress( IRssAddress rss, String id) {
		this.addr = rss;
		this.id = id;
	}

	public String getRssAddress( ) {
		return addr.getRssAddress( id);
	}

	public InputStream readRss( String charset) throws IOException {
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod( this.getRssAddress( ));
		post.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded;"));
		
		if( charset == null)
			post.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded;"));
		else
			post.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded; charset="+charset));
		
		// Any status other than 200 throws IOException carrying the code, so callers never receive
		// an error page body.
		int statuscode = client.executeMethod(post);
		
		if( statuscode != HttpStatus.SC_OK )
		{
			throw new IOException( "HTTP status code =" +statuscode);
		}
		return post.getResponseBodyAsStream( );
	}
	
	/**
	 * Lines are joined without separators, so the feed's line breaks are dropped; a null charset
	 * decodes with the platform default.
	 */
	public String readRssToString( String charset) throws IOException {
		InputStream is = readRss( charset);
		
		BufferedReader reader = new BufferedReader(
			    charset == null ? new InputStreamReader(is) : new InputStreamReader(is, charset));
		
		StringBuffer sb = new StringBuffer();
		String data;
		while ((data = reader.readLine()) != null) {
			sb.append( data);
		}
		reader.close();
		System.out.println( sb.toString());
		return sb.toString();
	}

	public Channel readRss( String charset, String rule) throws Exception {
		InputStream is = readRss( charset);
		RssDigester d = new RssDigester();
		return d.parse( rule, is);
	}
}
