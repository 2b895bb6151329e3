/*
 * Runs IndexSMD5 as a child JVM with the idxClass partition cut down to two parts, 01 and 02, and
 * checks that each worker built its own nested index holding the track of that class.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;

import org.junit.Test;

public class IndexSMD5Test {
	@Test
	public void workersIndexOnePartEachIntoNestedFolders() throws Exception {
		SirenData.catalog();
		String dir = SirenData.dir("smd5");
		// The pair is a regex and its text: .* swallows whatever parts the shipped config lists,
		// so only idxClass 1 and 2, that is tracks 11 and 12, are expected in the parts.
		String conf = SirenData.conf("IndexSMD5", dir, "<Partition name=\"idxClass\">.*</Partition>",
				"<Partition name=\"idxClass\"><Part name=\"01\">AND idxClass=1</Part><Part name=\"02\">AND idxClass=2</Part></Partition>");
		// main returns once the workers are started; the JVM ends with the last worker
		String out = Programs.runChild(null, 120, IndexSMD5.class.getName(), conf, "all", "batch");

		assertTrue(out, out.contains("Complete Building Index [qmtrack01] : 0/1"));
		String base = dir + "/indices/indicesQM5/qmtrackindex/qmtrackindex";
		assertEquals("Love Me Do", SirenData.docs(base + "01", "tracknm_t"));
		assertEquals("Low", SirenData.docs(base + "02", "tracknm_t"));
	}
}
