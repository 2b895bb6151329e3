/*
 * Seeds three posts, one of them missing, plus a trackback and a world row pointing at two of
 * them. It runs MusiclogParser in a child JVM and checks the saved text, image URLs and image
 * files in the rss, trackback and world folders.
 */
package com.weldatra.musiclog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.weldatra.Programs;

/** MusiclogParser: the text and first image of Naver and Daum posts, for each IDB class; a missing post is marked 'E'. */
public class MusiclogParserTest {
	@Test
	public void savesPostTextAndImage() throws Exception {
		// The 404 post has no trackback or world row, so it only shows up in t_rssitem.
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_rssitem WHERE blogid IN ('nmusic', 'dmusic')",
			"DELETE FROM t_trackback WHERE url LIKE 'http://blog.naver.com/nmusic/%'",
			"DELETE FROM t_recommendworldmusic WHERE link LIKE 'http://blog.daum.net/dmusic/%'",
			"INSERT INTO t_rssitem(link, vendor, blogid) VALUES ('http://blog.naver.com/nmusic/101', 'naver', 'nmusic'),"
				+ " ('http://blog.naver.com/nmusic/404', 'naver', 'nmusic'), ('http://blog.daum.net/dmusic/202', 'daum', 'dmusic')",
			"INSERT INTO t_trackback(url, vendor) VALUES ('http://blog.naver.com/nmusic/101', 'naver')",
			"INSERT INTO t_recommendworldmusic(link) VALUES ('http://blog.daum.net/dmusic/202')");
		String conf = new String(java.nio.file.Files.readAllBytes(new File("conf/MusiclogParser.xml").toPath()), "UTF-8");
		// Replacing output/ with target/ puts the images under target/musiclog, where the checks
		// below look.
		Programs.write("target/musiclog/conf.xml", conf.replace("output/", "target/"));
		// The child runs until it prints the completion line of the recommendworldmusic class.
		Programs.runChild("recommendworldmusic(com.weldatra.musiclog.RecommendworldmusicDB)  <end>", 60,
			"com.weldatra.musiclog.MusiclogParser", "target/musiclog/conf.xml", "1");

		// Image folders are named after the current date as yyyy/MM/dd.
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		String img = "http://images.example/musiclog/";
		// An rss image is named vendor_blogid_postid.jpg, and the missing post keeps null text and
		// image and is marked 'E'.
		assertEquals("http://blog.daum.net/dmusic/202|Daum post text|" + img + "rss/" + day + "/daum_dmusic_202.jpg|Y\n"
			+ "http://blog.naver.com/nmusic/101|Naver post text|" + img + "rss/" + day + "/naver_nmusic_101.jpg|Y\n"
			+ "http://blog.naver.com/nmusic/404|null|null|E\n",
			Programs.rows(Programs.mysql("qbox"), "SELECT link, contents, image, isparse FROM t_rssitem WHERE blogid IN ('nmusic', 'dmusic') ORDER BY link"));
		String tb = Programs.rows(Programs.mysql("qbox"), "SELECT tbid, contents, image FROM t_trackback WHERE url='http://blog.naver.com/nmusic/101'");
		// The trackback image is named after the row's generated tbid, so that id is read from the
		// first column.
		String tbid = tb.substring(0, tb.indexOf('|'));
		assertEquals(tbid + "|Naver post text|" + img + "trackback/" + day + "/" + tbid + ".jpg\n", tb);
		String world = Programs.rows(Programs.mysql("qbox"), "SELECT id, contents, image FROM t_recommendworldmusic WHERE link='http://blog.daum.net/dmusic/202'");
		// The world image is likewise named after the row's generated id.
		String id = world.substring(0, world.indexOf('|'));
		assertEquals(id + "|Daum post text|" + img + "world/" + day + "/" + id + ".jpg\n", world);
		assertTrue(new File("target/musiclog/rss/" + day + "/naver_nmusic_101.jpg").isFile());
		assertTrue(new File("target/musiclog/trackback/" + day + "/" + tbid + ".jpg").isFile());
		assertTrue(new File("target/musiclog/world/" + day + "/" + id + ".jpg").isFile());
	}
}
