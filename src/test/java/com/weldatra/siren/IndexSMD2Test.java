/*
 * Runs IndexSMD2 over the catalog with one title that lists track 13, then checks that the track
 * index under indicesF holds only that track, with the title's jacket, and that the title index
 * holds the release date.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

public class IndexSMD2Test {
	@Test
	public void indexesTracksWithTheirTitleAndTitles() throws Exception {
		SirenData.catalog();
		// Only track 13 gets a QMTitleTrack row; tracks 11, 12 and 14 stay in QMTrack without a
		// title.
		SirenData.sql("DELETE FROM QMTitle", "DELETE FROM QMTitleTrack",
			"INSERT INTO QMTitle (titleID, titleNM, artistID, artistNM, releaseDT, jacketURL) VALUES (31, 'Space Oddity', 3, 'David Bowie', '1969-07-11', '/j/31.jpg')",
			"INSERT INTO QMTitleTrack (titleID, trackID, sequence) VALUES (31, 13, 1)");
		String dir = SirenData.dir("smd2");
		Programs.run(IndexSMD2.class, SirenData.conf("IndexSMD2", dir), "all", "batch");

		// only the track on a title is indexed, with the title's jacket
		String tracks = dir + "/indices/indicesF/ftrackindex";
		assertEquals("Space Oddity", SirenData.docs(tracks, "tracknm"));
		assertEquals("/j/31.jpg", SirenData.docs(tracks, "jacketurl"));
		assertEquals("1969-07-11", SirenData.docs(dir + "/indices/indicesF/ftitleindex", "releasedt"));
	}
}
