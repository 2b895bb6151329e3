package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** MyspaceFillCrawler (CrawlThread + CrawlMyspaceFill): as CrawlerMyspaceFill, through CrawlSite workers; an artist without a page is passed over. */
public class MyspaceFillCrawlerTest {
	@Test
	public void fillsUniNameAndGenreThroughCrawlThread() throws Exception {
		// 1101 has no profile page and 1102 has one.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1101 AND 1199",
				"INSERT INTO m_artist(artist_id, artist_nm) VALUES (1101, 'Artist 1101'), (1102, 'Artist 1102')");
		Child.run("Siren", null, MyspaceFillCrawler.class, "conf/MyspaceFillCrawler.xml", "batch");
		// Only 1102 is checked, because 1101 is passed over.
		assertEquals("artist1102|Hip Hop\n",
				Programs.rows(Programs.sqlserver("Siren"), "SELECT UniName, genreNMs FROM m_artist WHERE artist_id=1102"));
	}
}
