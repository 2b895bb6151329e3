/*
 * Builds a search-index document for one artist row at the current ResultSet position, overriding
 * DocumentBuilder.newDocument. The artist id becomes a ten-digit zero-padded key stored
 * untokenized in both dockey and artistid. The name is tokenized for searching, while the picture
 * URL and isEML flag are stored as exact values.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class MSArtistDocumentBuilder extends DocumentBuilder {

	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {

		int artistID = 0;
		// Ten-digit zero padding, e.g. id 4321 becomes 0000004321, so keys sort as strings in
		// numeric order.
		DecimalFormat formatter = new DecimalFormat("0000000000");
		Document doc = new Document();
		try {
			artistID = rs.getInt("artist_id");
		} catch (Exception e) {
			artistID = 0;
		}
		String artistNM = rs.getString("artist_nm");
		if (artistNM == null) artistNM = "";
		String imageURL = rs.getString("picture_url");
		if (imageURL == null) imageURL = "";
		String isEML = rs.getString("isEML");
		// A null or blank isEML defaults to N; it is lowercased before indexing, so the stored
		// value is then "n".
		if(isEML == null || isEML.trim().equals("")) isEML = "N";

		String sArtistID = formatter.format(artistID);
		doc.add(new Field("dockey", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("imageurl", imageURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("iseml", isEML.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		System.out.println("Create Document<MSArtist> : " + artistNM + "/" + artistID);
		return doc;
	}

}
