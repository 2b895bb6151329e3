/*
 * Builds a feed address as a fixed prefix, then the blog id, then ".xml"; getTbAddressFromUrl
 * always returns an empty string.
 */
package com.weldatra.net.rss;

public class Naver extends BaseRssAddress{

	public Naver() {
	}

	public String getRssAddress( String id) {
		return "http://blog.rss.naver.com/"+id+".xml";
	}

	public String getTbAddressFromUrl( String url) {
		return "";
	}
}
