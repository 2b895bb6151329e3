/*
 * Loads one line in the crawl's output format and checks the two song rows saved for its blog.
 */
package com.weldatra.net.crawl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** DaumBlogSongDBSaver: loads the songs of a DaumBlogSongCrawl output file into t_daumblogbgmlist. */
public class DaumBlogSongDBSaverTest {
	@Test
	public void savesSongs() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_daumblogbgmlist WHERE blogid='dsaver'");
		Programs.write("target/daumsaver/songs.txt", "0Ds|dsaver|h0|h1|Saver Artist;Saver Song;SK1|Saver Artist;Saver Song 2;SK2\r\n");
		Programs.run(DaumBlogSongDBSaver.class, "jdbc:mysql://localhost/qbox?user=qbox&password=x", "target/daumsaver/songs.txt");
		// Each song becomes one row with vendor 'daumblog' and orgkey equal to songkey.
		assertEquals("daumblog|Saver Song|Saver Artist|SK1|SK1\ndaumblog|Saver Song 2|Saver Artist|SK2|SK2\n", Programs.rows(Programs.mysql("qbox"),
			"SELECT vendor, songtitle, artistname, songkey, orgkey FROM t_daumblogbgmlist WHERE blogid='dsaver' ORDER BY songkey"));
	}
}
