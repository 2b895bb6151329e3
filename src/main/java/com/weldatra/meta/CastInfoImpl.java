/*
 * Wraps a cast XML node holding a BlogInfo element and a SongList element, and stores its content
 * in the database. insertToDB inserts the blog first. For each listed song it then inserts the
 * song, the song-per-blog record and the BGM entry, counting entries that report as new. Finally
 * it updates t_blog: a new blog gets its song count; an existing blog with new entries gets
 * buydate reset and cnt_bgm recounted; otherwise only refreshdt changes. loadFromDOMNode must be
 * called before any getter.
 */
package com.weldatra.meta;

import com.weldatra.util.XMLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Node;

public class CastInfoImpl implements ICastInfo, IXMLObject {
	protected Node m_node = null;

	//=============================== overrides below ===========================
	public boolean IsNull() {
		if ( m_node == null )
			return true;
		else
			return false;
	}

	public boolean loadFromDOMNode(Node node) throws XMLObjectException {
		m_node = node;
		return true;
	}

	/**
	 * Builds a new BgmListImpl on every call from the first SongList element below the node.
	 */
	public IBgmList getBgmList() throws XMLObjectException {
		try {
			BgmListImpl impl = new BgmListImpl();
			impl.loadFromDOMNode(XMLUtil.getFirstElementByTagName(m_node, "SongList"));
			return impl;
		} catch ( Exception e ) {
			throw new XMLObjectException("CastInfoImpl.getBgmList():" + e.getMessage());
		}
	}

	/**
	 * Builds a new BlogInfoImpl on every call from the first BlogInfo element.
	 */
	public IBlogInfo getBlogInfo() throws XMLObjectException {
		try {
			BlogInfoImpl impl = new BlogInfoImpl();
			impl.loadFromDOMNode(XMLUtil.getFirstElementByTagName(m_node, "BlogInfo"));
			return impl;
		} catch ( Exception e ) {
			throw new XMLObjectException("CastInfoImpl.getBlogInfo():" + e.getMessage());
		}
	}

	//================================ member functions =================

	public String getVersion() throws XMLObjectException {
		try {
			return ( XMLUtil.getAttrTextValueOf(m_node, "version") );
		} catch ( Exception e ) {
			throw new XMLObjectException("CastInfoImpl.getBlogInfo():" + e.getMessage());
		}
	}

	public boolean loadFromString(String strXml) {
		return false;
	}

	public boolean saveToString() {
		return false;
	}

	public boolean insertToDB(Connection conn) throws XMLObjectException, SQLException {
		PreparedStatement pstmt = null;
		IBlogInfo blogInfo;
		IBgmList bgmList;
		ISong songInfo;
		IBgm bgmInfo;
		
		try {
			blogInfo = this.getBlogInfo();
			
			// Is true only when a t_blog row was inserted; a duplicate gives false, and the blog
			// is then handled as existing.
			boolean isNewBlog = blogInfo.insertToDB(conn);
			int newBgmCount = 0;
			bgmList = this.getBgmList();
			int songCount = bgmList.getLength();
			
			for ( int i = 0; i < songCount; i++ ) {
				// The same item serves as both ISong and IBgm, so each item the list returns must
				// implement both interfaces, or this cast throws ClassCastException.
				songInfo = (ISong)bgmList.getItem(i);
				bgmInfo = bgmList.getItem(i);
				songInfo.insertToSongDB(conn);
				songInfo.insertToSongAllDB(conn, blogInfo);
				if ( bgmInfo.insertToDB(conn, blogInfo) )
				++newBgmCount;
				songInfo = null; bgmInfo = null;
			}
			
			try {
				if ( isNewBlog ) {	// new blog
					// cnt_bgm becomes the number of songs in this cast; for example, 7 songs set
					// it to 7.
					pstmt = conn.prepareStatement("UPDATE t_blog SET refreshdt=now(), cnt_bgm=? WHERE vendor=? and blogid=?");
					if ( pstmt != null ) {
						pstmt.setInt(1, songCount);
						pstmt.setString(2, blogInfo.getBlogVendor());
						pstmt.setString(3, blogInfo.getBlogID());
						pstmt.executeUpdate();
					}
				} else if ( newBgmCount > 0 ) {	// new bgm
					// Recounts from t_bgmlist for this vendor and blog, so cnt_bgm covers every
					// stored entry and not only this cast's.
					pstmt = conn.prepareStatement("UPDATE t_blog SET buydate=now(), refreshdt=now(), cnt_bgm=(SELECT count(*) FROM t_bgmlist WHERE vendor=? and blogid=?) WHERE vendor=? and blogid=?");
					if ( pstmt != null ) {
						pstmt.setString(1, blogInfo.getBlogVendor());
						pstmt.setString(2, blogInfo.getBlogID());
						pstmt.setString(3, blogInfo.getBlogVendor());
						pstmt.setString(4, blogInfo.getBlogID());
						pstmt.executeUpdate();
					}
				} else if ( newBgmCount == 0 ) { // no changed
					pstmt = conn.prepareStatement("UPDATE t_blog SET refreshdt=now() WHERE vendor=? and blogid=?");
					if ( pstmt != null ) {
						pstmt.setString(1, blogInfo.getBlogVendor());
						pstmt.setString(2, blogInfo.getBlogID());
						pstmt.executeUpdate();
					}
				}
			} catch ( Exception ex ) {
				// Failures in the t_blog update are printed and swallowed, so insertToDB still
				// returns true.
				System.out.println(ex);
			} finally {
				try { pstmt.close(); } catch ( Exception e ) { }
			}
		} catch ( SQLException se ) {
			throw se;
		} catch ( XMLObjectException xoe ) {
			throw xoe;
		}
		blogInfo = null;
		return true;
	}
}
