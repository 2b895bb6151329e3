/*
 * Seeds three member blogs in state 'N' and runs RssParser2 in a child JVM. It then checks the
 * channels and items saved for the Naver and 'daumblog' blogs and each blog's isparse flag.
 */
package com.weldatra.net.rss;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** RssParser2: channel and items of Naver and Daum ('daumblog') blogs; any other vendor is skipped and marked parsed. */
public class RssParser2Test {
	@Test
	public void savesFeeds() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_memberblog WHERE blogid IN ('nmusic', 'dmusic', 'pmusic')",
			"DELETE FROM t_rsschannel WHERE blogid IN ('nmusic', 'dmusic')", "DELETE FROM t_rssitem WHERE blogid IN ('nmusic', 'dmusic')",
			"INSERT INTO t_memberblog(blogid, vendor, isparse) VALUES ('nmusic', 'naver', 'N'), ('dmusic', 'daumblog', 'N'), ('pmusic', 'daum', 'N')");
		// The child runs until it prints "< end >", with the same rules file as RssParserTest and
		// a blank picture path.
		Programs.runChild("< end >", 60, "com.weldatra.net.rss.RssParser2",
			"jdbc:mysql://localhost/qbox?user=qbox&password=x", RssParserTest.RULES, "/Q/images/ml_blank.gif", "600");

		// pmusic, whose vendor is 'daum' and not 'daumblog', gets no channel.
		assertEquals("daumblog|D Music|http://blog.daum.net/dmusic\nnaver|N Music|http://blog.naver.com/nmusic\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT vendor, title, link FROM t_rsschannel WHERE blogid IN ('nmusic', 'dmusic') ORDER BY vendor"));
		assertEquals("daumblog|Post 202\ndaumblog|Post 203\nnaver|Post 101\nnaver|Post 102\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT vendor, title FROM t_rssitem WHERE blogid IN ('nmusic', 'dmusic') ORDER BY link"));
		// Only the skipped pmusic is marked 'Y'; the two parsed blogs stay 'N'.
		assertEquals("dmusic|N\nnmusic|N\npmusic|Y\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT blogid, isparse FROM t_memberblog WHERE blogid IN ('nmusic', 'dmusic', 'pmusic') ORDER BY blogid"));
	}
}
