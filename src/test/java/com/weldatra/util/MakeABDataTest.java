/*
 * Seeds two tracks in MySQL with 3 and 1 play log rows and a stale row in SQL Server's
 * y_rankfromqbox. It runs MakeABData and expects the tracks ranked by play count, followed by an
 * end row for track 0 at rank 1000.
 */
package com.weldatra.util;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.weldatra.Programs;

/** MakeABData: the MySQL play ranking by ZACR track, copied into SQL Server's y_rankfromqbox with its end row. */
public class MakeABDataTest {
	@Test
	public void copiesTrackRankingToSqlServer() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qmusic WHERE musicID IN (97001, 97002)",
			"DELETE FROM t_playlog WHERE musicID IN (97001, 97002)",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname, trackID) VALUES (97001, 'AB One', 'AB', 97001001), (97002, 'AB Two', 'AB', 97002001)",
			"INSERT INTO t_playlog(dt, musicID) VALUES (now() + interval 2 minute, 97001), (now() + interval 2 minute, 97001),"
				+ " (now() + interval 2 minute, 97001), (now() + interval 2 minute, 97002)");
		// The stale row for trackID 1 must be gone after the run; the expected string has no entry
		// for it.
		Programs.sql(Programs.sqlserver("AnyBGM"), "DELETE FROM y_rankfromqbox", "INSERT INTO y_rankfromqbox VALUES (1, 1, 99, getdate())");
		Programs.runChild("... Sleep", 60, "com.weldatra.util.MakeABData", "conf/MakeABData.xml");

		Statement st = Programs.sqlserver("AnyBGM").createStatement();
		ResultSet rs = st.executeQuery("SELECT trackID, cnt, rank FROM y_rankfromqbox WHERE trackID IN (0, 1, 97001001, 97002001) ORDER BY rank");
		StringBuilder rows = new StringBuilder();
		while (rs.next()) rows.append(rs.getInt(1)).append(':').append(rs.getInt(2)).append(rs.getInt(3) == 1000 ? "@1000 " : " ");
		st.getConnection().close();
		// Track 97001001 with 3 plays comes first, then 97002001 with 1, then the end row with
		// count 0.
		assertEquals("97001001:3 97002001:1 0:0@1000 ", rows.toString());
	}
}
