/*
 * Builds a Lucene Document from the current ResultSet row holding title, artist, description,
 * link, author, memberid, image, id and click count columns. Optional text columns default to
 * empty, the id and click count are zero-padded to eight digits, and title, artist and description
 * are joined into a lowercased contents field for default searching.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class WorldDocumentBuilder extends DocumentBuilder {
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		String regiDate = "2000-01-01 00:00:00";
		String contents = "";
		int iCount = 0;
		// Eight-digit padding: 42 becomes 00000042, keeping string order equal to numeric order
		// for non-negative values.
		DecimalFormat formatter = new DecimalFormat("00000000");

		// Create document
		Document doc = new Document();
		// songtitle and artistname get no default and are dereferenced below, so they must be
		// non-null.
		String songTitle = rs.getString("songtitle");
		String artistName = rs.getString("artistname");
		String description = rs.getString("description");
		// Null optional columns become empty strings, so every field added below has a value.
		if (description == null)
			description = "";
		String link = rs.getString("link");
		if (link == null)
			link = "";
		String author = rs.getString("author");
		if (author == null)
			author = "";
		String memberid = rs.getString("memberid");
		if (memberid == null)
			memberid = "";
		String image = rs.getString("image");
		if (image == null)
			image = "";
		try {
			// getInt yields 0 for SQL NULL and the catch maps a missing id column to 0, giving
			// 00000000.
			iCount = rs.getInt("id");
		} catch (Exception e) {
			iCount = 0;
		}
		String strID = formatter.format(iCount);
		// iCount is reused once strID has been formatted.
		try {
			iCount = rs.getInt("clickcnt");
		} catch (Exception e) {
			iCount = 0;
		}
		String sClickCount = formatter.format(iCount);
		try {
			// A null or unreadable regidate falls back to the default timestamp, so every document
			// has a date to sort on.
			regiDate = rs.getString("regidate");
			if (regiDate == null)
				regiDate = "2000-01-01 00:00:00";
		} catch (Exception e) {
			regiDate = "2000-01-01 00:00:00";
		}

		String noSpace = "";
		// Each CJK part also contributes its whitespace-stripped form when that differs, so joined
		// spellings match; non-CJK parts appear once.
		if (!TextHandler.IsCJKString(songTitle)) {
			noSpace = "";
		} else {
			noSpace = TextHandler.removeWhitespace(songTitle);
		}
		if (songTitle.equals(noSpace))
			noSpace = "";
		if (noSpace.length() == 0)
			contents = songTitle + " / ";
		else
			contents = songTitle + " " + noSpace + " / ";

		if (!TextHandler.IsCJKString(artistName)) {
			noSpace = "";
		} else {
			noSpace = TextHandler.removeWhitespace(artistName);
		}
		if (artistName.equals(noSpace))
			noSpace = "";
		// Parts are separated by " / " with none after the description: title T, artist A,
		// description D give "T / A / D", stored as "t / a / d". An empty description leaves a
		// trailing "T / A / ".
		if (noSpace.length() == 0)
			contents = contents + artistName + " / ";
		else
			contents = contents + artistName + " " + noSpace + " / ";

		if (!TextHandler.IsCJKString(description)) {
			noSpace = "";
		} else {
			noSpace = TextHandler.removeWhitespace(description);
		}
		if (description.equals(noSpace))
			noSpace = "";
		if (noSpace.length() == 0)
			contents = contents + description;
		else
			contents = contents + description + " " + noSpace;

		// Default search key
		doc.add(new Field("dockey", strID, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Use for sorting
		doc.add(new Field("createdt", regiDate, Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("regidate", regiDate, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Use for sorting
		doc.add(new Field("clickcnt", sClickCount, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the post link
		doc.add(new Field("link", link, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the author field
		doc.add(new Field("author", author, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the memberid field
		doc.add(new Field("memberid", memberid, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the image field
		doc.add(new Field("image", image, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the title field
		doc.add(new Field("title", songTitle, Field.Store.YES, Field.Index.UN_TOKENIZED));
		// Lowercase untokenized copies allow case-insensitive whole-value matches and tokenized
		// copies allow word search; link, author, memberid and image above are untokenized only,
		// so they match as whole values.
		doc.add(new Field("titlel", songTitle.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlex", songTitle.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		// Add the artist field
		doc.add(new Field("artist", artistName, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistl", artistName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistx", artistName.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		// Add the description field
		doc.add(new Field("description", description, Field.Store.YES, Field.Index.UN_TOKENIZED));
		// Description gets exact and lowercase tokenized forms, without the lowercase untokenized
		// copy that title and artist have.
		doc.add(new Field("descriptionx", description.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		// Add the contents field for default searching
		doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		System.out.println("Create Document<World> : " + songTitle + "/" + artistName + "/" + description);
		return doc;
	}
}
