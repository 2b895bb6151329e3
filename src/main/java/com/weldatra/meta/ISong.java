/*
 * A song read from XML; CastInfoImpl calls insertToSongDB before insertToSongAllDB, which stores
 * the song against a blog.
 */
package com.weldatra.meta;

import java.sql.Connection;
import java.sql.SQLException;

public interface ISong extends IXMLObject {
	String getSongTitle();
	String getArtistName();
	boolean insertToSongDB(Connection conn) throws SQLException, XMLObjectException;
	boolean insertToSongAllDB(Connection conn, IBlogInfo blog) throws SQLException, XMLObjectException;
}
