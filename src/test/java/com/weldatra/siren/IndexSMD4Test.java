/*
 * Runs IndexSMD4 for mapping and checks which letter-range part each artist-track pair lands in,
 * going by the first letter of the artist name.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

public class IndexSMD4Test {
	@Test
	public void indexesArtistTrackPairsByTheArtistsFirstLetter() throws Exception {
		SirenData.catalog();
		String dir = SirenData.dir("smd4");
		Programs.run(IndexSMD4.class, SirenData.conf("IndexSMD4", dir), "mapping", "batch");

		String base = dir + "/C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mapping";
		// contents is stored: SirenMapper gives it back as the track name
		assertEquals("the beatles love me do,the modern day saint reverse alchemy", SirenData.docs(base + "STU", "contents"));
		// Flo Rida (track 12) and David Bowie (track 13) both start with a letter from D to F, so
		// part DEF holds both tracks.
		assertEquals("12,13", SirenData.docs(base + "DEF", "trackid"));
		assertEquals("", SirenData.docs(base + "-A", "trackid"));
		assertEquals("", SirenData.docs(base + "YZ-", "trackid"));
	}
}
