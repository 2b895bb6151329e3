/*
 * Builds one Lucene Document from the current row of an album result set. Null or unreadable
 * columns are replaced with defaults: an empty nickname, a subscriber count of 0, and a fixed
 * timestamp. Identifiers and dates go into untokenized fields. The album name and a combined
 * contents text are tokenized, each with a lowercased copy. The row's albumid is also stored as
 * dockey, which is the key the deleters in this package match on.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ChannelDocumentBuilder extends DocumentBuilder{

	public Document newDocument(ResultSet rs, PreparedStatement detailStmt)
			throws SQLException {
		int playCnt = 0;
		// Pads the count to ten digits so that string order in the untokenized subscnt field
		// follows numeric order for non-negative counts. For example, 42 becomes "0000000042" and
		// sorts before 150, which becomes "0000000150".
		DecimalFormat formatter = new DecimalFormat("0000000000") ;
	    String strSubsCnt = "";
	    Document	doc = null;
	    
	    String albumID = "";
	    String albumName = "";
	    String contents = "";
	    String memberID = "";
	    String nickname = "";
	    String createDT = "";
	    String updateDT = "";
	    String Expr = "";
	    
    	doc = new Document();
    	albumID = rs.getString("albumid");
    	albumName = rs.getString("albumname");
    		
    	memberID = rs.getString("memberid");
    	nickname = rs.getString("nickname");
    	// Only nickname is guarded against null, so albumid, albumname and memberid must be
    	// present in every row. albumname in particular is dereferenced below.
    	if(nickname == null) nickname = "";
	    	
    	// getInt already returns 0 for SQL NULL, and the catch also turns any read failure into 0,
    	// so the count is always formattable.
    	try {
        	playCnt = rs.getInt("cnt_subs");
    	}catch (Exception e) {	
    		playCnt = 0;
    	}
	    	
    	strSubsCnt = formatter.format(playCnt);
	    	
    	// A null or failing read falls back to the fixed default so the stored createdt field
    	// always holds a value. The same applies to updatedt below.
    	try {
        	createDT = rs.getString("createdt");
        	if (createDT == null)
        		createDT = "2000-01-01 00:00:00";
    	}catch (Exception e) {
    		createDT = "2000-01-01 00:00:00";
    	}
	    	
   	 	try {
        	updateDT = rs.getString("updatedt");
        	if (updateDT == null)
        		updateDT = "2000-01-01 00:00:00";
   	 	}catch (Exception e) {	
   	 		updateDT = "2000-01-01 00:00:00";
   	 	}

   	 	Expr = "";

   	 	// When TextHandler.IsCJKString accepts the name, Expr becomes a whitespace-stripped copy
   	 	// so that searches typed without spaces can still match. If stripping changes nothing,
   	 	// Expr is cleared so the name is not indexed twice. For example, "가 나" gives contents "가 나
   	 	// 가나", while "가나" gives just "가나".
   	 	if (!TextHandler.IsCJKString(albumName)) {
   	 		Expr =  "";
   	 	} else	{
   	 		Expr =  TextHandler.removeWhitespace(albumName);
   	 	}

   	 	if(albumName.equals(Expr)) {
   	 		Expr = "";
   	 	} 	 

   	 	if (Expr.length() == 0) {
   	 		contents = albumName;
   	 	} else {
   	 		contents = albumName + " " + Expr;	
   	 	}
   	 	
	    doc.add( new Field("dockey", 	albumID, 	Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    doc.add( new Field("albumid", 	albumID, 	Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    doc.add( new Field("memberid", 	memberID, 	Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    doc.add( new Field("createdt", 	createDT, 	Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    doc.add( new Field("updatedt",  updateDT, 	Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    doc.add( new Field("subscnt",   strSubsCnt, Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    // The fields ending in l hold lowercased copies next to the original-case fields, so both
	    // exact-case and case-insensitive lookups are possible.
	    doc.add( new Field("nicknamel", nickname.toLowerCase(), 	
												        			Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    doc.add( new Field("nickname", nickname,  					Field.Store.YES, Field.Index.UN_TOKENIZED) );
	    
	    doc.add( new Field("albumnamel", albumName.toLowerCase(),  	Field.Store.YES, Field.Index.TOKENIZED) );
	    doc.add( new Field("albumname", albumName,  				Field.Store.YES, Field.Index.TOKENIZED) );
			
	    doc.add( new Field("contents", contents.toLowerCase(), 		Field.Store.YES, Field.Index.TOKENIZED) );

		System.out.println("Create Document<Channel> : " + albumName);
	    
	    return doc;
	}

}
