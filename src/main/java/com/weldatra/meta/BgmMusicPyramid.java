/*
 * Turns pending background-music rows in t_bgmlist into catalogue IDs and vendor links.
 * makeMusicPyramid claims new rows by setting their idxstate to a work character, then groups them
 * by title, artist and vendor. For each group it resolves an artist ID and then a music ID through
 * the inherited getArtistID and getMusicID, and calls makeMusicVendor and then updateBgmList.
 * Resolved music IDs are gathered into a comma list, which setMusicPermit receives every 100
 * groups and once more after the loop. None of these methods commits or closes the Connection it
 * is given.
 */
package com.weldatra.meta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * Supplies the BGM-specific steps; getWorkCharacter, getArtistID and getMusicID come from
 * MusicPyramid.
 */
public class BgmMusicPyramid extends MusicPyramid {

	/**
	 * Adds a t_qmusicvendor row for the music, artist and vendor triple only when none exists,
	 * using regiDate for both createDT and updateDT; any failure is rethrown as SQLException with
	 * the method name prefixed.
	 */
	protected void makeMusicVendor(Connection conn, int musicID, int artistID, String songtitle, String artistname, String vendor, String regiDate) throws SQLException {
		PreparedStatement selPstmt = null;
		PreparedStatement upPstmt = null;
		ResultSet rs = null;
		
		try {
			String query = "select musicID from t_qmusicvendor where musicID=? and artistID=? and blogVendor=?";
			selPstmt = conn.prepareStatement(query);
			selPstmt.setInt(1, musicID);
			selPstmt.setInt(2, artistID);
			selPstmt.setString(3, vendor);
			rs = selPstmt.executeQuery();
			int oldMusicID = 0;
			if ( rs.next() ) {
				oldMusicID = rs.getInt("musicID");
			}
			// oldMusicID stays 0 when the lookup finds nothing, so the insert runs then; if
			// musicID is itself 0, 0 equals 0 and nothing is inserted.
			if ( musicID != oldMusicID ) {
				query = "insert into t_qmusicvendor ( musicid, songtitle, artistname, blogVendor, createDT, updateDT, artistid) values (?, ?, ?, ?, ?, ?, ?)";
				upPstmt = conn.prepareStatement(query);
				upPstmt.setInt(1, musicID);
				upPstmt.setString(2, songtitle);
				upPstmt.setString(3, artistname);
				upPstmt.setString(4, vendor);
				upPstmt.setString(5, regiDate);
				upPstmt.setString(6, regiDate);
				upPstmt.setInt(7, artistID);
				upPstmt.executeUpdate();
			}
		} catch ( Exception e ) {
			throw new SQLException("BgmMusicPyramid.makeMusicVendor : " + e.getMessage());
		} finally {
			// Closes the result set before its statement; close errors are ignored so the rest
			// still get closed.
			try { 	if ( rs != null ) 		rs.close();			} 	catch ( Exception ex ) {  	} 
			try { 	if ( selPstmt != null ) selPstmt.close();		} 	catch ( Exception ex ) {  	} 
			try { 	if ( upPstmt != null ) 	upPstmt.close();		} 	catch ( Exception ex ) {  	} 
		}
	}


	// stores the resolved music and artist IDs in t_bgmlist
	protected void updateBgmList(Connection conn, int musicID, int artistID, String artistname, String songtitle, String vendor, String workType) {
		PreparedStatement upPstmt = null;

		try {
			// Only rows whose idxstate equals workType are moved to 'C', and rows in any other
			// state are left untouched. Errors are printed rather than thrown, so the caller's
			// loop goes on to the next group.
			String strQuery = "update t_bgmlist set musicID=?, artistID=?, idxstate='C' where artistname=? and songtitle=? and vendor=? and idxstate='" + workType + "'";
			upPstmt = conn.prepareStatement(strQuery);
			upPstmt.setInt(1, musicID);
			upPstmt.setInt(2, artistID);
			upPstmt.setString(3, artistname);
			upPstmt.setString(4, songtitle);
			upPstmt.setString(5, vendor);
			upPstmt.executeUpdate();
		} catch ( Exception e ) {
			System.out.println("updateBgmList: " + e.getMessage());
		} finally {
			try { 
				if ( upPstmt != null ) upPstmt.close();	
			} 	catch ( Exception ex ) {  	}
		}
	}


	/**
	 * Copies permit values from t_bgmlist onto the pool and vendor tables for the listed music
	 * IDs. strMusicids is placed inside IN ( ) as written, so it must be a non-empty comma list of
	 * numbers such as "12,57,90". Errors are printed and swallowed.
	 */
	protected void setMusicPermit(Connection conn, String strMusicids) {
		Statement stmt = null;
		String strQuery = "";
		
		try {
			stmt = conn.createStatement();
			// Takes the highest permit per music ID and applies it only when that maximum sorts
			// below 'Y'. For example, rows 'N' and 'Y' give 'Y', which is skipped, while rows 'N'
			// and 'N' set the pool permit to 'N'.
			strQuery = "update t_qmusicpool v join ( " +
							"select musicid, max(permit) permit from t_bgmlist where musicid in ( " + strMusicids + ") group by musicid having permit<'Y' " +
							") m on v.musicid=m.musicid set v.permit=m.permit";
			stmt.executeUpdate(strQuery);
			// Applies the same rule per music ID and vendor, matching t_bgmlist.vendor to
			// t_qmusicvendor.blogvendor.
			strQuery = "update t_qmusicvendor v join ( " +
							"select musicid, vendor, max(permit) permit from t_bgmlist where musicid in ( " + strMusicids + ") group by musicid, vendor having permit<'Y' " +
							") m on v.musicid=m.musicid and v.blogvendor=m.vendor set v.permit=m.permit";
			stmt.executeUpdate(strQuery);
		} catch ( Exception e ) {
			System.out.println("setMusicPermit: " + e.getMessage());
		} finally {
			try { 	if ( stmt != null ) stmt.close();		} 	catch ( Exception ex ) {  	} 
		}
	}
	
