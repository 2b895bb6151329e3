/*
 * Seeds three active artists with songs, runs the track daemon until it prints its completion
 * text, and compares both tables in full for the 1401–1499 band.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * CrawlerMyspaceTrack (MyspaceTrackCrawl), a daemon: player XML into m_artist and m_music; a deleted artist is deactivated.
 * Artist 1403's playlist closes right after its only song, which is still taken.
 */
public class CrawlerMyspaceTrackTest {
	@Test
	public void syncsArtistAndSongsFromThePlayerXml() throws Exception {
		// 1401 has one song the player keeps (5401) and one it no longer lists (5499); 1402 is the
		// artist gone from the site; 1403 has the single-song playlist.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1401 AND 1499",
				"DELETE FROM m_music WHERE artist_id BETWEEN 1401 AND 1499",
				"INSERT INTO m_artist(artist_id, artist_nm, active_yn) VALUES (1401, 'old name', 'Y'), (1402, 'Gone', 'Y'), (1403, 'x', 'Y')",
				"INSERT INTO m_music(bsid, title, artist_id, active_yn) VALUES (5401, 'old', 1401, 'Y'),"
						+ "(5499, 'dropped', 1401, 'Y'), (5403, 'gone', 1402, 'Y'), (5404, 'e', 1403, 'Y')");
		Child.run("Siren", "Synchronization Job complete", CrawlerMyspaceTrack.class, "conf/CrawlerMyspaceTrack.xml");
		// 1402 is deactivated and its stats stay null, while 1401 and 1403 are renamed and get
		// their counts from the player.
		assertEquals("1401|Artist 1401|5|1|1234|1|0|Y\n1402|Gone|null|null|null|null|null|N\n1403|Artist 1403|1|0|9|0|0|Y\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT artist_id, artist_nm, playstoday, downtoday, totalplays, autoplay, allowadd, active_yn FROM m_artist"
						+ " WHERE artist_id BETWEEN 1401 AND 1499 ORDER BY 1"));
		// 5402 is inserted, while 5499 and 5403 are kept as rows but set to N.
		assertEquals("5401|Song A|7401|101|t5401|Y\n5402|Song B|7402|7|t5402|Y\n5403|gone|null|null|null|N\n5404|Song E|7404|3|t5404|Y\n5499|dropped|null|null|null|N\n",
				Programs.rows(Programs.sqlserver("Siren"), "SELECT bsid, title, songid, plays, token, active_yn FROM m_music"
						+ " WHERE artist_id BETWEEN 1401 AND 1499 ORDER BY 1"));
	}
}
