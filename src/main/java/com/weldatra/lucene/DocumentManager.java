package com.weldatra.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

/**
 * Document Manager
 */
public class DocumentManager{
	
	/**
	 * Created lazily on the first getInstance call. The synchronized accessor keeps concurrent
	 * first calls from creating two instances.
	 */
	static DocumentManager m_instance = null;
	
	public static synchronized DocumentManager getInstance()
	{
		if(m_instance == null)
			m_instance = new DocumentManager();
		return m_instance;
	}

	public IndexReader createReader(String indexDirectory) 
			throws IOException
	{
		FSDirectory dir = FSDirectory.getDirectory(indexDirectory, false);
		IndexReader reader = IndexReader.open(dir);
		return reader;
	}
	
	/**
	 * Each call opens its own reader and closes it before returning, which writes the deletion to
	 * disk. The result is the number of documents whose dockey matched, for example 0 for an
	 * unknown key.
	 */
	public int deleteDocument(String indexDirectory, String key)
		throws IOException
	{
		IndexReader r = createReader(indexDirectory);
		int freq = r.deleteDocuments(new Term("dockey", key));
		r.close();
		r = null;
		return freq;
	}
	
	/**
	 * Deletes by internal document number and always reports 1.
	 */
	public int deleteDocument(String indexDirectory, int docid)
	throws IOException
	{
		IndexReader r = createReader(indexDirectory);
		r.deleteDocument(docid);
		r.close();
		r = null;
		return 1;
	}
	
}
