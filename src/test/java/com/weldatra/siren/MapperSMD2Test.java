/*
 * Builds the track and artist indexes, then runs MapperSMD2 over three QMInstance rows. One is
 * found in the track index and mapped to track 13. One unknown pair gets a new artist and track,
 * with IDs from 1000. The instance with sourceCD Y is left unmapped.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;

import org.junit.Test;

public class MapperSMD2Test {
	@Test
	public void mapsInstancesToTracksOrMakesTheMeta() throws Exception {
		SirenData.catalog();
		SirenData.sql("DELETE FROM QMInstance", "DELETE FROM QMZone", "DELETE FROM QMArtistPool", "DELETE FROM QMTrackPool",
			"DELETE FROM QMTitle", "DELETE FROM QMTitleTrack", "INSERT INTO QMTitle (titleID, titleNM) VALUES (31, 'Space Oddity')",
			"INSERT INTO QMTitleTrack (titleID, trackID) VALUES (31, 13)",
			"INSERT INTO QMInstance (instanceID, itrackNM, iartistNM, sourceCD) VALUES (201, 'Space Oddity', 'David Bowie', 'M'),"
				+ " (202, 'New Song', 'Someone New', 'M'), (203, 'Lost Video', 'Unknown', 'Y')");
		String dir = SirenData.dir("mapper2");
		Programs.run(IndexSMD3.class, SirenData.conf("IndexSMD3", dir), "all", "batch");
		Programs.run(IndexArtistMap.class, SirenData.conf("IndexArtistMap", dir), "qmartistmap", "batch");
		String out = Programs.run(MapperSMD2.class, SirenData.conf("MapperSMD2", dir), "batch");

		assertTrue(out, out.contains("Mapping result : 1,0,1/3"));
		// B: found in the track index; G: MetaCreator made the artist and the track; a YouTube instance makes no meta
		assertEquals("201|B|3|13\n202|G|1000|1000\n203|null|null|null\n",
			SirenData.rows("SELECT instanceID, mappingCD, artistID, trackID FROM QMInstance ORDER BY 1"));
		// QMZone gets one row for each mapped instance, linking its track, instance and artist;
		// instance 203 gets none.
		assertEquals("13|201|3\n1000|202|1000\n", SirenData.rows("SELECT trackID, instanceID, artistID FROM QMZone ORDER BY 1"));
		assertEquals("Someone New|Y\n", SirenData.rows("SELECT artistNM, isMap FROM QMArtistPool"));
		// The new track's idxClass of 0 is artist ID 1000 modulo 10, as MetaCreatorTest also
		// expects.
		assertEquals("New Song|1000|0|Y\n", SirenData.rows("SELECT trackNM, artistID, idxClass, isMap FROM QMTrackPool"));
		// Mapping track 13 also sets isMap Y on its artist 3 and on title 31, which is linked to
		// it through QMTitleTrack.
		assertEquals("Y|Y|Y\n", SirenData.rows("SELECT t.isMap, a.isMap, ti.isMap FROM QMTrack t, QMArtist a, QMTitle ti"
				+ " WHERE t.trackID=13 AND a.artistID=3 AND ti.titleID=31"));
	}
}
