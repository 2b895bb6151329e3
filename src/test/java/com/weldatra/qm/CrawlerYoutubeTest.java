/*
 * Seeds one unflagged artist in CYArtistGrammy, runs the YouTube track daemon until it prints its
 * completion text, and expects two videos in CYTrack and the artist's flag set to Y.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** CrawlerYoutube (YoutubeTrackCrawl), a daemon: the YouTube videos of the CYArtistGrammy artists into CYTrack, once an artist. */
public class CrawlerYoutubeTest {
	@Test
	public void storesTheArtistsVideos() throws Exception {
		// CYArtistGrammy is emptied in full, so the daemon sees only this one artist.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM CYArtistGrammy", "DELETE FROM CYTrack WHERE artistID=1901",
				"INSERT INTO CYArtistGrammy VALUES (1901, 'Band Nine', 'N')");
		Child.run("Siren", "JOB COMPLETE", CrawlerYoutube.class, "conf/CrawlerYoutube.xml");
		// Both titles contain the band name, one at the start and one at the end; each thumbnail
		// path carries the video id.
		assertEquals("Band Nine - First Song|http://www.youtube.com/?v=y1901a|http://img.youtube.com/vi/y1901a/default.jpg\n"
				+ "Live: Band Nine|http://www.youtube.com/?v=y1901b|http://img.youtube.com/vi/y1901b/default.jpg\n",
				Programs.rows(Programs.sqlserver("Siren"), "SELECT trackNM, playURL, thumbnailURL FROM CYTrack WHERE artistID=1901 ORDER BY playURL"));
		assertEquals("Y\n", Programs.rows(Programs.sqlserver("Siren"), "SELECT flag FROM CYArtistGrammy WHERE artistID=1901"));
	}
}
