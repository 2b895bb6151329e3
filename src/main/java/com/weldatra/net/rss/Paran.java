/*
 * Builds a feed address from a query parameter carrying the blog id, and replaces the inherited
 * euc-kr with "8859_1", Java's alias for ISO-8859-1.
 */
package com.weldatra.net.rss;

public class Paran extends BaseRssAddress{

	public String getRssAddress( String id) {
		return "http://blog.paran.com/rssview.php?pmcid="+id;
	}

	public String getTbAddressFromUrl( String url) {
		return "";
	}

	public String getCharaterSet( ) {
		return "8859_1";
	}

}
