/*
 * Writes a mapping result back to the qmchartrack row chosen by the mappee's charttrackid, setting
 * artist, track, names and mapping code, and flags the row as mapped with mapperkind 2. Each write
 * runs as its own transaction on the inherited conn: auto-commit is switched off, the update is
 * committed, any exception rolls back and returns false, and the earlier auto-commit setting is
 * restored in finally.
 */
package com.weldatra.siren.mapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * 
 * qmchartrack テーブルのマッピング結果を更新する
 * 
 */
public class qmchartMapWriter extends MapWriter {

	PreparedStatement pstmtZone = null;

	public boolean write(Mappee mappee) {
		boolean oldAutoCommit = true;
		boolean retValue = true;
		PreparedStatement stmt = null;
		try {
			oldAutoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);

			int trackID = mappee.getAsInt("trackid");
			int charttrackID = mappee.getAsInt("charttrackid");

			int artistID = mappee.getAsInt("artistid");
			String artistnm = mappee.getAsString("artistname");
			String tracknm = mappee.getAsString("tracknm");

			String mappingCD = mappee.getAsString("mappingcd");

			// Apostrophes are stripped from both names before they are stored. A null name throws
			// here and ends in the rollback branch.
			tracknm = tracknm.replace("'", "");
			artistnm = artistnm.replace("'", "");
			System.out.println("qmchartmapWriter  artistnm:" + artistnm
					+ " tracknm:" + tracknm);

			String sQuery = "";

			// 既存のレコードを更新
			sQuery = "UPDATE qmchartrack set artistid=?"
					+ ",trackID=?"
					+ ", mappingCD=?, "
					+ "artistnm =?, " + "tracknm = "
					+ "?, " + "mapperkind = 2"
					+ ", ismap = 'Y' " + " WHERE charttrackID =?";

			System.out.println(sQuery);
			stmt = conn.prepareStatement(sQuery);
			stmt.setInt(1, artistID);
			stmt.setInt(2, trackID);
			stmt.setString(3, mappingCD);
			stmt.setString(4, artistnm);
			stmt.setString(5, tracknm);
			stmt.setInt(6, charttrackID);
			stmt.executeUpdate();

			conn.commit();
			retValue = true;

		} catch (Exception se) {
			try {
				conn.rollback();
			} catch (Exception e) {
			}
			System.out.println("qmchartMapWriter.write : " + se.toString());
			retValue = false;
		} finally {
			try {
				// Runs even after a failed rollback, so the shared connection leaves in the
				// auto-commit mode it arrived with.
				conn.setAutoCommit(oldAutoCommit);
			} catch (SQLException e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
			}
		}
		return retValue;
	}

	public void init(HashMap<String, Object> requestScope) throws Exception {
		super.init(requestScope);
	}

	public void finalize() {
		if (pstmtZone != null) {
			try {
				pstmtZone.close();
				pstmtZone = null;
			} catch (Exception ex) {
			}
		}
	}

}
