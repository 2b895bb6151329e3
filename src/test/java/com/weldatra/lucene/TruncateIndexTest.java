/*
 * Fills the artist index with two documents, runs TruncateIndex on the artist section, and expects
 * both deleted.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

public class TruncateIndexTest {
	@Test
	public void deletesEveryDocumentOfTheSectionsIndex() throws Exception {
		// This folder is where the rewritten Indexd.xml points the artist section.
		Indexes.write("target/truncateindex/artistindex", "0000000001", "0000000002");

		String out = Programs.run(TruncateIndex.class, Indexes.conf("Indexd.xml", "truncateindex"), "artist");

		assertTrue(out, out.contains("2 documents deleted."));
		// Indexes.docs skips deleted documents, so 0 shows both are marked deleted.
		assertEquals(0, Indexes.docs("target/truncateindex/artistindex").size());
	}
}
