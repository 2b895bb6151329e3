/*
 * Package-private contract mapping a blog id to its feed address and naming its character set.
 */
package com.weldatra.net.rss;

interface IRssAddress {
	public String getRssAddress( String id);
	public String getCharaterSet();
}
