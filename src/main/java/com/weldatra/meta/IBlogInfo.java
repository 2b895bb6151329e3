/*
 * Blog metadata read from XML; insertToDB stores it, and the shown implementation returns false
 * when the blog already exists.
 */
package com.weldatra.meta;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

public interface IBlogInfo extends IXMLObject {
	String getBlogVendor() throws XMLObjectException;
	String getBlogID() throws XMLObjectException;
	String getBlogTitle() throws XMLObjectException;
	String getRecentCast();
	boolean insertToDB(Connection conn) throws SQLException, XMLObjectException;
	void dump(PrintWriter pout);
}
