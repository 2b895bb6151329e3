/*
 * Runs the same scenario as the non-j crawler test, but on its own id band 2301–2399 and its own
 * config, so both tests can share the Siren tables: one artist with flag N goes in, and its flag,
 * video row and QMInstance row are read back.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** CrawlerDifferYoutubebillj (YoutubeDifferCrawbill), a daemon: the locked Y_artist rows' YouTube videos into Y_music and qminstance. */
public class CrawlerDifferYoutubebilljTest {
	@Test
	public void storesTheArtistsVideos() throws Exception {
		// Each DELETE is limited to the band, so rows of other tests survive and a rerun starts
		// from the same state.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM Y_artist WHERE artistid BETWEEN 2301 AND 2399",
				"DELETE FROM Y_music WHERE artistID BETWEEN 2301 AND 2399", "DELETE FROM QMInstance WHERE iartistID BETWEEN 2301 AND 2399",
				"INSERT INTO Y_artist VALUES (2301, 'Artist Yj', 'N')");
		Child.run("Siren", "JOB COMPLETE", CrawlerDifferYoutubebillj.class, "conf/CrawlerDifferYoutubebillj.xml");
		assertEquals("W\n", Programs.rows(Programs.sqlserver("Siren"), "SELECT flag FROM Y_artist WHERE artistid=2301"));
		assertEquals("Artist Yj - Song 1|yj1|http://www.youtube.com/?v=yj1\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT title, videoid, playURL FROM Y_music WHERE artistID=2301"));
		assertEquals("Artist Yj - Song 1|Y|http://www.youtube.com/?v=yj1\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT i.itrackNM, i.sourceCD, i.playURL FROM QMInstance i, Y_music y WHERE i.iartistID=2301 AND y.musicid=i.itrackID"));
	}
}
