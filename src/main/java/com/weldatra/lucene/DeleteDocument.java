/*
 * Command-line tool that deletes documents by internal Lucene document number. The first argument
 * is the index directory and each following argument is a number to delete through one
 * IndexReader. The reader is closed in finally, so deletions made before an error are still
 * written out.
 */
package com.weldatra.lucene;

import com.weldatra.db.ResourceManager;

import java.util.Date;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

public class DeleteDocument {

	/**
	 * Prefixes each message with the current Date's toString followed by "]".
	 */
	public static void logOut(String str){
		System.out.println((new Date()).toString() + "]" + str);
	}

    public static void main(String[] args) {

    	int    nDocId;
    	String strDocId;

		ResourceManager resMgmt = null;
		
		/*
		 * declare a few variables
		 */	
		FSDirectory				directory = null;
		IndexReader				reader = null;

		try {
		
	    String usage = "java " + TruncateIndex.class + " indexfile docid";

	    String      strSectionName = "";
	    String      strMilliSec = "0";

        // With fewer than two arguments there is nothing to delete, so the tool prints usage and
        // exits with status 1.
        if (args.length < 2) {
            System.err.println("Usage: " + usage);
            System.exit(1);
        }

        String strIndexFile = args[0];
        
		// false opens the existing directory rather than creating a new one.
		directory = FSDirectory.getDirectory(strIndexFile, false);
		reader = IndexReader.open(directory);

	    for (int i = 1; i < args.length; ++i) {
	    	
	    	strDocId = args[i];
	    	// A non-numeric argument throws NumberFormatException. Control then jumps to the
	    	// catch, and the remaining arguments are skipped.
	    	nDocId = Integer.parseInt(strDocId);
	        
	    	System.out.print(strDocId + " ");
	    	
	        reader.deleteDocument(nDocId);
	    }
	    System.out.println();
	    }
	    catch(Exception e) {
	      logOut("Stop Indexing daemon : caught a " + e.getClass() +
	             "\n with message: " + e.getMessage());
	      e.printStackTrace();
	    }
	    finally {
	      logOut("Stop Indexing daemon.");
          try {if(reader != null) reader.close();} catch(Exception e) {}
          reader = null;
	    }


    }
}
