/*
 * Runs the MySpace artist crawler over the genre search pages. It then checks that genres 8 and 21
 * land in m_genre, and that artist 1701 lands both in m_artist with its play, view and fan counts
 * and in m_artistgenre under genre 8.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** CrawlerMyspaceArtist (MyspaceArtistCrawl), a daemon, SyncType SEARCH: genres, then each genre's artists until Plays 0. */
public class CrawlerMyspaceArtistTest {
	@Test
	public void storesGenresAndTheArtistsOfTheSearchPages() throws Exception {
		// m_genre is cleared by genre id rather than by band, since the expected genre rows carry
		// the ids 8 and 21 from the crawled pages.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1701 AND 1799",
				"DELETE FROM m_artistgenre WHERE artist_id BETWEEN 1701 AND 1799", "DELETE FROM m_genre WHERE genre_id IN (8, 21)");
		Child.run("Siren", "Synchronization Job complete", CrawlerMyspaceArtist.class, "conf/CrawlerMyspaceArtist.xml");
		assertEquals("8|Jazz\n21|Hip Hop\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT * FROM m_genre WHERE genre_id IN (8, 21) ORDER BY 1"));
		assertEquals("1701|Artist 1701|Jazz|http://localhost/p/1701.jpg|3456|78|9|Y\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT artist_id, artist_nm, genreNMs, picture_url, totalplays, totalviews, fans, active_yn FROM m_artist"
						+ " WHERE artist_id BETWEEN 1701 AND 1799"));
		assertEquals("8|1701|Y\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT genre_id, artist_id, active_yn FROM m_artistgenre WHERE artist_id BETWEEN 1701 AND 1799"));
	}
}
