/*
 * Wraps a DOM node describing one blog, reads its vendor, blogger ID and title from child elements
 * through XMLUtil, and stores them as a t_blog row. loadFromDOMNode must set the node before any
 * getter is called; each getter wraps a failure in XMLObjectException. insertToDB reports whether
 * a new row was created and treats a duplicate-key error as an existing blog.
 */
package com.weldatra.meta;

import com.weldatra.util.XMLUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Node;

public class BlogInfoImpl implements IBlogInfo {
	/**
	 * Set by loadFromDOMNode and null until then, which IsNull reports.
	 */
	protected Node m_node = null;

	//=============================== overrides below ===========================
	public boolean IsNull() {
		if ( m_node == null )
			return true;
		else
			return false;
	}

	public String getBlogVendor() throws XMLObjectException {
		try {
			return ( XMLUtil.getTextValueOf(m_node, "BlogVendor") );
		} catch ( Exception e ) {
			throw new XMLObjectException("BlogInfoImpl.getBlogVendor():" + e.getMessage());
		}
	}

	public String getBlogID() throws XMLObjectException {
		try {
			// The ID is read from the BloggerID element.
			return ( XMLUtil.getTextValueOf(m_node, "BloggerID") );
		} catch ( Exception e ) {
			throw new XMLObjectException("BlogInfoImpl.getBlogID():" + e.getMessage());
		}
	}

	public String getBlogTitle() throws XMLObjectException {
		try {
			return ( XMLUtil.getTextValueOf(m_node, "BlogTitle") );
		} catch ( Exception e ) {
			throw new XMLObjectException("BlogInfoImpl.getBlogTitle():" + e.getMessage());
		}
	}

	public String getRecentCast() {
		return null;
	}

	//================================ member functions =================
	public boolean loadFromString(String strXml) {
		return false;
	}

	public boolean loadFromDOMNode(Node node) throws XMLObjectException {
		m_node = node;
		return false;
	}

	public boolean saveToString() {
		return false;
	}

	public void dump(PrintWriter pout) {

	}


	public boolean insertToDB(Connection conn) throws SQLException, XMLObjectException {
		PreparedStatement pstmt = null;
		int nResult;
		
		try {
			// The database fills buydate with the current date.
			pstmt = conn.prepareStatement("INSERT INTO t_blog(blogid, vendor, blogtitle, buydate) VALUES(?, ?, ?, CURDATE())");
			pstmt.setString(1, this.getBlogID());
			pstmt.setString(2, this.getBlogVendor());
			pstmt.setString(3, this.getBlogTitle());
			nResult = pstmt.executeUpdate();
			return (nResult > 0);
		} catch ( SQLException se ) {
			// A message starting with "Duplicate" means the blog row already exists, so false is
			// returned instead of an error; CastInfoImpl uses that false to pick its t_blog
			// update.
			if ( se.getMessage().startsWith("Duplicate") )
				return false;
			else
				throw new SQLException("BlogInfoImpl.insertToDB():" + se.getMessage());					
		} finally {
			try { pstmt.close(); pstmt = null; } catch ( Exception e ) { }
		}
	}
}
