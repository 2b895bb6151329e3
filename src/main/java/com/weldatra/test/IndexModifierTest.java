/*
 * Builds a small Lucene index in a fixed directory, reopens it, removes one document by term and
 * one by internal number, adds another and prints the resulting count. makeIndex only adds six
 * documents to the IndexModifier it is given and flushes them; main opens the modifier with create
 * set to true for the first pass, replacing any index already there, and false for the second, so
 * the documents written earlier are kept.
 */
package com.weldatra.test;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexModifier;
import org.apache.lucene.index.Term;

public class IndexModifierTest {
	
	public static void makeIndex(IndexModifier indexModifier)
	{
	
		try
		{
			Document doc0 = new Document();
			// id and dockey are indexed untokenized, so each value is one exact term that a Term
			// lookup such as id:3 can match; body is split by the analyzer.
			doc0.add(new Field("id", "0", Store.YES, Index.UN_TOKENIZED));
			doc0.add(new Field("dockey", "0", Store.YES, Index.UN_TOKENIZED));
			doc0.add(new Field("body", "zero body", Store.YES, Index.TOKENIZED));
			indexModifier.addDocument(doc0);
			
			Document doc1 = new Document();
			doc1.add(new Field("id", "1", Store.YES, Index.UN_TOKENIZED));
			doc1.add(new Field("dockey", "1", Store.YES, Index.UN_TOKENIZED));
			doc1.add(new Field("body", "first body", Store.YES, Index.TOKENIZED));
			indexModifier.addDocument(doc1);
			
			Document doc2 = new Document();
			doc2.add(new Field("id", "2", Store.YES, Index.UN_TOKENIZED));
			doc2.add(new Field("dockey", "2", Store.YES, Index.UN_TOKENIZED));
			doc2.add(new Field("body", "second body", Store.YES, Index.TOKENIZED));
			indexModifier.addDocument(doc2);
			
			Document doc3 = new Document();
			doc3.add(new Field("id", "3", Store.YES, Index.UN_TOKENIZED));
			doc3.add(new Field("dockey", "3", Store.YES, Index.UN_TOKENIZED));
			doc3.add(new Field("body", "third body", Store.YES, Index.TOKENIZED));
			indexModifier.addDocument(doc3);
			
			Document doc4 = new Document();
			doc4.add(new Field("id", "4", Store.YES, Index.UN_TOKENIZED));
			doc4.add(new Field("dockey", "4", Store.YES, Index.UN_TOKENIZED));
			doc4.add(new Field("body", "forth body", Store.YES, Index.TOKENIZED));
			indexModifier.addDocument(doc4);
			
			Document doc5 = new Document();
			doc5.add(new Field("id", "5", Store.YES, Index.UN_TOKENIZED));
			doc5.add(new Field("dockey", "5", Store.YES, Index.UN_TOKENIZED));
			doc5.add(new Field("body", "fifth body", Store.YES, Index.TOKENIZED));
			indexModifier.addDocument(doc5);
			
			// Flushing writes the buffered documents to the directory; any exception is only
			// printed, so main carries on regardless.
			indexModifier.flush();
			
		}
		
		catch (Exception e)
		{
			System.out.println("makeIndex : "+e.getMessage());
		}
	}
	
	
	public static void main(String[] args) {
		try
		{
	    	Analyzer analyzer = new StandardAnalyzer();
    		IndexModifier indexModifier = new IndexModifier("C:\\temp\\index", analyzer, true);
    		makeIndex(indexModifier);
    		indexModifier.close();
    		
    		indexModifier = new IndexModifier("C:\\temp\\index", analyzer, false);
    		Term deleteTerm = new Term("id", "3");
    		// Matches the single document added with id 3, so this reports one deletion.
    		int deleteCount = indexModifier.deleteDocuments(deleteTerm);
	    	System.out.println("Deleted "+deleteCount+" document");
	    	
	    	// Deletes by internal document number; in this freshly built index documents were
	    	// numbered in the order added, so number 1 is the one with id 1.
	    	indexModifier.deleteDocument(1);
	    	

	    	Document doc6 = new Document();
			doc6.add(new Field("id", "6", Store.YES, Index.UN_TOKENIZED));
			doc6.add(new Field("dockey", "6", Store.YES, Index.UN_TOKENIZED));
			doc6.add(new Field("body", "sixth body", Store.YES, Index.TOKENIZED));
			indexModifier.addDocument(doc6);
			
	    	indexModifier.flush();

	    	System.out.println(indexModifier.docCount()+" docs in index");
	    	
	    	indexModifier.close();
	    	
		} catch (Exception e)
		{
	    	System.out.println(e.getMessage());
		}

	}

}
