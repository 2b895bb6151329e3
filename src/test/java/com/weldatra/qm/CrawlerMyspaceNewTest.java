/*
 * Seeds genre 7 (Blues) and one known artist, runs the new-artist crawler, and expects 1201 to be
 * updated in place and 1202 to be inserted, both tagged with the genre's name.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** CrawlerMyspaceNew (WorkerMyspaceNew): a genre's search pages (until a 404) update or insert m_artist. */
public class CrawlerMyspaceNewTest {
	@Test
	public void updatesKnownAndInsertsNewArtistsOfTheGenre() throws Exception {
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1201 AND 1299",
				"DELETE FROM m_genre WHERE genre_id=7", "INSERT INTO m_genre VALUES (7, 'Blues')",
				"INSERT INTO m_artist(artist_id, artist_nm, active_yn) VALUES (1201, 'Artist 1201', 'Y')");
		Child.run("Siren", null, CrawlerMyspaceNew.class, "conf/CrawlerMyspaceNew.xml", "batch");
		// 1201 keeps active_yn Y from the seed, while the newly inserted 1202 comes out as N, so
		// this crawler does not set new rows active.
		assertEquals("1201|Artist 1201|http://localhost/p/1201.jpg|1234|567|89|Y|Blues\n"
				+ "1202|Artist 1202|http://localhost/p/1202.jpg|2000|30|4|N|Blues\n",
				Programs.rows(Programs.sqlserver("Siren"), "SELECT artist_id, artist_nm, picture_url, totalplays, totalviews, fans,"
						+ " active_yn, genreNMs FROM m_artist WHERE artist_id BETWEEN 1201 AND 1299 ORDER BY artist_id"));
	}
}
