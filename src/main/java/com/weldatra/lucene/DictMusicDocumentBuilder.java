/*
 * Builds a Lucene Document from a row carrying musicid, songtitle and artistname. musicid serves
 * as both the musicid and dockey fields, and title and artist are tokenized. Unlike the
 * playkey-based builder, it keeps no untokenized title copy.
 */
package com.weldatra.lucene;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class DictMusicDocumentBuilder extends DocumentBuilder {

	/* (non-Javadoc)
	 * @see com.weldatra.lucene.DocumentBuilder#newDocument(java.sql.ResultSet, java.sql.PreparedStatement)
	 */
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		Document doc = new Document();
		
	    String musicid = rs.getString("musicid");
	    
	    String songtitle = rs.getString("songtitle");
	    String artistname = rs.getString("artistname");
	    
	    doc.add( new Field("dockey", 	musicid, 	Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    doc.add( new Field("musicid", 	musicid, 	Field.Store.YES, Field.Index.UN_TOKENIZED) );

	    doc.add( new Field("title", 	songtitle, 	Field.Store.YES, Field.Index.TOKENIZED) );
	    doc.add( new Field("artist", 	artistname, Field.Store.YES, Field.Index.TOKENIZED) );
			
	    // Same slash-joined form as the other dictionary builder, for example "Yesterday/The
	    // Beatles".
	    doc.add( new Field("contents", 	songtitle + "/" + artistname, 
	    											Field.Store.YES, Field.Index.TOKENIZED) );


	    System.out.println("Create Document<DictMusic> : " + songtitle + "/" + artistname);

	    return doc;
	}

}
