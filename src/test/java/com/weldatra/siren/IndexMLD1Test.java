/*
 * Runs IndexMLD1 twice on the same folder and config. The first run indexes three member library
 * rows, one of them for an album that QMTitle does not hold. Before the second run that row is
 * deleted, and the test expects the second run to drop the album's title and artist from the
 * tables and indexes while the library index keeps all three keys.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

public class IndexMLD1Test {
	@Test
	public void makesLibraryTitlesAndArtistsAndDropsTheGoneOnes() throws Exception {
		SirenData.sql("DELETE FROM QSLibrary", "DELETE FROM QSLibTitle", "DELETE FROM QSLibArtist", "DELETE FROM QMTitle",
			"INSERT INTO QMTitle (titleID, titleNM, jacketURL, mapCNT) VALUES (31, 'Space Oddity', '/j/31.jpg', 2)",
			"INSERT INTO QSLibrary (libraryID, memberID, titleID, titleNM, artistID, artistNM, trackID, trackNM) VALUES"
				+ " (1, 7, 31, 'Space Oddity', 3, 'David Bowie', 13, 'Space Oddity'), (2, 7, 31, 'Space Oddity', 3, 'David Bowie', 15, 'Memory'),"
				+ " (50, 7, 99, 'Gone Album', 9, 'Gone Artist', 90, 'Gone Track')");
		String dir = SirenData.dir("mld1");
		String conf = SirenData.conf("IndexMLD1", dir);
		Programs.run(IndexMLD1.class, conf, "all", "batch");
		String base = dir + "/indices/indicesML/";
		// Keys are the libraryID padded to ten digits, one a title: rows 1 and 2 share title 31
		// and give only the key of row 1.
		assertEquals("0000000001,0000000050", SirenData.docs(base + "qslibtitleindex", "dockey"));

		// the library row of the gone album is deleted: the confirmer finds no row, its title and artist go
		SirenData.sql("DELETE FROM QSLibrary WHERE libraryID=50");
		Programs.run(IndexMLD1.class, conf, "all", "batch");

		// The title found in QMTitle is marked isMap Y and its artist N. Library row 50 stays in
		// qslibraryindex, as the second run is expected to remove only the title and artist built
		// from it.
		assertEquals("7|31|Space Oddity|1|Y\n", SirenData.rows("SELECT memberID, titleID, titleNM, libraryID, isMap FROM QSLibTitle"));
		assertEquals("7|3|David Bowie|1|N\n", SirenData.rows("SELECT memberID, artistID, artistNM, libraryID, isMap FROM QSLibArtist"));
		assertEquals("0000000001", SirenData.docs(base + "qslibtitleindex", "dockey"));
		assertEquals("/j/31.jpg", SirenData.docs(base + "qslibtitleindex", "jacketurl"));
		assertEquals("0000000001", SirenData.docs(base + "qslibartistindex", "dockey"));
		assertEquals("0000000001,0000000002,0000000050", SirenData.docs(base + "qslibraryindex", "dockey"));
	}
}
