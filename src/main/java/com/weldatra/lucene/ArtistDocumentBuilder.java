/*
 * Turns one artist row into a Lucene document holding the name, a lowercase copy, the zero-padded
 * id and play count, and comma-joined image URLs. newDocument first calls makeDetailData, which
 * clears and then fills the smallURL and largeURL fields from the optional detail statement, and
 * newDocument reads those fields when it adds the jacket fields. The tokenized contents field
 * holds the lowercased name and, for CJK names, a whitespace-free copy.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ArtistDocumentBuilder extends DocumentBuilder
{
	/**
	 * These fields carry state from makeDetailData to newDocument; makeDetailData clears them at
	 * the start of each call, so a document does not pick up the previous artist's URLs.
	 */
	String	smallURL = "";
	String	largeURL = "";
	
	@Override
    public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException
	{
		Document doc = null;
		
		String artistName = null;
		int		artistID = 0;
		int		playCnt = 0;
		String	contents = null;
		String	noSpace = null;
		String	strArtistID = null;
		String	strPlayCount = null;
		
		DecimalFormat	formatter = new DecimalFormat("0000000000");
		
		doc = new Document();
		
		artistName = rs.getString("artistname");
		// A failed read of artistid or playcnt falls back to 0, and an id of 0 then becomes the
		// dockey 0000000000.
		try {
			artistID = rs.getInt("artistid");
		} catch (Exception e) {
			artistID = 0;
		}
		try {
			playCnt = rs.getInt("playcnt");
		} catch (Exception e) {
			playCnt = 0;
		}

		// Must run before the jacket fields are added below, because it sets the URL fields they
		// read; with a null detail statement both stay empty.
		makeDetailData(detailStmt, artistID);
		strArtistID = formatter.format(artistID);
		strPlayCount = formatter.format(playCnt);
		
		// make text contents
		if (TextHandler.IsCJKString(artistName) == false)
			noSpace = "";
		else
			noSpace = TextHandler.removeWhitespace(artistName);
		if (artistName.equals(noSpace) == true)
			noSpace = "";
		
		if (noSpace.length() == 0)
			contents = artistName;
		else
			contents = artistName + " " + noSpace;
		
		// dockey is the zero-padded artist id, e.g. id 57 gives 0000000057.
		doc.add(new Field("dockey", strArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artist", artistName, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistl", artistName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("playcnt", strPlayCount, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistid", strArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("jacketlarge", largeURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("jacketsmall", smallURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
		
		System.out.println("Create Document<Artist> : " + artistName);

		return doc;
	}
	
	/**
	 * Binds the artist id as the query's only parameter and joins each row's large and small URLs
	 * into comma-separated lists in row order, with a null URL treated as empty. For example, rows
	 * (L1, S1) and (null, S2) give largeURL "L1," and smallURL "S1,S2". The finally block assigns
	 * the buffers, so URLs gathered before an exception are still used.
	 */
	private void makeDetailData(PreparedStatement detailStmt, int artistID)
	{
		smallURL = "";
		largeURL = "";
		
		if (detailStmt == null)
			return;
		
		String strLURL = null;
		String strSURL = null;
		ResultSet rs = null;
		StringBuffer bufLarge = new StringBuffer();
		StringBuffer bufSmall = new StringBuffer();
		
		try
		{
			detailStmt.setInt(1, artistID);
			rs = detailStmt.executeQuery();
			while (rs.next())
			{
				strLURL = rs.getString("largeURL");
				if (strLURL == null)
					strLURL = "";
				strSURL = rs.getString("smallURL");
				if (strSURL == null)
					strSURL = "";
				if (bufLarge.length() > 0)
					bufLarge.append(",");
				bufLarge.append(strLURL);
				if (bufSmall.length() > 0)
					bufSmall.append(",");
				bufSmall.append(strSURL);
			}
		} catch (Exception e) {
			// 에러가 나면 그때까지 모은 URL만 사용한다.
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			smallURL = bufSmall.toString();
			largeURL = bufLarge.toString();
		}
	}
}
