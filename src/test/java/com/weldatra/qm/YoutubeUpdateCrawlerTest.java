/*
 * Seeds two YouTube QMInstance rows with matching Y_music rows and a QMZone link for one of them,
 * runs the update crawler in batch mode, and checks all four tables. Unlike the
 * CrawlerYoutubeUpdate test, playURL here holds the full URL rather than the bare video id.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * YoutubeUpdateCrawler (CrawlYoutubeUpdate): checks the YouTube qminstance rows; a live video is refreshed, a dead one
 * ("YouTube - Broadcast Yourself.") goes to QMValidator and out of qminstance and QMZone, and its y_music row is deactivated.
 */
public class YoutubeUpdateCrawlerTest {
	@Test
	public void refreshesLiveAndRemovesDeadVideos() throws Exception {
		// The seeded update dates are old enough that the fresh check below can tell which rows
		// the crawler rewrote.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM QMInstance WHERE instanceID BETWEEN 2601 AND 2699",
				"DELETE FROM QMValidator WHERE instanceID BETWEEN 2601 AND 2699", "DELETE FROM QMZone WHERE instanceID BETWEEN 2601 AND 2699",
				"DELETE FROM Y_music WHERE videoid IN ('yu3', 'yu4')",
				"INSERT INTO QMInstance(instanceID, itrackID, iartistID, playURL, sourceCD, updateDT)"
						+ " VALUES (2601, 11, 7, 'http://www.youtube.com/?v=yu3', 'Y', '2008-01-01'),"
						+ " (2602, 12, 7, 'http://www.youtube.com/?v=yu4', 'Y', '2008-01-01')",
				"INSERT INTO QMZone(trackID, instanceID) VALUES (900, 2602)",
				"INSERT INTO Y_music(videoid, playURL, active_yn, updatedt) VALUES ('yu3', 'http://www.youtube.com/?v=yu3', 'Y', '2008-01-01'),"
						+ "('yu4', 'http://www.youtube.com/?v=yu4', 'Y', '2008-01-01')");
		Child.run("Siren", null, YoutubeUpdateCrawler.class, "conf/YoutubeUpdateCrawler.xml", "batch");
		// This expression yields fresh only when a row's update date is past the cut-off, meaning
		// this run wrote it.
		String fresh = "CASE WHEN updatedt > '2009-01-01' THEN 'fresh' END";
		assertEquals("2601|fresh\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT instanceID, " + fresh + " FROM QMInstance WHERE instanceID BETWEEN 2601 AND 2699"));
		// The dead video's instance is copied to QMValidator with its artist and track ids, action
		// D and the not-found error code.
		assertEquals("2602|7|12|D|EC_PLAYERNOTFOUN5\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT instanceID, iartistID, itrackID, actionCD, errorCD FROM QMValidator WHERE instanceID BETWEEN 2601 AND 2699"));
		assertEquals("", Programs.rows(Programs.sqlserver("Siren"), "SELECT * FROM QMZone WHERE instanceID BETWEEN 2601 AND 2699"));
		assertEquals("yu3|Y|fresh\nyu4|N|fresh\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT videoid, active_yn, " + fresh + " FROM Y_music WHERE videoid IN ('yu3', 'yu4') ORDER BY 1"));
	}
}
