/*
 * Writes an index of documents a, b and c in that order. DeleteDocument then removes numbers 0 and
 * 2, so only b remains.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class DeleteDocumentTest {
	@Test
	public void deletesTheGivenDocumentNumbers() throws Exception {
		String dir = "target/deletedocument/artistindex";
		Indexes.write(dir, "a", "b", "c");

		Programs.run(DeleteDocument.class, dir, "0", "2");

		List<Document> docs = Indexes.docs(dir);
		assertEquals(1, docs.size());
		assertEquals("b", docs.get(0).get("dockey"));
	}
}
