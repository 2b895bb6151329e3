/*
 * Seeds qbox with one blog for each vendor, a blog named gone, and two cyworld BGM rows that share
 * musicID 9901 with an older cached key. It then runs BlogSync in a child JVM until the completion
 * line is printed. The checks cover the refreshed titles and permits, the BGM rows read for each
 * blog, the newest cyworld key copied to both rows and to t_cysongkey, and the member blog's
 * title.
 */
package com.weldatra.blogsync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * BlogSync, first pass: the cyworld song keys changed in the last 10 minutes, then title, permit and BGM list of each
 * blog through its vendor's crawler; a blog that is gone closes its songs (permit D).
 */
public class BlogSyncTest {
	/**
	 * The blog ids this test owns. All deletes and queries are limited to them, so other rows in
	 * qbox are kept.
	 */
	static final String BLOGS = "('nmusic', '21559057', 'dmusic', 'dplanet', 'pmusic', 'gone', 'cyA', 'cyB')";

	@Test
	public void refreshesBlogsAndSongKeys() throws Exception {
		// The playsite row for ALL is replaced, so each run starts with the same five Y flags.
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_blog WHERE blogid IN " + BLOGS, "DELETE FROM t_bgmlist WHERE blogid IN " + BLOGS,
			"DELETE FROM t_memberblog WHERE blogid IN " + BLOGS, "DELETE FROM t_cysongkey WHERE musicID=9901",
			"DELETE FROM t_playsite WHERE memberID='ALL'", "INSERT INTO t_playsite VALUES ('ALL', 'Y', 'Y', 'Y', 'Y', 'Y')",
			"INSERT INTO t_blog(blogid, vendor, permit) VALUES ('nmusic', 'naver', 'Y'), ('21559057', 'cyworld', 'Y'),"
				+ " ('dmusic', 'daumblog', 'Y'), ('dplanet', 'daum', 'Y'), ('pmusic', 'paran', 'Y'), ('gone', 'daumblog', 'Y')",
			"INSERT INTO t_memberblog(blogid, vendor) VALUES ('nmusic', 'naver')",
			"INSERT INTO t_bgmlist(blogid, vendor, songtitle, artistname, songkey, isopen, dt, musicID) VALUES"
				+ " ('gone', 'daumblog', 'Gone Song', 'Gone Artist', 'GK', 'Y', now(), 0),"
				+ " ('cyA', 'cyworld', 'Cy Song', 'Cy Artist', 'CYNEW', 'Y', now(), 9901),"
				+ " ('cyB', 'cyworld', 'Cy Song', 'Cy Artist', 'CYOLD', 'Y', now() - interval 1 day, 9901)",
			"INSERT INTO t_cysongkey VALUES (9901, 'CYOLD')");
		// 60 is the number of seconds to wait for the completion line. 600000 is the 10-minute
		// window in milliseconds.
		Programs.runChild("BLOG Synchronization Job complete", 60, "com.weldatra.blogsync.BlogSync", "conf/BlogSync.xml", "target", "600000");

		// Only rows refreshed within the last hour are listed, so a blog that was not refreshed
		// would be missing. The gone blog has a null title and permit D.
		assertEquals("21559057|cyworld|Cy Home|Y\ndmusic|daumblog|D Music|Y\ndplanet|daum|Planet Home|Y\ngone|daumblog|null|D\n"
			+ "nmusic|naver|N Music|Y\npmusic|paran|P Music|Y\n", Programs.rows(Programs.mysql("qbox"),
			"SELECT blogid, vendor, blogtitle, permit FROM t_blog WHERE blogid IN " + BLOGS + " AND refreshdt > now() - interval 1 hour ORDER BY blogid"));
		// DK2 and QK1 are stored with a trailing newline, which shows up here. cyB's old key CYOLD
		// is replaced by cyA's newer CYNEW, and the song of gone gets isopen N and permit D.
		assertEquals("cyA|Cy Song|CYNEW|Y|Y\ncyB|Cy Song|CYNEW|Y|Y\ndmusic|Daum Song|DK1|Y|Y\ndmusic|Daum Song 2|DK2\n|Y|Y\n"
			+ "dplanet|Planet Song|QK1\n|Y|Y\ngone|Gone Song|GK|N|D\nnmusic|Naver Song|NK1|Y|Y\npmusic|Paran Song|PK1|Y|Y\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT blogid, songtitle, songkey, isopen, permit FROM t_bgmlist WHERE blogid IN " + BLOGS
				+ " ORDER BY blogid, songtitle"));
		assertEquals("Daum Artist|Naver Artist|Paran Artist|Planet Artist\n", Programs.rows(Programs.mysql("qbox"),
			"SELECT group_concat(DISTINCT artistname ORDER BY artistname SEPARATOR '|') FROM t_bgmlist WHERE blogid IN ('nmusic', 'dmusic', 'dplanet', 'pmusic')"));
		// The cached key for musicID 9901 now holds the newest key too.
		assertEquals("CYNEW\n", Programs.rows(Programs.mysql("qbox"), "SELECT songKey FROM t_cysongkey WHERE musicID=9901"));
		assertEquals("N Music\n", Programs.rows(Programs.mysql("qbox"), "SELECT blogtitle FROM t_memberblog WHERE blogid='nmusic'"));
	}
}
