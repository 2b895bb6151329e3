/*
 * Runs IndexLTM in batch mode over the shared catalog plus one title, then reads one stored field
 * from each of its artist, title and track indexes under indicesLM.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

public class IndexLTMTest {
	@Test
	public void indexesEverySectionOfArtistsTitlesAndTracks() throws Exception {
		SirenData.catalog();
		// Track 14 is made invalid and QMTitle holds only title 31, so the track index is expected
		// to hold three of the four catalog tracks and the title index a single entry.
		SirenData.sql("DELETE FROM QMTitle", "UPDATE QMTrack SET validYN='N' WHERE trackID=14",
			"INSERT INTO QMTitle (titleID, titleNM, titleNMs, artistID, artistNM, artistNMs) VALUES (31, 'Space Oddity', 'space oddity', 3, 'David Bowie', 'david bowie')");
		String dir = SirenData.dir("ltm");
		Programs.run(IndexLTM.class, SirenData.conf("IndexLTM", dir), "batch");

		String base = dir + "/indices/indicesLM/";
		assertEquals("David Bowie,Flo Rida,The Beatles,The Modern Day Saint", SirenData.docs(base + "lmartistindex", "artistnm"));
		assertEquals("space oddity", SirenData.docs(base + "lmtitleindex", "titlenm_t"));
		assertEquals("Love Me Do,Low,Space Oddity", SirenData.docs(base + "lmtrackindex", "tracknm"));
	}
}
