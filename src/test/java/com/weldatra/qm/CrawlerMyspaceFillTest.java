/*
 * Seeds one m_artist row with only an id and a name, runs the fill crawler in batch mode, and
 * expects UniName and genreNMs to be filled from the artist's profile page.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** CrawlerMyspaceFill (WorkerThread + WorkerMyspaceFill): UniName and genres of m_artist from the profile page. */
public class CrawlerMyspaceFillTest {
	@Test
	public void fillsUniNameAndGenreFromTheProfilePage() throws Exception {
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1001 AND 1099",
				"INSERT INTO m_artist(artist_id, artist_nm) VALUES (1001, 'Artist One')");
		// Unlike the daemon tests, no completion text is given here; the extra argument is batch.
		Child.run("Siren", null, CrawlerMyspaceFill.class, "conf/CrawlerMyspaceFill.xml", "batch");
		assertEquals("artistone|Rock / Pop\n",
				Programs.rows(Programs.sqlserver("Siren"), "SELECT UniName, genreNMs FROM m_artist WHERE artist_id=1001"));
	}
}
