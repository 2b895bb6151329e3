/*
 * Seeds five recent searches for one term, one two-hour-old search for another, and three open BGM
 * rows for one song. It runs MakeStatRenew and checks the hot terms, recent terms and weekly BGM
 * fragments, read as UTF-8.
 */
package com.weldatra.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

/** MakeStatRenew: the renewed site's fragments, hot terms of the last hour among them. */
public class MakeStatRenewTest {
	@Test
	public void writesRenewedFragments() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_queryterm WHERE term LIKE 'renew%'",
			"DELETE FROM t_bgmlist WHERE blogid LIKE 'renew%'",
			"INSERT INTO t_queryterm(term, dt, qtype, ip) VALUES ('renew노을', now(), 'A', '1'), ('renew노을', now(), 'A', '2'),"
				+ " ('renew노을', now(), 'A', '3'), ('renew노을', now(), 'A', '4'), ('renew노을', now(), 'A', '5'), ('renewold', now() - interval 2 hour, 'A', '1')",
			"INSERT INTO t_bgmlist(blogid, vendor, songkey, songtitle, artistname, isopen, dt) VALUES ('renew1', 'naver', 'r', 'Renew Song', 'Renew Band', 'Y', now()),"
				+ " ('renew2', 'naver', 'r', 'Renew Song', 'Renew Band', 'Y', now()), ('renew3', 'naver', 'r', 'Renew Song', 'Renew Band', 'Y', now())");
		String out = "target/makestatrenew/";
		new java.io.File(out).mkdirs();
		Programs.runChild("... Sleep", 60, "com.weldatra.util.MakeStatRenew", out, "conf/MakeStatRenew.xml");
		String hot = MakeStatTest.read(out + "hot_query.html", "UTF-8");
		// The link's query is the term in UTF-8 percent-encoding, and each entry ends with ", ".
		// The two-hour-old term must not appear at all.
		assertTrue(hot, hot.contains("<a class=\"recentterm\" href=\"/Q/q.jsp?query=renew%EB%85%B8%EC%9D%84\">renew노을</a>, ") && !hot.contains("renewold"));
		assertTrue(MakeStatTest.read(out + "recentterm.html", "UTF-8").contains("renew노을"));
		// The three open rows of one song must be enough to place it in the weekly BGM list.
		assertTrue(MakeStatTest.read(out + "rank_bgmsong_weekly.html", "UTF-8").contains("Renew Song"));
	}
}
