/*
 * Seeds two artists, runs the friend crawler once, and expects only the pair 1601 → 1602 in
 * m_artistFriend, with 1601 then marked isCrawl Y.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** CrawlerMyspaceFriend (MyspaceFriendThread, MyspaceFriendCrawl): friends that are artists too go to m_artistFriend. */
public class CrawlerMyspaceFriendTest {
	@Test
	public void storesFriendsThatAreKnownArtists() throws Exception {
		// 1601 starts with isCrawl N and 1602 with Y; the assertions below expect 1601's flag
		// flipped and 1602 recorded as its friend.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM m_artist WHERE artist_id BETWEEN 1601 AND 1699",
				"DELETE FROM m_artistFriend WHERE artist_id BETWEEN 1601 AND 1699",
				"INSERT INTO m_artist(artist_id, artist_nm, isCrawl) VALUES (1601, 'Artist 1601', 'N'),"
						+ "(1602, 'Artist 1602', 'Y')");
		Child.run("Siren", null, CrawlerMyspaceFriend.class, "conf/CrawlerMyspaceFriend.xml", "batch");
		assertEquals("1601|1602\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT artist_id, friend_id FROM m_artistFriend WHERE artist_id BETWEEN 1601 AND 1699"));
		assertEquals("Y\n", Programs.rows(Programs.sqlserver("Siren"), "SELECT isCrawl FROM m_artist WHERE artist_id=1601"));
	}
}
