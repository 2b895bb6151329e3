/*
 * Default base for feed address builders: reports euc-kr as the character set.
 */
package com.weldatra.net.rss;

public abstract class BaseRssAddress implements IRssAddress{
	public String getCharaterSet( ) {
		return "euc-kr";
	}
}
