/*
 * Runs IndexSMD3 for qmtrack and checks that each track not yet indexed lands in the part named by
 * its two-digit idxClass. A track already marked idxState Y is skipped, and every row ends marked
 * Y.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

public class IndexSMD3Test {
	@Test
	public void indexesNewTracksIntoThePartOfTheirIdxClass() throws Exception {
		SirenData.catalog();
		SirenData.sql("UPDATE QMTrack SET idxState='Y' WHERE trackID=14");
		String dir = SirenData.dir("smd3");
		Programs.run(IndexSMD3.class, SirenData.conf("IndexSMD3", dir), "qmtrack", "batch");

		String base = dir + "/indices/indicesQM/qmtrackindex";
		assertEquals("0000000011", SirenData.docs(base + "01", "trackid"));
		assertEquals("Low", SirenData.docs(base + "02", "tracknm_t"));
		assertEquals("0000000002", SirenData.docs(base + "02", "artistid"));
		assertEquals("", SirenData.docs(base + "04", "trackid")); // indexed before
		// No catalog track has idxClass 0, so part 00 stays empty.
		assertEquals("", SirenData.docs(base + "00", "trackid"));
		assertEquals("11|Y\n12|Y\n13|Y\n14|Y\n", SirenData.rows("SELECT trackID, idxState FROM QMTrack ORDER BY trackID"));
	}
}
