/*
 * Seeds three known artists, runs MyspaceArtistCrawl's main in-process, and reads back their
 * m_topArtist rows ordered by artist id.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** MyspaceArtistCrawl's main: today's top artists of genres 21 and 38 into m_topArtist (rank 1.., type 1..3). */
public class MyspaceArtistCrawlTest {
	@Test
	public void storesTodaysTopArtists() throws Exception {
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1801 AND 1899",
				"DELETE FROM m_topArtist WHERE artistID BETWEEN 1801 AND 1899",
				"INSERT INTO m_artist(artist_id, artist_nm) VALUES (1801, 'Artist 1801'),"
						+ "(1802, 'Artist 1802'), (1803, 'Artist 1803')");
		Programs.run(MyspaceArtistCrawl.class);
		// 1801 and 1802 both fall under genre 21, placed 1 and 2, and 1803 is placed 1 under genre
		// 38; each row carries the artist's name and picture.
		assertEquals("21|1|1|1801|Artist 1801|http://localhost/p/1801.jpg\n21|1|2|1802|Artist 1802|http://localhost/p/1802.jpg\n"
				+ "38|1|1|1803|Artist 1803|http://localhost/p/1803.jpg\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT * FROM m_topArtist WHERE artistID BETWEEN 1801 AND 1899 ORDER BY artistID"));
	}
}
