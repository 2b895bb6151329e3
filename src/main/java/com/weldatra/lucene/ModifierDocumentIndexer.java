/*
 * Writes documents into a Lucene index, creating it with an IndexWriter when the path is missing
 * or empty. Otherwise it opens an IndexModifier, which replaces documents that share a "dockey"
 * value. The path form of openIndex sets exactly one of the two, and the Directory form sets only
 * the modifier. makeIndex sends each document to whichever is open, with periodic garbage
 * collection, optional optimizing and progress output. closeIndex optimizes, then closes both and
 * clears the fields, and finally throws the first IOException it met.
 */
package com.weldatra.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexModifier;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;

public class ModifierDocumentIndexer implements DocumentIndexer {
	IndexModifier	modifier = null;
	IndexWriter 	writer = null;
	String			indexPath;
	String			indexName;
	boolean			optimizeType = true;
	
	public ModifierDocumentIndexer() {
		indexName = "";
		System.out.println("ModifierDocumentIndexer Created");
	}

	public void setOptimizeType(boolean optimizeType) {
		this.optimizeType = optimizeType;
	}
	public void setIndexName(String indexName) { this.indexName = indexName; }
	public void openIndex(String indexPath) throws IOException {
		openIndex (indexPath, null);
	}
	public void openIndex(String indexPath, Analyzer analyzer) throws IOException {
		closeIndex();

		if (analyzer == null) analyzer = new StandardAnalyzer();
		
		this.indexPath = indexPath;

		File aFile = new File (indexPath);
		// The name is taken from the last path element only while it is empty, so a name set
		// earlier, or one left by an earlier openIndex, is kept for progress output.
		if (indexName.length() == 0)
			indexName = aFile.getName();
		
		boolean	bRebuild = false;
		
		if (!aFile.exists())
			bRebuild = true;
		else {
			if (aFile.isDirectory()) {
				if (aFile.list().length == 0)
					bRebuild = true;
			}
		}

		// A missing path or empty directory gets a new index through IndexWriter; an existing
		// index is opened through IndexModifier so that documents can be deleted by key.
		if (bRebuild) {
			writer = new IndexWriter(indexPath, analyzer, bRebuild); // create new index
			writer.setMaxBufferedDocs(1000);
			writer.setMaxMergeDocs(1000);
		} else {
			// modifier is used for only append index
			modifier = new IndexModifier(indexPath, analyzer, bRebuild);
			modifier.setMaxBufferedDocs(1000);
		}
	}
	public void openIndex(Directory directory) throws IOException {
		openIndex (directory, null);
	}
	public void openIndex(Directory directory, Analyzer analyzer) throws IOException {
		closeIndex();
		if (analyzer == null) analyzer = new StandardAnalyzer();
		
		indexPath = "";
		
		if (directory != null) {
			// create is false, so this form never creates or clears an index.
			modifier = new IndexModifier(directory, analyzer, false);
			modifier.setMaxBufferedDocs(1000);
		}
	}
	public void closeIndex() throws IOException {
		// The first IOException is kept and rethrown only after both close attempts, so a failed
		// optimize still lets writer and modifier close. Exceptions that are not IOExceptions are
		// ignored.
		IOException failure = null;
		try {
			optimizeIndex();
		} catch (IOException e) {
			failure = e;
		}

		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				if (failure == null) failure = e;
			} catch (Exception e) {
				;
			}
			writer = null;
		}
		
		if (modifier != null) {
			try {
				modifier.close();
			} catch (IOException e) {
				if (failure == null) failure = e;
			} catch (Exception e) {
				;
			}
			modifier = null;
		}
		if (failure != null)
			throw failure;
	}
	public void optimizeIndex() throws IOException {
		if (writer != null) {
			try {
				writer.optimize();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				;
			}
		}
		
		if (modifier != null) {
			try {
				// Pending additions and deletions are flushed before the optimize.
				modifier.flush();
				modifier.optimize();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				;
			}
		}
	}
	public int makeIndex(SourceLoader sourceLoader) throws Exception {
		int iCount = 0;

		while (sourceLoader.hasNext()) {
			Document doc = sourceLoader.nextDocument();
			// With neither writer nor modifier open, documents are still read and counted but not
			// indexed.
			if (writer != null) {
				writer.addDocument(doc);
			} else {
				if (modifier != null) {
					// When appending, each document must have a dockey field, since getField
					// returns null without it. Deleting before adding means a key seen twice
					// leaves only its last document.
					String key = doc.getField("dockey").stringValue();
					modifier.deleteDocuments(new Term("dockey", key));
					modifier.addDocument(doc);
				}
			}
			iCount++;

			// Maintenance job
			if (iCount % 10000 == 0) {
				// First garbage collection
        		System.gc();
        		// optimizeType starts true here, so unless it is switched off the index is
        		// optimized after every 10000th document.
        		if (optimizeType)
        			optimizeIndex();
			}
			
			// Status
			if (iCount % 100 == 0) {
				// Progress is printed every 100 documents as the index name and the running count.
				System.out.println();
				System.out.println(indexName + " <" + iCount + ">");
			}
		}

		return iCount;
	}

	protected void finalize() throws Throwable {
		super.finalize();
		if (writer != null)
			try {
				writer.optimize();
				writer.close();
			} catch (Exception e) {
				;
			}
		if (modifier != null)
			try {
				modifier.flush();
				modifier.optimize();
				modifier.close();
			} catch (Exception e) {
				;
			}
	}
}
