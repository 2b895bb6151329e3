/*
 * Crawls from one blog, checking the songs line written for it and the order of the visited blogs.
 */
package com.weldatra.net.crawl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.weldatra.Programs;

/** DaumBlogSongCrawl: follows the friend links from one Daum blog and writes each blog's BGM list once. */
public class DaumBlogSongCrawlTest {
	@Test
	public void crawlsFriendsAndWritesSongs() throws Exception {
		File songs = new File("target/daumcrawl/songs.txt"), visited = new File("target/daumcrawl/visited.txt");
		// Both files are removed, so the run starts with neither output.
		songs.getParentFile().mkdirs();
		songs.delete();
		visited.delete();
		Programs.run(DaumBlogSongCrawl.class, "dmusic", songs.getPath(), visited.getPath());
		// One line of |-separated fields, ending in CRLF, in which each song is artist;title;key.
		assertEquals("0Dm|dmusic|h0|h1|Daum Artist;Daum Song;DK1|Daum Artist;Daum Song 2;DK2\r\n", new String(Files.readAllBytes(songs.toPath()), "UTF-8"));
		// The start blog is visited first and its friend second.
		assertEquals("dmusic\r\ndfriend\r\n", new String(Files.readAllBytes(visited.toPath()), "UTF-8"));
	}
}
