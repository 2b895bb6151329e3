/*
 * Adds documents from a SourceLoader to a Lucene index through a single IndexWriter held between
 * openIndex and closeIndex. Each openIndex first closes any open writer, and closeIndex optimizes
 * before closing, so makeIndex must be called between the two.
 */
package com.weldatra.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class SimpleDocumentIndexer implements DocumentIndexer {
	IndexWriter 	writer;
	String			indexPath;
	String			indexName = "";
	/**
	 * When true, makeIndex also optimizes the index after every 10000 added documents.
	 */
	boolean			optimizeType;
	
	public SimpleDocumentIndexer() {
		writer = null;
		optimizeType = false;
		System.out.println(getClass().getSimpleName() + " Created");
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
		
		File aFile = new File (indexPath);
		
		this.indexPath = indexPath;
		boolean	bRebuild = false;
		
		// A missing path or an empty directory creates a new index. An existing non-empty
		// directory, or an existing plain file, is opened for appending.
		if (!aFile.exists())
			bRebuild = true;
		else {
			if (aFile.isDirectory()) {
				if (aFile.list().length == 0)
					bRebuild = true;
			}
		}

		// To create new index or append index
		writer = new IndexWriter(indexPath, analyzer, bRebuild);
		writer.setMaxBufferedDocs(1000);
		writer.setMaxMergeDocs(1000);
	}
	public void openIndex(Directory directory) throws IOException {
		openIndex (directory, null);
	}
	public void openIndex(Directory directory, Analyzer analyzer) throws IOException {
		closeIndex();
		if (analyzer == null) analyzer = new StandardAnalyzer();
		
		indexPath = "";
		
		if (directory != null) {
			writer = new IndexWriter(directory, analyzer);
			writer.setMaxBufferedDocs(1000);
			writer.setMaxMergeDocs(1000);
		} else {
			// A null directory leaves no writer open.
			writer = null;
		}
	}
	public void closeIndex() throws IOException {
		if (writer != null) {
			writer.optimize();
			writer.close();
			writer = null;
		}
	}
	/**
	 * Counts the documents added. After every 10000th one (for example at 10000 and 20000 out of
	 * 25000) it requests garbage collection and, when optimizeType is set, optimizes the index.
	 */
	public int makeIndex(SourceLoader sourceLoader) throws Exception {
		int iCount = 0;
		
		while (sourceLoader.hasNext()) {
			Document doc = sourceLoader.nextDocument();
			writer.addDocument(doc);
			iCount++;
			
        	// Maintenance job
        	if (iCount % 10000 != 0) continue;
        	
        	// First garbage collection
    		System.gc();
    		if (optimizeType)
    			writer.optimize();
		}
		
		return iCount;
	}

	/**
	 * A writer still open when this object is collected is optimized and closed, and any error is
	 * ignored.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		if (writer != null)
			try {
				writer.optimize();
				writer.close();
			} catch (Exception e) {
				;
			}
	}
}
