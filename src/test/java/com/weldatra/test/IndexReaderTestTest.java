/*
 * Builds a Lucene index under d:/qbox/indices/channelindex holding three documents, two with key
 * ch1 and one with ch2. It runs IndexReaderTest for ch1, expects "Selected : 2", and removes the
 * whole d: tree.
 */
package com.weldatra.test;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.Test;

import com.weldatra.Programs;
import com.weldatra.zacr.LoadZacrTest;

/** IndexReaderTest (a harness): counts the documents of a key in d:/qbox/indices/channelindex (a relative folder here). */
public class IndexReaderTestTest {
	@Test
	public void countsDocumentsOfAKey() throws Exception {
		File root = new File("d:");
		try {
			// The create flag true replaces any index already in that folder.
			IndexWriter writer = new IndexWriter("d:/qbox/indices/channelindex", new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.LIMITED);
			for (String key : new String[] {"ch1", "ch1", "ch2"}) {
				Document doc = new Document();
				// UN_TOKENIZED indexes the key as one exact term, so ch1 counts only its own two
				// documents.
				doc.add(new Field("key", key, Field.Store.YES, Field.Index.UN_TOKENIZED));
				writer.addDocument(doc);
			}
			writer.close();
			String out = Programs.run(IndexReaderTest.class, "ch1");
			assertTrue(out, out.contains("Selected : 2"));
		} finally {
			// Runs in finally so no index is left behind after a failed assertion.
			LoadZacrTest.delete(root);
		}
	}
}
