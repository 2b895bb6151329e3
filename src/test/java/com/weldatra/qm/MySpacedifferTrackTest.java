/*
 * Seeds three artists with songs and QMInstance rows, runs the differ daemon until it prints its
 * completion text, and compares m_artist, m_music and QMInstance for the 1501–1599 band.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * MySpacedifferTrack (MySpaceDifferTrackCrawl), a daemon: player XML into m_artist and m_music, new songs into
 * qminstance; songs gone from the player leave m_music and qminstance. Artist 1503's playlist closes right after its
 * only song, which stays.
 */
public class MySpacedifferTrackTest {
	@Test
	public void addsNewSongsAndRemovesTheGoneOnes() throws Exception {
		// 1501's player keeps 5501, adds 5502 and drops 5599; 1502 is gone from the site; 1503
		// keeps its only song, 5503.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1501 AND 1599",
				"DELETE FROM m_music WHERE artist_id BETWEEN 1501 AND 1599",
				"DELETE FROM QMInstance WHERE iartistID BETWEEN 1501 AND 1599",
				"INSERT INTO m_artist(artist_id, artist_nm, active_yn) VALUES (1501, 'A', 'Y'), (1502, 'B', 'Y'), (1503, 'F', 'Y')",
				"INSERT INTO m_music(bsid, title, artist_id, active_yn) VALUES (5501, 'old', 1501, 'Y'),"
						+ "(5599, 'dropped', 1501, 'Y'), (5503, 'Song F', 1503, 'Y')",
				"INSERT INTO QMInstance(itrackID, itrackNM, iartistID, sourceCD) VALUES (5501, 'old', 1501, 'M'),"
						+ "(5599, 'dropped', 1501, 'M'), (5503, 'Song F', 1503, 'M')");
		Child.run("Siren", "Synchronization Job complete", MySpacedifferTrack.class, "conf/MySpacedifferTrack.xml");
		// 1502 turns N but keeps its old name B, unlike the live artists, which are renamed.
		assertEquals("1501|Artist 1501|Y|900\n1502|B|N|null\n1503|Artist 1503|Y|8\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT artist_id, artist_nm, active_yn, totalplays FROM m_artist WHERE artist_id BETWEEN 1501 AND 1599 ORDER BY 1"));
		// The dropped 5599 is deleted from m_music rather than set to N.
		assertEquals("5501|Song C|Y\n5502|Song D|Y\n5503|Song F|Y\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT bsid, title, active_yn FROM m_music WHERE artist_id BETWEEN 1501 AND 1599 ORDER BY 1"));
		// 5501 keeps its old title in QMInstance while m_music has the new one, so existing
		// instances are not renamed; only 5502 is added.
		assertEquals("5501|old\n5502|Song D\n5503|Song F\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT itrackID, itrackNM FROM QMInstance WHERE iartistID BETWEEN 1501 AND 1599 ORDER BY 1"));
	}
}
