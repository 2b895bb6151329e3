/*
 * Turns one artist row of a result set into a Lucene document. It stores the padded ID as dockey
 * and artistid, the name as given and lowercased, the image URL and the resolution. A tokenized
 * lowercase contents field also carries the name, plus its whitespace-free form when
 * TextHandler.IsCJKString accepts the name and removing whitespace changes it.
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

public class FArtistDocumentBuilder extends DocumentBuilder {
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		int artistID = 0;
		// Pads to ten digits, e.g. 42 gives "0000000042", so non-negative IDs compare as strings
		// in numeric order.
		DecimalFormat formatter = new DecimalFormat("0000000000");

		Document doc = new Document();

		String artistNM = rs.getString("artistNM");
		if (artistNM == null) artistNM = "";
		// getInt gives 0 for SQL NULL. The catch also yields 0 for a missing or unreadable column.
		try {
			artistID = rs.getInt("artistID");
		} catch (Exception ignore) {
			artistID = 0;
		}

		String resolution = rs.getString("resolution");

		if (resolution == null)
			resolution = "";

		String imageURL = rs.getString("imageURL");

		if (imageURL == null)
			imageURL = "";

		String strArtistID = formatter.format(artistID);

		String noSpace;

		if (TextHandler.IsCJKString(artistNM) == false)
			noSpace = "";
		else
			noSpace = TextHandler.removeWhitespace(artistNM);

		// A name without whitespace gives an identical spaceless form, which is dropped so
		// contents does not repeat it. "AB CD" passing the check gives "AB CD ABCD".
		if (artistNM.equals(noSpace))
			noSpace = "";

		String contents;

		if (noSpace.length() == 0)
			contents = artistNM;
		else
			contents = artistNM + " " + noSpace;

		doc.add(new Field("dockey", strArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnml", artistNM.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistid", strArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("imageurl", imageURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("resolution", resolution, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		System.out.println("Create Document<FArtist> : " + artistNM);

		return (doc);
	}

	private void makeDetailData(PreparedStatement detailStmt, int artistID) {
		if (detailStmt == null)
			return;
	}
}
