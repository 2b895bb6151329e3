/*
 * Builds a Lucene Document for one song row. newDocument reads the current ResultSet row,
 * zero-pads the ids and play count, defaults a missing vendor or date, and stores title and artist
 * as exact, lowercase and tokenized fields plus a combined contents field for default searching.
 * makeDetailData runs a per-song detail query and joins the vendor names it returns.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class SongDocumentBuilder extends DocumentBuilder {
	public SongDocumentBuilder() {
	}

	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		int iMusicID = 0, iCount = 0;
		String vendor = "", regiDate = "2000-01-01 00:00:00";
		String contents = "";
		// Ten-digit zero padding makes string order match numeric order for non-negative values:
		// 42 becomes 0000000042.
		DecimalFormat formatter = new DecimalFormat("0000000000");

		// Create document
		Document doc = new Document();
		// Unlike vendor, these two columns get no default and are dereferenced below, so both must
		// be non-null.
		String songTitle = rs.getString("songtitle");
		String artistName = rs.getString("artistname");
		try {
			// getInt gives 0 for SQL NULL, and the catch maps a missing or unreadable column to 0
			// as well.
			iMusicID = rs.getInt("musicid");
		} catch (Exception e) {
			iMusicID = 0;
		}
		String sMusicID = formatter.format(iMusicID);
		try {
			// iCount is reused for artistid and then playcnt, which works because each value is
			// formatted before the next read.
			iCount = rs.getInt("artistid");
		} catch (Exception e) {
			iCount = 0;
		}
		String sArtistID = formatter.format(iCount);
		try {
			iCount = rs.getInt("playcnt");
		} catch (Exception e) {
			iCount = 0;
		}
		String sPlayCnt = formatter.format(iCount);
		vendor = rs.getString("vendor");
		if (vendor == null)
			vendor = "";
		try {
			regiDate = rs.getString("createdt");
			if (regiDate == null)
				regiDate = "2000-01-01 00:00:00";
		} catch (Exception e) {
			regiDate = "2000-01-01 00:00:00";
		}

		String noSpace = "";
		// For CJK titles the whitespace-stripped copy is also appended so the joined spelling is
		// searchable; it is dropped when identical to the title to avoid a repeat.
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
		// For a non-CJK title T and artist A, contents is "T / A", stored lowercased as "t / a".
		if (noSpace.length() == 0)
			contents = contents + artistName;
		else
			contents = contents + artistName + " " + noSpace;

		// Default search key
		doc.add(new Field("dockey", sMusicID, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Use for sorting
		doc.add(new Field("createdt", regiDate, Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("regidate", regiDate, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Use for sorting
		doc.add(new Field("playcnt", sPlayCnt, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the id field
		doc.add(new Field("musicid", sMusicID, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the vendor field
		doc.add(new Field("blogvendor", vendor, Field.Store.YES, Field.Index.TOKENIZED));

		// Add the artistid field
		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Add the artist field
		doc.add(new Field("artist", artistName, Field.Store.YES, Field.Index.UN_TOKENIZED));
		// Three forms per value: exact, lowercase untokenized for case-insensitive whole-value
		// matches, and lowercase tokenized for word search.
		doc.add(new Field("artistl", artistName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistx", artistName.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		// Add the title field
		doc.add(new Field("title", songTitle, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlel", songTitle.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlex", songTitle.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		// Add the contents field for default searching
		doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
		System.out.println("Create Document<Song> : " + songTitle + "/" + artistName);
		return doc;
	}

	/**
	 * Binds musicID to the first parameter and joins every blogvendor value with single spaces;
	 * returns an empty string for a null statement or no rows, and on an error keeps whatever was
	 * gathered before it.
	 */
	private String makeDetailData(PreparedStatement detailStmt, int musicID) {
		if (detailStmt == null)
			return "";

		String vendors = "";
		ResultSet rs = null;
		try {
			detailStmt.setInt(1, musicID);
			rs = detailStmt.executeQuery();
			while (rs.next()) {
				String blogvendor = rs.getString("blogvendor");
				if (vendors.length() == 0)
					vendors = blogvendor;
				else
					vendors = vendors + " " + blogvendor;
			}
		} catch (Exception e) {
		} finally {
			// Only the ResultSet is closed here; the prepared statement stays with the caller.
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
		}
		return vendors;
	}

	/**
	 * Prints value, pattern and result, e.g. pattern 0000000000 with 42 prints "42.0  0000000000
	 * 0000000042".
	 */
	public static void customFormat(String pattern, double value) {
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		String output = myFormatter.format(value);
		System.out.println(value + "  " + pattern + "  " + output);
	}
}
