/*
 * Seeds two artists, their songs and their QMInstance rows, runs the update worker in batch mode,
 * and then checks four tables. Artist 1301 stays on the player with a changed song list, while
 * 1302 is treated as deleted.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * CrawlerMyspaceUpdate (WorkerMyspaceUpdate): each artist's player XML into m_artist, m_music and QMInstance; songs
 * gone from the player and deleted artists go to QMValidator and out of QMInstance.
 */
public class CrawlerMyspaceUpdateTest {
	@Test
	public void syncsPlayerSongsAndDropsTheGoneOnes() throws Exception {
		// QMValidator is cleared as well, since the test reads back the error rows written there.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1301 AND 1399",
				"DELETE FROM m_music WHERE artist_id BETWEEN 1301 AND 1399",
				"DELETE FROM QMInstance WHERE iartistID BETWEEN 1301 AND 1399",
				"DELETE FROM QMValidator WHERE iartistID BETWEEN 1301 AND 1399",
				"INSERT INTO m_artist(artist_id, artist_nm, active_yn, update_dt) VALUES (1301, 'A', 'Y', '2008-01-01'),"
						+ "(1302, 'B', 'Y', '2008-01-01')",
				"INSERT INTO m_music(bsid, title, artist_id, active_yn) VALUES (5301, 'old', 1301, 'Y'),"
						+ "(5399, 'dropped', 1301, 'Y'), (5398, 'gone', 1302, 'Y')",
				"INSERT INTO QMInstance(itrackID, itrackNM, iartistID, playURL, sourceCD) VALUES (5399, 'dropped', 1301, '1301', 'M'),"
						+ "(5398, 'gone', 1302, '1302', 'M')");
		Child.run("Siren", null, CrawlerMyspaceUpdate.class, "conf/CrawlerMyspaceUpdate.xml", "batch");
		// 1302 goes to N with null stats; 1301 stays Y with its counts taken from the player.
		assertEquals("1301|Y|3|900\n1302|N|null|null\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT artist_id, active_yn, playstoday, totalplays FROM m_artist WHERE artist_id BETWEEN 1301 AND 1399 ORDER BY 1"));
		assertEquals("5301|Song C|11|Y\n5302|Song D|22|Y\n5398|gone|null|N\n5399|dropped|null|N\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT bsid, title, plays, active_yn FROM m_music WHERE artist_id BETWEEN 1301 AND 1399 ORDER BY 1"));
		// Only 1301's two live songs remain in QMInstance; the seeded rows for 5398 and 5399 are
		// removed.
		assertEquals("5301|Song C|Artist 1301|1301|M\n5302|Song D|Artist 1301|1301|M\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT itrackID, itrackNM, iartistNM, playURL, sourceCD FROM QMInstance WHERE iartistID BETWEEN 1301 AND 1399 ORDER BY 1"));
		// The error code tells the two cases apart: EC_FIRPLAYERDEL is for the song of the deleted
		// artist 1302, and EC_CHANGEPLAYERDEL is for the song dropped from 1301's list.
		assertEquals("5398|EC_FIRPLAYERDEL\n5399|EC_CHANGEPLAYERDEL\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT itrackID, errorCD FROM QMValidator WHERE iartistID BETWEEN 1301 AND 1399 ORDER BY 1"));
	}
}
