/*
 * Runs IndexSMD1 in batch over the catalog plus one title, member, playlist and MySpace artist. It
 * then checks one stored field in each of the four indexes under indicesQM and that every QMArtist
 * row ends with idxState Y.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

public class IndexSMD1Test {
	@Test
	public void indexesArtistsTitlesPlaylistsAndMySpaceArtists() throws Exception {
		SirenData.catalog();
		// QSMember and QSPlayList are filled by position, so the values must follow the tables'
		// column order. The playlist's member 7 is Kim, whose name the playlist index is expected
		// to carry.
		SirenData.sql("DELETE FROM QMTitle", "DELETE FROM QSPlayList", "DELETE FROM QSMember", "DELETE FROM m_artist",
			"INSERT INTO QMTitle (titleID, titleNM, artistID, artistNM, releaseDT) VALUES (31, 'Space Oddity', 3, 'David Bowie', '1969-07-11')",
			"INSERT INTO QSMember VALUES (7, 'Kim', '/m/7.jpg')",
			"INSERT INTO QSPlayList VALUES (1, 7, 'Rainy Songs', 'P', '/p/1.jpg', 'Y', 2, '11,12', '2008-01-01', '2008-01-02')",
			"INSERT INTO m_artist (artist_id, artist_nm, picture_url, isEML) VALUES (501, 'Myspace Band', '/p.jpg', 'Y')");
		String dir = SirenData.dir("smd1");
		Programs.run(IndexSMD1.class, SirenData.conf("IndexSMD1", dir), "all", "batch");

		String base = dir + "/indices/indicesQM/";
		assertEquals("David Bowie,Flo Rida,The Beatles,The Modern Day Saint", SirenData.docs(base + "qmartistindex", "artistnm_t"));
		assertEquals("0000000031", SirenData.docs(base + "qmtitleindex", "dockey"));
		assertEquals("Kim", SirenData.docs(base + "qsplayindex", "membernm"));
		assertEquals("Myspace Band", SirenData.docs(base + "msartistindex", "artistnm"));
		// the locked rows are marked done
		assertEquals("Y\n", SirenData.rows("SELECT DISTINCT idxState FROM QMArtist"));
	}
}
