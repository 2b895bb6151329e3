package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * CrawlerYoutubeUpdate (WorkerYoutubeUpdate): checks the YouTube qminstance rows; a live video is refreshed, a dead one
 * ("YouTube - Broadcast Yourself.") goes to QMValidator and out of qminstance and QMZone, and its y_music row is deactivated.
 * A video whose page can't be fetched (yu0) is left as it is.
 */
public class CrawlerYoutubeUpdateTest {
	@Test
	public void refreshesLiveAndRemovesDeadVideos() throws Exception {
		// yu0's page cannot be fetched, yu1 is live and yu2 is dead. Only yu2 has a QMZone row, so
		// its removal from QMZone can be seen.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM QMInstance WHERE instanceID BETWEEN 2501 AND 2599",
				"DELETE FROM QMValidator WHERE instanceID BETWEEN 2501 AND 2599", "DELETE FROM QMZone WHERE instanceID BETWEEN 2501 AND 2599",
				"DELETE FROM Y_music WHERE videoid IN ('yu1', 'yu2')",
				"INSERT INTO QMInstance(instanceID, itrackID, iartistID, playURL, sourceCD, updateDT)"
						+ " VALUES (2501, 10, 7, 'yu0', 'Y', '2008-01-01'), (2502, 11, 7, 'yu1', 'Y', '2008-01-01'), (2503, 12, 7, 'yu2', 'Y', '2008-01-01')",
				"INSERT INTO QMZone(trackID, instanceID) VALUES (900, 2503)",
				"INSERT INTO Y_music(videoid, playURL, active_yn, updatedt) VALUES ('yu1', 'http://www.youtube.com/?v=yu1', 'Y', '2008-01-01'),"
						+ "('yu2', 'http://www.youtube.com/?v=yu2', 'Y', '2008-01-01')");
		Child.run("Siren", null, CrawlerYoutubeUpdate.class, "conf/CrawlerYoutubeUpdate.xml", "batch");
		// All rows are seeded with an old date. "fresh" marks a row whose date the run rewrote.
		String fresh = "CASE WHEN updatedt > '2009-01-01' THEN 'fresh' END";
		// 2501 (yu0) keeps its old date, and 2503 (yu2) is gone from QMInstance.
		assertEquals("2501|null\n2502|fresh\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT instanceID, " + fresh + " FROM QMInstance WHERE instanceID BETWEEN 2501 AND 2599 ORDER BY 1"));
		// The dead video is logged with actionCD 'D' and its instance's artist and track ids.
		assertEquals("2503|7|12|D|EC_PLAYERNOTFOUN5\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT instanceID, iartistID, itrackID, actionCD, errorCD FROM QMValidator WHERE instanceID BETWEEN 2501 AND 2599"));
		// The QMZone row pointing at 2503 must be gone too.
		assertEquals("", Programs.rows(Programs.sqlserver("Siren"), "SELECT * FROM QMZone WHERE instanceID BETWEEN 2501 AND 2599"));
		// Both Y_music rows get a new date, and only the dead one becomes 'N'.
		assertEquals("yu1|Y|fresh\nyu2|N|fresh\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT videoid, active_yn, " + fresh + " FROM Y_music WHERE videoid IN ('yu1', 'yu2') ORDER BY 1"));
	}
}
