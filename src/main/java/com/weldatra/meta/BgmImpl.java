/*
 * Wraps a DOM node for one background-music song and reads its fields through XMLUtil on each
 * call. loadFromDOMNode only stores the node, so it must run before any getter or insert. The
 * insert methods write the song to t_bgmlist (tied to a blog), t_song, or t_songall (tagged with
 * the vendor). Each returns true when a row is added and false on a duplicate-key error. String
 * loading and saving always return false.
 */
package com.weldatra.meta;

import com.weldatra.util.XMLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Node;

// IBgm 인터페이스의 실현형
public class BgmImpl implements IBgm, ISong {
	/**
	 * Stays null until loadFromDOMNode is called, and IsNull reports that state.
	 */
	protected Node m_node=null;
	
	public BgmImpl() {
		
	}

	public boolean IsNull() {
		if (m_node == null)	return true;
		return false;
	}

	public String getSongKey() {
		String strSongKey = XMLUtil.getTextValueOf(m_node,"SongKey");
		return strSongKey;
	}
	
	/**
	 * True only when the attribute equals "Y", ignoring case.
	 */
	public boolean isOpen() {
		String str = XMLUtil.getAttrTextValueOf(m_node, "isopen");
		return str.equalsIgnoreCase("Y");
	}
	
	public boolean isFirst() {
		String str = XMLUtil.getAttrTextValueOf(m_node, "isfirst");
		return str.equalsIgnoreCase("Y");
	}
	
	/**
	 * A missing value becomes an empty string, and surrounding whitespace is trimmed.
	 */
	public String getSongTitle() {
		String str = XMLUtil.getTextValueOf(m_node, "SongTitle");
		if (str != null) {
			return str.trim();
		}
		return "";
	}
	
	public String getArtistName() {
		String str = XMLUtil.getTextValueOf(m_node, "ArtistName");
		if (str != null) {
			return str.trim();
		}
		return "";
	}
	
	public boolean loadFromString(String strXml) {
		return false;
	}
	
	// 받은 DOM 노드로 배경음악을 구축
	public boolean loadFromDOMNode(Node node) throws XMLObjectException {
		m_node = node;
		return false;
	}

	public boolean saveToString() {
		return false;
	}
	
	// DB 저장
	public boolean insertToDB(
		Connection conn, // [IN] DB 접속 conneciton 객체
		IBlogInfo blogInfo // [IN] 블로그 기본정보
	) throws SQLException, XMLObjectException {
		PreparedStatement pstmt=null;
		
		try {
			String songKey = this.getSongKey();
			String orgKey = songKey;
			String vendor = blogInfo.getBlogVendor();
			
			if(vendor.equalsIgnoreCase("cyworld")) {
				songKey.indexOf("/musicdbr/");
			}
            
			// isopen and isfirst are written as fixed 'Y' and 'N' rather than read from the node.
			// orgkey stores the key as read, and dt is set by the database.
			pstmt = conn.prepareStatement("INSERT INTO t_bgmlist(blogid, vendor, songtitle, artistname, songkey, isopen, isfirst, orgkey," +
					" dt) VALUES(?,?,?,?,?,?,?,?, now())");
			pstmt.setString(1, blogInfo.getBlogID());
			pstmt.setString(2, blogInfo.getBlogVendor());
			pstmt.setString(3, this.getSongTitle());
			pstmt.setString(4, this.getArtistName());
			pstmt.setString(5, songKey);
			pstmt.setString(6, "Y");
			pstmt.setString(7, "N");
			pstmt.setString(8, orgKey);

			int nResult = pstmt.executeUpdate();

			return (nResult > 0);
		} catch (SQLException se) {
			// Duplicates are recognized only by a message starting with "Duplicate". Other errors
			// are rethrown as a new SQLException whose message is prefixed with the method name.
			if (se.getMessage().startsWith("Duplicate")) {
				return false;
			} else {
				throw new SQLException("BgmImpl.insertToDB()" + se.getMessage());
			}
		} catch (XMLObjectException xoe) {
			throw xoe;
		} finally {
			try {	pstmt.close(); pstmt=null;	} catch (Exception ignored){}
		}
	}

	public boolean insertToSongDB(
		Connection conn // [in] DB 접속 dconnection 객체
	) throws SQLException, XMLObjectException {
		PreparedStatement pstmt=null;
		
		try {
			// idxstate 'N' marks a newly added song row.
			pstmt = conn.prepareStatement("INSERT INTO t_song(songtitle, artistname, idxstate, updatedt)" +
					" VALUES(?, ?, 'N', now())");
			pstmt.setString(1, this.getSongTitle());
			pstmt.setString(2, this.getArtistName());

			int nResult = pstmt.executeUpdate();

			return (nResult > 0);
		} catch (SQLException se) {
			if (se.getMessage().startsWith("Duplicate")) {
				return false;
			} else {
				throw new SQLException("BgmImpl.insertToSongDB()" + se.getMessage());
			}
		} finally {
			try {	pstmt.close(); pstmt=null;	} catch (Exception ignored){}
		}
	}
	
	public boolean insertToSongAllDB(
		Connection conn, // [in] DB 접속 dconnection 객체
		IBlogInfo blogInfo  // [IN] 블로그 기본정보 
	) throws SQLException, XMLObjectException {
		PreparedStatement pstmt=null;
		
		try {
			// Like insertToSongDB, but it also records the vendor taken from blogInfo.
			pstmt = conn.prepareStatement("INSERT INTO t_songall(songtitle, artistname, blogvendor, idxstate, updatedt)" +
					" VALUES(?, ?, ?, 'N', now())");
			
			String vendor = blogInfo.getBlogVendor();
			
			pstmt.setString(1, this.getSongTitle());
			pstmt.setString(2, this.getArtistName());
			pstmt.setString(3, vendor);
			
			int nResult = pstmt.executeUpdate();

			return (nResult > 0);
		} catch (SQLException se) {
			if (se.getMessage().startsWith("Duplicate")) {
				return false;
			} else {
				throw new SQLException("BgmImpl.insertToSongDB()" + se.getMessage());
			}
		} finally {
			try {	pstmt.close(); pstmt=null;	} catch (Exception ignored){}
		}
	}
}
