/*
 * Turns one artist row of a JDBC result set into a Lucene document: the artist id and name are
 * stored as exact, untokenized fields, and the name is also indexed tokenized but unstored under
 * artistnm_t for word-level search.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ArtistMapDocumentBuilder extends DocumentBuilder {
	
	/**
	 * Reads the artistNM and artistid columns of the row rs is already positioned on; detailStmt
	 * is not used by this method.
	 */
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		
		DecimalFormat decimalFormat = new DecimalFormat("0000000000");
		Document doc = new Document();
		
		// Add the artistID as a field
		String artistNM = rs.getString("artistNM");
		// A null name becomes empty so both name fields still receive a value.
		if (artistNM == null) artistNM = "";
		String artistId = rs.getString("artistid");
		doc.add(new Field("artistid", artistId,
				Field.Store.YES, Field.Index.UN_TOKENIZED));        
		
		// Add the artist name as an un-analyzed field
		doc.add(new Field("artistnm", artistNM,
				Field.Store.YES, Field.Index.UN_TOKENIZED));
	
		// Add the artist name as an analyzed field
		doc.add(new Field("artistnm_t", artistNM,
				Field.Store.NO, Field.Index.TOKENIZED));
		
		System.out.println("Create Document<FArtist> : " + artistNM+"/"+artistId);
	
		return doc;
	}
	
	private void makeDetailData(PreparedStatement detailStmt, int artistID) {
		if (detailStmt == null)	return;
	}

}
