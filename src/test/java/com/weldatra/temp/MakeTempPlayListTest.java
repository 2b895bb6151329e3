/*
 * Seeds one song and four temporary members, three stamped ten minutes ago and one stamped now,
 * then runs MakeTempPlayList through Programs.runChild with the argument "60". One query then
 * checks three things: only the three older members got play log rows for the seeded song, and all
 * four member rows carry a timestamp from the last minute.
 */
package com.weldatra.temp;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.weldatra.Programs;

/** MakeTempPlayList: each pass plays a random song for three resting members (qboxsv on db.example). */
public class MakeTempPlayListTest {
	@Test
	public void playsSongsForRestingMembers() throws Exception {
		// The DELETEs come first so a rerun starts from the same rows; tmpD, stamped now, is the
		// member the run must pass over.
		Programs.sql(Programs.mysql("qboxsv"), "DELETE FROM t_membertemp", "DELETE FROM t_playlog WHERE memberID LIKE 'tmp%'",
			"DELETE FROM t_qmusic WHERE musicID=98001",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname, artistID) VALUES (98001, '임시 노래', 'Temp Band', 9801)",
			"INSERT INTO t_membertemp(memberid, dt) VALUES ('tmpA', now() - interval 10 minute), ('tmpB', now() - interval 10 minute),"
				+ " ('tmpC', now() - interval 10 minute), ('tmpD', now())");
		Programs.runChild("end   loop", 60, "com.weldatra.temp.MakeTempPlayList", "60");

		Statement st = Programs.mysql("qboxsv").createStatement();
		// Each comparison in sum() counts as 0 or 1, so the sum counts the log rows that match on
		// every column. The join on t_qmusic drops any log row whose musicID has no song.
		ResultSet rs = st.executeQuery("SELECT group_concat(DISTINCT p.memberID ORDER BY p.memberID), count(*), sum(p.songtitle=m.songtitle"
			+ " AND p.artistID=m.artistID AND p.playState='Y' AND p.ipaddr='127.0.0.1' AND p.playHH IS NOT NULL),"
			+ " (SELECT count(*) FROM t_membertemp WHERE dt > now() - interval 1 minute)"
			+ " FROM t_playlog p JOIN t_qmusic m ON m.musicID=p.musicID WHERE p.memberID LIKE 'tmp%'");
		rs.next();
		// Expected result: the three older members, three log rows, all three matching, and four
		// freshly stamped member rows.
		assertEquals("tmpA,tmpB,tmpC 3 3 4", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
		st.getConnection().close();
	}
}
