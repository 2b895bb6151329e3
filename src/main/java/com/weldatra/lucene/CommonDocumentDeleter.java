/*
 * Removes documents from a Lucene index whose dockey term equals the docKey column of JDBC rows. A
 * single IndexReader is held between calls: openIndex replaces it, and closeIndex or finalize
 * releases it. Callers open the index, delete, then close it. Both delete methods return 0 without
 * touching the result set while no reader is open.
 */
package com.weldatra.lucene;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;

public class CommonDocumentDeleter implements DocumentDeleter{

	/**
	 * Null means no index is open. It stays null after opening a path that does not exist or a
	 * null Directory.
	 */
	IndexReader reader = null;
	String indexPath;
	String indexName;
	
	public CommonDocumentDeleter(){
		super();
		System.out.println("CommonDocumentDeleter Created");
	}
	
	public void setIndexName(String indexName){
		this.indexName = indexName;
	}
	
	/* (non-Javadoc)
	 * @see com.weldatra.lucene.DocumentDeleter#openIndex(java.lang.String)
	 */
	public void openIndex(String indexPath) throws IOException {
		File file;
		
		this.indexPath = indexPath;
	    file = new File(indexPath);
	    
	    if(reader != null) {
	    	closeIndex();
	    }
	    // A missing path leaves reader null instead of failing, so the following deletes quietly
	    // return 0.
	    if(file.exists()) {
	    	reader = IndexReader.open(indexPath);
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.weldatra.lucene.DocumentDeleter#openIndex(org.apache.lucene.store.Directory)
	 */
	public void openIndex(Directory directory) throws IOException {
	    if(reader != null) {
	    	closeIndex();
	    }
	    // Clears the path because this index comes from a Directory, not a filesystem location.
	    indexPath = "";
	    if (directory != null) {
	    	reader = IndexReader.open(directory);
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.weldatra.lucene.DocumentDeleter#closeIndex()
	 */
	public void closeIndex() throws IOException{
	    if(reader != null)
			reader.close();
	    
	    reader = null;
	}

	/* (non-Javadoc)
	 * @see com.weldatra.lucene.DocumentDeleter#deleteIndex(java.sql.ResultSet)
	 */
	public int deleteIndex(ResultSet rs) throws Exception{
		
	    int count = 0;
	    String dockey = "";
	    
		if (reader == null || rs == null) return count;
			
		// Consumes every remaining row. count is the number of rows processed, not the number of
		// documents actually removed; a key that matches nothing still counts.
		while (rs.next()){
			
	    	dockey = rs.getString("docKey");
	     	reader.deleteDocuments(new Term("dockey", dockey ));

	     	++count;
	
        	// Requests a garbage collection every 10,000 rows, for example after rows 10,000 and
        	// 20,000.
        	if (count % 10000 == 0) {
        		System.gc();
        	}
	    }
		return count;
	}

	/* (non-Javadoc)
	 * @see com.weldatra.lucene.DocumentDeleter#deleteIndexAt(java.sql.ResultSet)
	 */
	public int deleteIndexAt(ResultSet rs) throws Exception{
		
	    String dockey = "";
	    
		if (reader == null || rs == null) return 0;
			
		// Uses only the row the cursor is already on, so the caller must have called next. The
		// method returns 1 even when no document carries that key.
		dockey = rs.getString("docKey");
		reader.deleteDocuments(new Term("dockey", dockey ));
	     	
		return 1;

	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(reader != null)
			reader.close();
		reader = null;
	}
	
}
