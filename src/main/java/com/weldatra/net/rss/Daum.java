/*
 * Builds a feed address by appending the blog id unchanged to a fixed prefix.
 */
package com.weldatra.net.rss;

public class Daum extends BaseRssAddress{

	public Daum() {
	}

	public String getRssAddress(String id) {
		return "http://blog.daum.net/xml/rss/" + id;
	}
}
