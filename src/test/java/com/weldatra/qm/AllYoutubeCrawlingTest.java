/*
 * Seeds one artist in the pool and runs the crawler in a child JVM until it reports completion. It
 * then checks the stored video, its instance row and the pool row's crawl flag.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** AllYoutubeCrawling (AllYoutubeCrawer), a daemon: the qmartistpool rows' YouTube videos; the pool row is marked crawled. */
public class AllYoutubeCrawlingTest {
	@Test
	public void storesTheVideosAndMarksThePoolRow() throws Exception {
		// Artists 2401 to 2499 are cleared from all three tables so this test's rows start fresh.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM QMArtistPool WHERE artistID BETWEEN 2401 AND 2499",
				"DELETE FROM Y_music WHERE artistID BETWEEN 2401 AND 2499", "DELETE FROM QMInstance WHERE iartistID BETWEEN 2401 AND 2499",
				"INSERT INTO QMArtistPool(artistID, artistNM) VALUES (2401, 'Artist Ya')");
		// Child.run keeps the Siren database open in this JVM while the crawler runs.
		Child.run("Siren", "JOB COMPLETE", AllYoutubeCrawling.class, "conf/AllYoutubeCrawling.xml");
		assertEquals("Artist Ya - Song 1|ya1\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT title, videoid FROM Y_music WHERE artistID=2401"));
		// The instance is tied to the video through itrackID = musicid and gets sourceCD 'Y'.
		assertEquals("Artist Ya - Song 1|Y\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT i.itrackNM, i.sourceCD FROM QMInstance i, Y_music y WHERE i.iartistID=2401 AND y.musicid=i.itrackID"));
		assertEquals("Y\n", Programs.rows(Programs.sqlserver("Siren"), "SELECT iscrawl FROM QMArtistPool WHERE artistID=2401"));
	}
}
