/*
 * Resolves artist names and song titles to numeric IDs through the t_qartistpool and t_qmusicpool
 * tables, creating pool and master rows when a name is new, and picks a one-letter marker that
 * batch runs use to tag the rows they claim. getArtistID runs first and its result feeds
 * getMusicID, which also calls the subclass hook makeMusicPoolType on every resolved pool row.
 * Every helper works on the caller's connection and never commits, so the caller decides whether
 * the inserts stay or are rolled back.
 */
package com.weldatra.meta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class MusicPyramid {

	public abstract void makeMusicPyramid(Connection conn)
			throws SQLException;

	public abstract void makeMusicPoolType(Connection conn, int poolID)
			throws SQLException;

	/**
	 * For a new name the ID equals the new poolID: if the insert yields poolID 42, the pool row's
	 * artistID is set to 42 and t_qartist gets a row with ID 42. For a known name it returns the
	 * artistID stored on the highest poolID for that name, and throws if that value is missing or
	 * zero.
	 */
	protected int getArtistID(Connection conn, String artistname,
			String regiDate) throws SQLException {
		PreparedStatement selPstmt = null, upPstmt = null;
		ResultSet rs = null;
		int artistID = 0, poolID = 0;
		String query = null;

		try {
			// look up poolID
			query = "select max(poolID) poolID from t_qartistpool where artistname=?";
			selPstmt = conn.prepareStatement(query);
			selPstmt.setString(1, artistname);
			rs = selPstmt.executeQuery();
			// max() always returns one row, and a NULL max reads as 0 through getInt, so an
			// unknown name falls into the insert branch.
			if (rs.next())
				poolID = rs.getInt("poolID");

			// no pool entry yet: create one
			if (poolID <= 0) {
				query = "insert into t_qartistpool ( artistname, createDT ) values (?, ?)";
				upPstmt = conn.prepareStatement(query);
				upPstmt.setString(1, artistname);
				upPstmt.setString(2, regiDate);
				upPstmt.executeUpdate();

				// re-read the new poolID
				try {
					if (rs != null)
						rs.close();
				} catch (Exception e) {
				}

				// Reuses the still-open select with the same name; the new row is visible here
				// because it was inserted on the same connection.
				selPstmt.setString(1, artistname);
				rs = selPstmt.executeQuery();
				if (rs.next())
					poolID = rs.getInt("poolID");

				// new pool entry: register it
				if (poolID > 0) {
					// Setting artistID to poolID also makes the existing-entry lookup below skip,
					// since that runs only when the two differ.
					artistID = poolID;

					try {
						if (upPstmt != null)
							upPstmt.close();
					} catch (Exception e) {
					}

					// t_qArtistPool relation
					query = "update t_qartistpool set artistID=? where poolID=?";
					upPstmt = conn.prepareStatement(query);
					upPstmt.setInt(1, artistID);
					upPstmt.setInt(2, poolID);
					upPstmt.executeUpdate();

					try {
						if (upPstmt != null)
							upPstmt.close();
					} catch (Exception e) {
					}
					// t_qArtist insert
					query = "insert into t_qartist ( artistID, artistname, nameOrg, createDT ) values (?, ?, ?, ?)";
					upPstmt = conn.prepareStatement(query);
					upPstmt.setInt(1, artistID);
					upPstmt.setString(2, artistname);
					upPstmt.setString(3, artistname);
					upPstmt.setString(4, regiDate);
					upPstmt.executeUpdate();
				}
			}

			// existing pool entry: read its artistID
			if (poolID > 0 && artistID != poolID) {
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

				query = "select artistID from t_qartistpool where poolID=?";
				selPstmt = conn.prepareStatement(query);
				selPstmt.setInt(1, poolID);
				rs = selPstmt.executeQuery();
				if (rs.next())
					artistID = rs.getInt("artistID");
			}

			// no artist could be created
			if (artistID <= 0)
				throw new SQLException(
						"MusicPyramid.getArtistID : do not make the Artist "
								+ artistname);
		} catch (Exception e) {
			// Every failure, including the one thrown just above, leaves as an SQLException
			// carrying the artist name in angle brackets.
			throw new SQLException("MusicPyramid.getArtistID : <" + artistname
					+ "> " + e.getMessage());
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

		return artistID;
	}

	/**
	 * Same steps as getArtistID, but keyed by songtitle plus artistID, so one title under two
	 * artists gives two entries. makeMusicPoolType runs on the pool row whether it is new or
	 * existing, before the musicID is read back.
	 */
	protected int getMusicID(Connection conn, String songtitle,
			String artistname, String regiDate, int artistID)
			throws SQLException {
		PreparedStatement selPstmt = null, upPstmt = null;
		ResultSet rs = null;
		int musicID = 0, poolID = 0;
		String query = null;

		try {
			// look up poolID
			query = "select max(poolID) poolID from t_qmusicpool where songtitle=? and artistID=?";
			selPstmt = conn.prepareStatement(query);
			selPstmt.setString(1, songtitle);
			selPstmt.setInt(2, artistID);
			rs = selPstmt.executeQuery();
			if (rs.next())
				poolID = rs.getInt("poolID");

			// no pool entry yet: create one
			if (poolID <= 0) {
				query = "insert into t_qmusicpool (songtitle, artistname, createDT, updateDT, artistid) values (?, ?, ?, ?, ?)";
				upPstmt = conn.prepareStatement(query);
				upPstmt.setString(1, songtitle);
				upPstmt.setString(2, artistname);
				upPstmt.setString(3, regiDate);
				upPstmt.setString(4, regiDate);
				upPstmt.setInt(5, artistID);
				upPstmt.executeUpdate();

				// re-read the new poolID
				try {
					if (rs != null)
						rs.close();
				} catch (Exception e) {
				}
				selPstmt.setString(1, songtitle);
				selPstmt.setInt(2, artistID);
				rs = selPstmt.executeQuery();
				if (rs.next())
					poolID = rs.getInt("poolID");

				// new pool entry: register it
				if (poolID > 0) {
					// A new entry's musicID equals its poolID; this equality also skips the
					// existing-entry read below.
					musicID = poolID;

					try {
						if (upPstmt != null)
							upPstmt.close();
					} catch (Exception e) {
					}

					// t_qMusicPool relation
					query = "update t_qmusicpool set musicID=? where poolID=?";
					upPstmt = conn.prepareStatement(query);
					upPstmt.setInt(1, musicID);
					upPstmt.setInt(2, poolID);
					upPstmt.executeUpdate();

					try {
						if (upPstmt != null)
							upPstmt.close();
					} catch (Exception e) {
					}
					// t_qMusic insert
					query = "insert into t_qmusic (musicID, songtitle, nameOrg, artistname, createDT, updateDT, artistid) values (?, ?, ?, ?, ?, ?, ?)";
					upPstmt = conn.prepareStatement(query);
					upPstmt.setInt(1, musicID);
					upPstmt.setString(2, songtitle);
					upPstmt.setString(3, songtitle);
					upPstmt.setString(4, artistname);
					upPstmt.setString(5, regiDate);
					upPstmt.setString(6, regiDate);
					upPstmt.setInt(7, artistID);
					upPstmt.executeUpdate();
				}
			}

			// mark the pool entry's music type
			if (poolID > 0)
				makeMusicPoolType(conn, poolID);

			// existing pool entry: read its musicID
			if (poolID > 0 && musicID != poolID) {
				// Runs only for a pool row found by the first select, whose stored musicID is then
				// returned.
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

				query = "select musicID from t_qmusicpool where poolID=?";
				selPstmt = conn.prepareStatement(query);
				selPstmt.setInt(1, poolID);
				rs = selPstmt.executeQuery();
				if (rs.next())
					musicID = rs.getInt("musicID");
			}

			// no music could be created
			if (musicID <= 0)
				throw new SQLException(
						"MusicPyramid.getMusicID : do not make the songtitle "
								+ songtitle);
		} catch (Exception e) {
			throw new SQLException("MusicPyramid.getMusicID : <" + songtitle
					+ "> " + e.getMessage());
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

		return musicID;
	}

	/**
	 * Both ends are inclusive: min 0 and max 22 give Math.random() * 23, floored to 0..22. When
	 * min exceeds max it throws.
	 */
	private int randomNumberOfRange(int min, int max) throws Exception {
		if (min > max)
			throw new Exception("RandomNumberOfRange : invalid parameter");

		int random = (int) (Math.random() * (max - min + 1)) + min;

		return random;
	}

	/**
	 * Starts from 23 letters, leaving out C, N, Y and W, and removes each idxstate currently in
	 * use in t_bgmlist other than C, N and Y. With A and B in use, one of the remaining 21 letters
	 * is returned at random. SQL errors are rethrown; any other error returns "W".
	 */
	protected String getWorkCharacter(Connection conn) throws SQLException{
		Statement stmt = null;
		ResultSet rs = null;

		String sQuery = null;
		String candidateWork = "ABDEFGHIJKLMOPQRSTUVWXZ";
		String currentWork = "W";
		String runningWork = null;

		try {
			sQuery = "select distinct idxstate from t_bgmlist"
					+ " WHERE idxstate not in ('C', 'N', 'Y')";

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sQuery);
			while(rs.next()){
				runningWork = rs.getString("idxstate");
				// A NULL idxstate makes replace throw, which takes the catch that returns "W".
				candidateWork = candidateWork.replace(runningWork, "");
			}

			int workLen = candidateWork.length();
			// If every letter is taken, workLen is 0, the range becomes 0..-1 and the exception
			// falls back to "W".
			int index = randomNumberOfRange(0, workLen-1);
			currentWork = candidateWork.substring(index, index+1);
		} catch (SQLException se){
			throw new SQLException("MusicPyramid.getWorkType : " + se.getMessage());
		} catch (Exception e){
			currentWork = "W";
		}finally {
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
		}
		return currentWork;
	}
}
