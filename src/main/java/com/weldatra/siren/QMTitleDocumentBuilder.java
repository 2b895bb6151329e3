/*
 * Converts the current row of a ResultSet into a Lucene Document for one title, keyed by the
 * ten-digit padded title id and carrying the padded artist id, names, release date and lowercased
 * source code, with the searchable text taken from the two NMs columns; detailStmt is not read and
 * each call prints "T".
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class QMTitleDocumentBuilder extends DocumentBuilder {

	@Override
	public Document newDocument(
			ResultSet rs, 
			PreparedStatement detailStmt) throws SQLException {
		
		DecimalFormat formatter = new DecimalFormat("0000000000");
		Document doc = new Document();
		int titleID, artistID;

		
		// A missing or unreadable id column yields 0, which pads to 0000000000 below.
		try{
			titleID = rs.getInt("titleID");
		}catch(Exception e){
			titleID = 0;
		}
		
		try{
			artistID = rs.getInt("artistID");
		}catch(Exception e){
			artistID = 0;
		}
		
		String titleNM 	= rs.getString("titleNM");
		if (titleNM == null)
			titleNM = "";
		
		String artistNM 	= rs.getString("artistNM");
		if (artistNM == null)
			artistNM = "";

		String releaseDT 	= rs.getString("releaseDT");
		if (releaseDT == null)
			releaseDT = "";

		String titleNMs 	= rs.getString("titleNMs");
		if (titleNMs == null)
			titleNMs = "";
		
		String artistNMs 	= rs.getString("artistNMs");
		if (artistNMs == null)
			artistNMs = "";
		
		String sourceCD 		= rs.getString("sourceCD");
		if (sourceCD == null)
			sourceCD = "";
		
		String sArtistID = formatter.format(artistID);
		String sTitleID = formatter.format(titleID);
		// The space separates the two columns; when both are empty the indexed text is a single
		// space.
		String contents = titleNMs + " " + artistNMs;		

		doc.add(new Field("dockey", sTitleID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titleid", sTitleID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlenm_t", titleNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm_t", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
		// releaseDT is stored as the raw column string and not tokenized, so a query must match it
		// exactly.
		doc.add(new Field("releasedt", releaseDT, Field.Store.YES, Field.Index.UN_TOKENIZED));
		// The source code is lowercased before indexing, and since the term is not tokenized only
		// a lowercase query term matches it.
		doc.add(new Field("sourcecd", sourceCD.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("contents_t", contents, Field.Store.NO, Field.Index.TOKENIZED));
		
		System.out.print("T");
		return doc;
	}

	private void makeDetailData(PreparedStatement detailStmt, int titleID) {
		if (detailStmt == null)
			return;
	}
}
