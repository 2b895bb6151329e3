/*
 * A cast document exposing its version, blog info and BGM list, plus an insertToDB that stores all
 * of them.
 */
package com.weldatra.meta;

import java.sql.Connection;
import java.sql.SQLException;

public interface ICastInfo extends IXMLObject {
	String getVersion() throws XMLObjectException;
	IBlogInfo getBlogInfo() throws XMLObjectException;
	IBgmList getBgmList() throws XMLObjectException;
	boolean insertToDB(Connection conn) throws SQLException, XMLObjectException;
}
