/*
 * Adds documents from a SourceLoader through the inherited writer, skipping any whose dockey term
 * is already indexed.
 */
package com.weldatra.lucene;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.FSDirectory;

public class UniqueDocumentIndexer extends SimpleDocumentIndexer {
	public UniqueDocumentIndexer() {
	}

	/**
	 * Adds only documents whose dockey is not yet in the index.
	 * 
	 * @param loader SourceLoader
	 * @return int(num_of_docs)
	 * @throws Exception
	 */
	public int makeIndex(SourceLoader loader) throws Exception {
		int count = 0;
		FSDirectory fsDir = null;
		IndexReader reader = null;
		try {

			fsDir = FSDirectory.getDirectory(indexPath, false);
			// With no index yet there is nothing to check against, so every document is added.
			boolean isExists = IndexReader.indexExists(indexPath);
			if (isExists)
				reader = IndexReader.open(fsDir);
			while (loader.hasNext()) {
				Document doc = loader.nextDocument();
				// Every loaded document must carry a dockey field.
				String dockey = doc.getField("dockey").stringValue();
				int freq = 0;

				if (isExists) {
					// The reader was opened before the loop, so this lookup sees only documents
					// present when makeIndex started.
					TermDocs docs = reader.termDocs(new Term("dockey", dockey));
					if (docs.next()) {
						freq = docs == null ? 0 : docs.freq();
					}
				}

				if (freq == 0) {
					writer.addDocument(doc);
					count++;
					// After every 10000 additions it requests garbage collection and, when
					// optimizeType is set, optimizes the index.
					if (count % 10000 == 0) {
						System.gc();
						if (optimizeType)
							writer.optimize();
					}
				} else {
					System.out.println("Document<" + indexName + "> : " + dockey + " is already exist.");
				}
			}
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			// Close errors are ignored; the writer is left open for the caller.
			try {
				if (fsDir != null)
					fsDir.close();
			} catch (Exception closeError) {
			}

			try {
				if (reader != null)
					reader.close();
			} catch (Exception closeError) {
			}
		}
	}
}
