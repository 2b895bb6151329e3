/*
 * Opens an existing index directory with a reader and deletes documents from it by term, by
 * document number or by walking every term. openIndex must succeed before any other call, because
 * the delete methods use reader directly. closeIndex releases the reader and the directory, and
 * finalize calls it again. Delete errors are printed, and the method returns 0.
 */
package com.weldatra.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.FSDirectory;

public class IndexManager {
    FSDirectory dir = null;
    IndexReader reader = null;

    public void openIndex(String indexFileName) throws IOException {
	try {
	    // The false argument opens the directory without creating it, so a missing index path
	    // fails here with an IOException.
	    dir = FSDirectory.getDirectory(indexFileName, false);
	    reader = IndexReader.open(dir);
	} catch (IOException ie) {
        System.out.println( this.getClass().getName() + ".deleteDocument(a, aa)" + ie );
	    throw ie;
	}
    };

    public void closeIndex() {
	if (reader != null) {
	    try {
		reader.close();
	    } catch (IOException e) { }
    }
	if (dir != null) {
	    try {
		dir.close();
	    } catch (Exception e) { }
    }
    }

    public int deleteDocument(String keyname, String keyvalue) {
	try {
	    // Returns how many documents the reader reports as deleted for this exact field and value.
	    int freq = reader.deleteDocuments(new Term(keyname, keyvalue));
	    return freq;
	} catch (IOException ie) {
	    System.out.println(this.getClass().getName() + ".deleteDocument(a, aa)" + ie);
	    return 0;
	}
    };

    public int deleteDocument(int docid) {
	try {
	    reader.deleteDocument(docid);
	    return 1;
	} catch (IOException ie) {
	    System.out.println(this.getClass().getName() + ".deleteDocument(a)" + ie);
	    return 0;
	}
    }

    public int deleteAllDocuments() {
	try {
	    TermEnum t_enum = reader.terms();
	    int freq = 0;
	    // Visits every term in the index and deletes the documents holding each one, adding up the
	    // counts the reader returns.
	    while (t_enum.next()) {
		freq += reader.deleteDocuments(t_enum.term());
	    }
	    return freq;
	} catch (IOException ie) {
	    System.out.println(this.getClass().getName() + ".deleteAllDocumens()" + ie);
	    return 0;
	}
    }

    public void undeleteAll() {
	try {
	    reader.undeleteAll();
	} catch (IOException ie) {
	    System.out.println(this.getClass().getName() + ".undeleteAll()" + ie);
	}
    }

    /**
     * closeIndex runs again when the object is finalized; it checks both fields for null and
     * ignores any close errors.
     */
    protected void finalize() throws Throwable {
	closeIndex();
	super.finalize();
    }

}
