/*
 * Reports whether QSLibrary already holds a row with the member id, artist id and artist name of
 * the current row of rs, querying through a prepared statement on stmt's connection and closing it
 * before returning.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DoingConfirmer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class QSLibArtistDoingConfirmer extends DoingConfirmer {

	@Override
	public boolean isExist(ResultSet rs,
			Statement stmt) throws Exception {
		ResultSet rs2 = null;
		PreparedStatement pstmt = null;
		boolean bExist = false;

		try {
			int memberID  	= rs.getInt("memberID");
			int artistID  	= rs.getInt("artistID");
		String artistNM 	= rs.getString("artistNM");
		
			// A null artistNM binds as NULL, and an equality test with NULL matches no row in SQL,
			// so such rows report false.
			String sQuery = "SELECT TOP (1) memberID FROM QSLibrary WHERE memberID=? AND artistID=? AND artistNM=?";
			
			pstmt = stmt.getConnection().prepareStatement(sQuery);
			pstmt.setInt(1, memberID);
			pstmt.setInt(2, artistID);
			pstmt.setString(3, artistNM);
			rs2 = pstmt.executeQuery();

			if (rs2.next()) {
				bExist = true;
			} else {
				bExist = false;
			}
		} catch (Exception e) {
			// The rethrown exception keeps only the message, dropping the original type and stack.
			throw new Exception(e.getMessage());
		} finally {
			// Close failures are ignored so they cannot replace the result or the exception being
			// thrown.
			try {
				if (rs2 != null)
					rs2.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
		}

		return bExist;
	}
}
