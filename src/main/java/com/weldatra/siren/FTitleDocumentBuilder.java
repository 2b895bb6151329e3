/*
 * Turns one title row of a result set into a Lucene document, keyed by the ten-digit padded
 * titleID. Title and artist each get a stored exact form, a lowercased form and a tokenized
 * x-suffixed form. Contents joins the title and then the artist, each followed by its
 * whitespace-free version when TextHandler.IsCJKString accepts it and removing whitespace changes
 * it. Missing text columns become empty strings and missing IDs become 0.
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

public class FTitleDocumentBuilder extends DocumentBuilder {
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		Document doc = new Document();
		int titleID;
		int artistID;
		// Ten-digit padding, e.g. 42 gives "0000000042", keeps dockey and ID fields fixed-width.
		DecimalFormat formatter = new DecimalFormat("0000000000");

		// getInt returns 0 for NULL, and the catch gives 0 when the column is missing or
		// unreadable.
		try {
			titleID = rs.getInt("titleID");
		} catch (Exception ignore) {
			titleID = 0;
		}

		try {
			artistID = rs.getInt("artistID");
		} catch (Exception ignore) {
			artistID = 0;
		}

		String titleNM = rs.getString("titleNM");

		if (titleNM == null)
			titleNM = "";

		String artistNM = rs.getString("artistNM");

		if (artistNM == null)
			artistNM = "";

		String releaseDT = rs.getString("releaseDT");

		if (releaseDT == null)
			releaseDT = "";

		String jacketURL = rs.getString("jacketURL");

		if (jacketURL == null)
			jacketURL = "";

		String sArtistID = formatter.format(artistID);
		String sTitleID = formatter.format(titleID);
		String nospTitle;

		if (TextHandler.IsCJKString(titleNM) == false)
			nospTitle = "";
		else
			nospTitle = TextHandler.removeWhitespace(titleNM);

		// Discards the spaceless title when it equals the original, so contents does not repeat
		// it.
		if (titleNM.equals(nospTitle))
			nospTitle = "";

		String contents = "";

		if (nospTitle.length() == 0)
			contents = titleNM;
		else
			contents = titleNM + " " + nospTitle;

		String nospArtist;

		if (TextHandler.IsCJKString(artistNM) == false)
			nospArtist = "";
		else
			nospArtist = TextHandler.removeWhitespace(artistNM);

		if (artistNM.equals(nospArtist))
			nospArtist = "";

		// For title "AB CD" (passing the CJK check) and artist "EF", contents becomes "AB CD ABCD
		// EF", then is lowercased.
		if (nospArtist.length() == 0)
			contents = contents + " " + artistNM;
		else
			contents = contents + " " + artistNM + " " + nospArtist;

		doc.add(new Field("dockey", sTitleID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("releasedt", releaseDT, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("jacketurl", jacketURL, Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("titleid", sTitleID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlenm", titleNM, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlenml", titleNM.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		// Always appends a space and the spaceless title, so with none it ends in a trailing
		// space. artistnmx below branches instead.
		doc.add(new Field("titlenmx", titleNM.toLowerCase() + " " + nospTitle.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnml", artistNM.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		// The artist's spaceless form is appended only when it differs from the name.
		if (nospArtist.length() == 0)
			doc.add(new Field("artistnmx", artistNM.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
		else
			doc.add(new Field("artistnmx", artistNM.toLowerCase() + " " + nospArtist.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		System.out.println("Create Document<FTitle> : " + titleNM);

		return (doc);
	}

	private void makeDetailData(PreparedStatement detailStmt, int titleID) {
		if (detailStmt == null)
			return;
	}
}