	// processes the pending t_bgmlist records
	@Override
	public void makeMusicPyramid(Connection conn) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		int processCount = 0;
		String workState = "W";

		try {
			String sArtistname, sSongtitle, sVendor;
			String sCreateDT;
			String sMusicids = "";
			int artistID, musicID, lockCount;
			Date start = new Date();
			
			System.out.println("\n====== Make BGM Music Pyramid START : " + start.toString());
			// From here every query filters on this work character, which marks the rows this run
			// claimed.
			workState = getWorkCharacter(conn);
			stmt = conn.createStatement();
			// Claims rows that are new and have isfirst 'N'. lockCount counts rows, while
			// processCount later counts groups, so the final "lockCount/processCount" line can
			// show e.g. 12/9.
			String query = "update t_bgmlist SET idxstate='" + workState + "' WHERE idxstate='N' and isfirst='N'";
			lockCount = stmt.executeUpdate(query);
			// Gives one row per distinct title, artist and vendor; min(createdt) supplies the
			// earliest date, which serves as the creation date for the artist, music and vendor
			// records.
			query = "select songtitle, artistname, vendor, min(createdt) createDT from t_bgmlist where idxstate='" + workState + "' group by songtitle, artistname, vendor";
			rs = stmt.executeQuery(query);
			
			while ( rs.next() ) {
				sArtistname = rs.getString("artistname");
				sSongtitle = rs.getString("songtitle");
				sVendor = rs.getString("vendor");
				sCreateDT = rs.getString("createDT");
				// The artist is resolved first because getMusicID takes artistID as input.
				artistID = getArtistID(conn, sArtistname, sCreateDT);
				musicID = getMusicID(conn, sSongtitle, sArtistname, sCreateDT, artistID);
				makeMusicVendor(conn, musicID, artistID, sSongtitle, sArtistname, sVendor, sCreateDT);
				updateBgmList(conn, musicID, artistID, sArtistname, sSongtitle, sVendor, workState);
				processCount++;
				System.out.println("SONG [" + sSongtitle + "]  ARTIST [" + sArtistname + "]  VENDOR [" + sVendor + "] (" + processCount + ")");
				// collect the processed musicids
				if ( sMusicids.length() > 0 )
					sMusicids = sMusicids + ",";
				// After IDs 12 and then 57 the list reads "12,57".
				sMusicids = sMusicids + Integer.toString(musicID);				
				// check the permits every 100 records
				if ( processCount % 100 == 0 ) {
					// With 250 groups, permits are set for 100 IDs, then 100 more, and the last 50
					// after the loop; the list restarts empty after each batch.
					setMusicPermit(conn, sMusicids);
					sMusicids = "";
				}
			}
			// check the permits of the remaining musicids
			if ( sMusicids.length() > 0 ) {
				setMusicPermit(conn, sMusicids);
			}
			// Moves any rows still in the work state to 'C' once both IDs are positive; rows whose
			// lookup left an ID at 0 or below keep the work state.
			query = "update t_bgmlist SET idxstate='C' WHERE idxstate='" + workState + "' and musicID >0 and artistID>0";
			stmt.executeUpdate(query);
			System.out.print("====== Make BGM Music Pyramid Complete : " + lockCount + "/" + processCount);
			Date end = new Date();
			// Integer division truncates the elapsed time to whole seconds, so 1999 ms prints as
			// 1.
			System.out.println("  [Elepsed " + (end.getTime()-start.getTime())/1000 + " Seconds]");
		} catch ( Exception e ) {
			e.printStackTrace();
			// Only the message is kept in the rethrown SQLException; rows already claimed are not
			// reset here.
			throw new SQLException(e.getMessage());
		} finally {
			try { 	if ( rs != null ) 		rs.close();			} 	catch ( Exception ex ) {  	} 
			try { 	if ( stmt != null ) 	stmt.close();		} 	catch ( Exception ex ) {  	} 
		}
	}

	// marks the pool entry in t_qmusicpool as BGM
	@Override
	public void makeMusicPoolType(Connection conn, int poolID) throws SQLException {
		Statement stmt = null;
		
		try {
			// The isBGM='N' condition makes a repeat call for an already marked pool entry change
			// nothing.
			String query = "update t_qmusicpool set isBGM='Y' where poolID=" + poolID + " and isBGM='N'";
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
		} catch ( Exception e ) {
			throw new SQLException("BgmMusicPyramid.PoolType : <" + poolID + "> " + e.getMessage());
		} finally {
			try { 	if ( stmt != null ) 	stmt.close();		} 	catch ( Exception ex ) {  	} 
		}
	}
	
	
	// test code
	public static void main( String args[] ) {
		Connection conn = null;
		
		try {
		    // Registers the MySQL JDBC driver, then runs one full pass; any exception is
		    // discarded.
		    Class.forName("com.mysql.jdbc.Driver").newInstance();
		    conn = DriverManager.getConnection ("jdbc:mysql://db.example/musicbox?user=DB_USER&password=DB_PASSWORD&useUnicode=true&characterEncoding=EUC_KR");

			BgmMusicPyramid pyramid = new BgmMusicPyramid();
			pyramid.makeMusicPyramid(conn);

		} catch ( Exception e ) {
		}

	}
}
