/*
 * Converts the current row of a ResultSet into a Lucene Document for one artist entry of a
 * member's library, keyed by the ten-digit padded library id, with member and artist ids stored
 * unpadded, the name, image URL and a lowercased isMap flag. When TextHandler.IsCJKString accepts
 * the name, its removeWhitespace form is appended to the searchable contents; each call prints the
 * artist name.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class QSLibArtistDocumentBuilder extends DocumentBuilder {

	@Override
	public Document newDocument(
			ResultSet rs, 
			PreparedStatement detailStmt) throws SQLException {
		
		String nospArtist = "";
		int memberID, libraryID, artistID;
		
		DecimalFormat formatter = new DecimalFormat("0000000000");
		Document doc = new Document();
		
		try{
			memberID = rs.getInt("memberID");
		}
		catch(Exception e){
			memberID = 0;
		}
		try{
			libraryID = rs.getInt("libraryID");
		}catch(Exception e){
			libraryID = 0;
		}
		try{
			artistID = rs.getInt("artistID");
		}catch(Exception e){
			artistID = 0;
		}
		String artistNM 	= rs.getString("artistNM");
		if (artistNM == null)
			artistNM = "";
		String imageURL 	= rs.getString("imageURL");
		if (imageURL == null)
			imageURL = "";
		String isMap 	= rs.getString("isMap");
		// A null isMap becomes "N", which is stored as "n" after lowercasing.
		if (isMap == null)
			isMap = "N";

		String sLibraryID = formatter.format(libraryID);
		
		// CJK names are also indexed without whitespace
		if (TextHandler.IsCJKString(artistNM) == false)
			nospArtist = "";
		else
			nospArtist = TextHandler.removeWhitespace(artistNM);
		// The variant is dropped when it equals the name, so a name with nothing to remove is not
		// indexed twice.
		if (artistNM.equals(nospArtist))
			nospArtist = "";
		String contents;
		if (nospArtist.length() == 0)
			contents = artistNM;
		else
			contents = artistNM + " " + nospArtist;
		
		doc.add(new Field("dockey", sLibraryID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		// These ids are plain decimal, so artist 42 is stored as "42", not padded like dockey.
		doc.add(new Field("memberid", Integer.toString(memberID), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistid", Integer.toString(artistID), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("imageurl", imageURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("isMap", isMap.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("contents", contents, Field.Store.NO, Field.Index.TOKENIZED));
		
		System.out.println("Create Document<QSLibArtist> : " + artistNM);
		return doc;
	}

	private void makeDetailData(PreparedStatement detailStmt, int trackID) {
		if (detailStmt == null)
			return;
	}
}
