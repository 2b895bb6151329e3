/*
 * Reports whether QSLibrary already holds a row with the member id, title id and title name of the
 * current row of rs, using a prepared statement on stmt's connection that is closed before
 * returning.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DoingConfirmer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class QSLibTitleDoingConfirmer extends DoingConfirmer {

	@Override
	public boolean isExist(ResultSet rs,
			Statement stmt) throws Exception {
		ResultSet rs2 = null;
		PreparedStatement pstmt = null;
		boolean bExist = false;

		try {
			int titleID 		= rs.getInt("titleID");
			String titleNM  	= rs.getString("titleNM");
			int memberID  = rs.getInt("memberID");
			
			// TOP (1) stops at the first match, since only existence matters; a null titleNM binds
			// as NULL and matches no row.
			String sQuery = "SELECT TOP (1) memberID FROM QSLibrary WHERE memberID=? AND titleID=? AND titleNM=?";
			
			pstmt = stmt.getConnection().prepareStatement(sQuery);
			pstmt.setInt(1, memberID);
			pstmt.setInt(2, titleID);
			pstmt.setString(3, titleNM);
			rs2 = pstmt.executeQuery();
			
			if (rs2.next()) {
				bExist = true;
			} else {
				bExist = false;
			}
		} catch (Exception e) {
			// Only the message survives the rethrow; the original type and stack are lost.
			throw new Exception(e.getMessage());
		} finally {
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
