/*
 * Claims new music-video recommendations, resolves each distinct song and artist pair to IDs
 * through the base-class helpers, records the pair in t_qmusicvideo and sets isVM on its pool row.
 * makeMusicPyramid runs everything as one transaction: it tags 'N' rows with a work letter,
 * processes the tagged rows, moves them to 'C' and commits. Any failure rolls back the tagging as
 * well as every insert, so the rows stay 'N' for a later run.
 */
package com.weldatra.meta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class VideoMusicPyramid extends MusicPyramid {

	/**
	 * Inserts unless the first row found for this artist and title already holds the same musicID.
	 * No row gives oldMusicID 0, so musicID 17 is inserted; an existing 17 is skipped. Only the
	 * first returned row is compared.
	 */
	protected void makeMusicVideo(Connection conn, int musicID,
			String songtitle, String artistname, String regiDate)
			throws SQLException {
		PreparedStatement selPstmt = null, upPstmt = null;
		ResultSet rs = null;

		int oldMusicID = 0;
		String query = null;

		try {
			// look up an existing Video Music entry (songtitle, artistname)
			query = "select musicid from t_qmusicvideo where artistname=? and songtitle=?";
			selPstmt = conn.prepareStatement(query);
			selPstmt.setString(1, artistname);
			selPstmt.setString(2, songtitle);
			rs = selPstmt.executeQuery();
			if (rs.next())
				oldMusicID = rs.getInt("musicid");

			try {
				rs.close();
			} catch (Exception e) {
			}
			// Cleared so the finally block does not close it a second time.
			rs = null;

			// INSERT t_QMusicVideo
			if (musicID != oldMusicID) {
				query = "insert into t_qmusicvideo ( musicid, songtitle, artistname, regiDate, updatedt) values (?, ?, ?, ?, ?)";
				upPstmt = conn.prepareStatement(query);
				upPstmt.setInt(1, musicID);
				upPstmt.setString(2, songtitle);
				upPstmt.setString(3, artistname);
				upPstmt.setString(4, regiDate);
				upPstmt.setString(5, regiDate);
				upPstmt.executeUpdate();
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (selPstmt != null)
					selPstmt.close();
			} catch (Exception e) {
			}
			try {
				if (upPstmt != null)
					upPstmt.close();
			} catch (Exception e) {
			}
		}
	}

	public void makeMusicPyramid(Connection conn) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;

		int lockCount, processCount = 0;
		String strArtistname, strSongtitle, strRegiDate;
		String query = null, workState = "W";

		int artistID, musicID;

		// Auto-commit is turned off so the whole run commits or rolls back as one unit; the old
		// setting is restored in finally.
		boolean oldAutoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);

		try {
			// Process 시간 check (1) 시작
			Date start = new Date();
			System.out.println("\n====== Video Music Pyramid START : "
					+ start.toString());

			workState = this.getWorkCharacter(conn);

			// Recommendation Keyword Progress (Processing 1 Step) : 'N' ->
			// 'A'~'Z'
			stmt = conn.createStatement();
			query = "update t_recommendmusicvideo SET idxstate='" + workState
					+ "' WHERE idxstate='N'";
			// Counts claimed rows, whereas processCount counts grouped pairs. Five rows holding
			// three distinct pairs print 5/3.
			lockCount = stmt.executeUpdate(query);

			// MusicVideo Recommendation rows locked by this run (all)
			query = "select songtitle, artistname, min(dt) regidate from t_recommendmusicvideo where idxstate='"
					+ workState + "' group by songtitle, artistname";
			// Each pair's regidate is the earliest dt among its tagged rows. The helpers run other
			// statements on this connection while this result set is still open.
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				strArtistname = rs.getString("artistname");
				strSongtitle = rs.getString("songtitle");
				strRegiDate = rs.getString("regidate");

				// 1. Music Processing (Pyramid Creation)
				artistID = this.getArtistID(conn, strArtistname, strRegiDate);
				musicID = this.getMusicID(conn, strSongtitle, strArtistname,
						strRegiDate, artistID);
				this.makeMusicVideo(conn, musicID, strSongtitle, strArtistname,
						strRegiDate);

				// count the processed row
				System.out.println("SongTitle=" + strSongtitle
						+ "  ArtistName=" + strArtistname);
				processCount++;
			}

			// Recommendation Keyword Progress (Processing 2 Step) : workState ->
			// 'C'
			query = "update t_recommendmusicvideo SET idxstate='C' WHERE idxstate='"
					+ workState + "'";
			// Only rows carrying this run's letter move to 'C'; rows that became 'N' after the
			// tagging step wait for the next run.
			stmt.executeUpdate(query);
			conn.commit();

			System.out.print("====== Make Video Music Pyramid Complete : "
					+ lockCount + "/" + processCount);

			// Process time check (2) end
			Date end = new Date();
			System.out.println("  [Elepsed "
					+ (long) ((end.getTime() - start.getTime()) / 1000)
					+ " Seconds]");
		} catch (Exception e) {
			try {
				// Also undoes the tagging update, because it ran in the same transaction.
				conn.rollback();
			} catch (Exception en) {
			}
			throw new SQLException(e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			try {
				conn.setAutoCommit(oldAutoCommit);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only flips isVM from 'N' to 'Y', so rows holding other values, including NULL, are left
	 * unchanged. getMusicID calls it for each pool row it resolves.
	 */
	public void makeMusicPoolType(Connection conn, int poolID)
			throws SQLException {
		Statement stmt = null;
		String query = null;

		try {
			query = "update t_qmusicpool set isVM='Y' where poolID=" + poolID
					+ " and isVM='N'";
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
		} catch (Exception e) {
			throw new SQLException("VideoMusicPyramid.PoolType : <" + poolID
					+ "> " + e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	}
}
