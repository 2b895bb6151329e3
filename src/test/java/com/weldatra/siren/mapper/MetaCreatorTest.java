/*
 * Runs MetaCreator's main twice against the catalog with empty pools. The first run is expected to
 * create artist 1000 and track 1000; the second finds them in the pools, prints the same output
 * and creates nothing more.
 */
package com.weldatra.siren.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;
import com.weldatra.siren.SirenData;

import org.junit.Test;

public class MetaCreatorTest {
	@Test
	public void makesTheArtistAndTrackOnceAndFindsThemInThePoolsAfter() throws Exception {
		SirenData.catalog();
		SirenData.sql("DELETE FROM QMArtistPool", "DELETE FROM QMTrackPool");
		String first = Programs.run(MetaCreator.class);
		String second = Programs.run(MetaCreator.class);

		assertTrue(first, first.contains("artistID=1000\nartistNM=The Reform\ntrackID=1000\n"));
		assertTrue(first, first.contains("mappingCD=G"));
		// Equal output, together with single rows from ID 1000 up, shows that the second run
		// reused the pooled IDs and did not take 1001.
		assertEquals(first, second);
		assertEquals("1000|The Reform|clipping|M\n", SirenData.rows("SELECT artistID, artistNM, resolution, sourceCD FROM QMArtist WHERE artistID>=1000"));
		// idxClass is the artist's ID modulo 10
		assertEquals("1000|Lasting Values|1000|The Reform|Y|0\n",
			SirenData.rows("SELECT trackID, trackNM, artistID, artistNM, validYN, idxClass FROM QMTrack WHERE trackID>=1000"));
		assertEquals("1000|The Reform|M\n", SirenData.rows("SELECT artistID, artistNM, sourceCD FROM QMArtistPool"));
		assertEquals("1000|Lasting Values|1000\n", SirenData.rows("SELECT trackID, trackNM, artistID FROM QMTrackPool"));
	}
}
