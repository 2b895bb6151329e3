package com.weldatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.lucene.index.IndexReader;
import org.junit.Test;

import com.weldatra.Programs;
import com.weldatra.zacr.LoadZacrTest;

/** IndexModifierTest (a harness): builds six documents at C:\temp\index (a folder of that name here), deletes two, adds one. */
public class IndexModifierTestTest {
	@Test
	public void modifiesTheIndex() throws Exception {
		File index = new File("C:\\temp\\index");
		try {
			String out = Programs.run(IndexModifierTest.class);
			assertTrue(out, out.contains("Deleted 1 document"));
			IndexReader reader = IndexReader.open(index.getPath());
			String ids = "";
			// maxDoc still counts deleted slots until a merge, so isDeleted skips them.
			for (int i = 0; i < reader.maxDoc(); i++) if (!reader.isDeleted(i)) ids += reader.document(i).get("id");
			assertEquals("02456", ids); // id 3 deleted by term, document number 1 by number
			reader.close();
		} finally {
			// Removed even on failure, so no documents from this run remain for the next one.
			LoadZacrTest.delete(index);
		}
	}
}
