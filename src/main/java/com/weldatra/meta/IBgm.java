/*
 * Defines one background-music entry read from XML, exposing its key, title, artist and open and
 * first flags. Its insertToDB stores the entry against a blog, and CastInfoImpl counts a true
 * result as a new entry.
 */
package com.weldatra.meta;

import java.sql.Connection;
import java.sql.SQLException;

public interface IBgm extends IXMLObject {
	String getSongKey();
	boolean isOpen();
	boolean isFirst();
	String getSongTitle();
	String getArtistName();
	boolean insertToDB(Connection conn, IBlogInfo blog) throws SQLException, XMLObjectException;
}
