/*
 * Seeds three member blogs in state 'N' and runs RssParser in a child JVM until its second pass
 * reports the blogs already parsed. It then checks each blog's picture and flag, the saved title
 * images, and the saved channels and items.
 */
package com.weldatra.net.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.weldatra.Programs;

/** RssParser: channel, items and title image of Naver and Daum blogs; its second pass runs on a new connection. */
public class RssParserTest {
	/**
	 * The absolute path with its first character dropped: "/x/conf/rss-rules.xml" becomes
	 * "x/conf/rss-rules.xml".
	 */
	static final String RULES = new File("conf/rss-rules.xml").getAbsolutePath().substring(1);

	@Test
	public void savesFeedsAndTitleImages() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_memberblog WHERE blogid IN ('nmusic', 'dmusic', 'pmusic')",
			"DELETE FROM t_rsschannel WHERE blogid IN ('nmusic', 'dmusic')", "DELETE FROM t_rssitem WHERE blogid IN ('nmusic', 'dmusic')",
			"INSERT INTO t_memberblog(blogid, vendor, isparse) VALUES ('nmusic', 'naver', 'N'), ('dmusic', 'daum', 'N'), ('pmusic', 'paran', 'N')");
		// Arguments are the URL, rules, blank picture, image folder, image base URL and "0".
		String out = Programs.runChild("memberblog was already parsed...", 60, "com.weldatra.net.rss.RssParser",
			"jdbc:mysql://localhost/qbox?user=qbox&password=x", RULES, "/Q/images/ml_blank.gif", "target/rss", "http://images.example/rss", "0");
		assertTrue(out, out.contains("memberblog was already parsed..."));

		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		// A title image URL is the base, the date folder and blogid.jpg. The paran blog keeps the
		// blank picture, and all three blogs end up 'Y'.
		assertEquals("daum|dmusic|http://images.example/rss/" + day + "/dmusic.jpg|Y\n"
			+ "naver|nmusic|http://images.example/rss/" + day + "/nmusic.jpg|Y\n" + "paran|pmusic|/Q/images/ml_blank.gif|Y\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT vendor, blogid, picture, isparse FROM t_memberblog WHERE blogid IN ('nmusic', 'dmusic', 'pmusic') ORDER BY blogid"));
		// Images are saved only for the two blogs that got an image URL.
		assertTrue(new File("target/rss/" + day + "/nmusic.jpg").isFile() && new File("target/rss/" + day + "/dmusic.jpg").isFile());
		assertEquals("daum|D Music|http://blog.daum.net/dmusic|daum music blog|ko\nnaver|N Music|http://blog.naver.com/nmusic|naver music blog|ko\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT vendor, title, link, description, language FROM t_rsschannel WHERE blogid IN ('nmusic', 'dmusic') ORDER BY vendor"));
		// Items keep their category and the pubDate text as found in each feed.
		assertEquals("daum|Post 202|http://blog.daum.net/dmusic/202|music|Mon, 01 Jan 2007 10:00:00 +0900\n"
			+ "daum|Post 203|http://blog.daum.net/dmusic/203|diary|Tue, 02 Jan 2007 10:00:00 +0900\n"
			+ "naver|Post 101|http://blog.naver.com/nmusic/101|music|Mon, 01 Jan 2007 10:00:00 +0900\n"
			+ "naver|Post 102|http://blog.naver.com/nmusic/102|diary|Tue, 02 Jan 2007 10:00:00 +0900\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT vendor, title, link, category, pubDate FROM t_rssitem WHERE blogid IN ('nmusic', 'dmusic') ORDER BY link"));
	}
}
