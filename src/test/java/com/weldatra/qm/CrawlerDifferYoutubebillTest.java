/*
 * Seeds one artist with flag N in the Siren database, runs the differ crawler as a child process
 * until it prints its completion text, and then reads back three tables: the artist's flag, its
 * Y_music video and the matching QMInstance row.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** CrawlerDifferYoutubebill (YoutubeDifferCrawbill), a daemon: the locked Y_artist rows' YouTube videos into Y_music and qminstance. */
public class CrawlerDifferYoutubebillTest {
	@Test
	public void storesTheArtistsVideos() throws Exception {
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM Y_artist WHERE artistid BETWEEN 2201 AND 2299",
				"DELETE FROM Y_music WHERE artistID BETWEEN 2201 AND 2299", "DELETE FROM QMInstance WHERE iartistID BETWEEN 2201 AND 2299",
				"INSERT INTO Y_artist VALUES (2201, 'Artist Yb', 'N')");
		Child.run("Siren", "JOB COMPLETE", CrawlerDifferYoutubebill.class, "conf/CrawlerDifferYoutubebill.xml");
		assertEquals("W\n", Programs.rows(Programs.sqlserver("Siren"), "SELECT flag FROM Y_artist WHERE artistid=2201"));
		assertEquals("Artist Yb - Song 1|yb1|http://www.youtube.com/?v=yb1\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT title, videoid, playURL FROM Y_music WHERE artistID=2201"));
		// The join on musicid = itrackID ties the QMInstance row to the Y_music row it was made
		// from, so a row for any other video would not match.
		assertEquals("Artist Yb - Song 1|Y|http://www.youtube.com/?v=yb1\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT i.itrackNM, i.sourceCD, i.playURL FROM QMInstance i, Y_music y WHERE i.iartistID=2201 AND y.musicid=i.itrackID"));
	}
}
