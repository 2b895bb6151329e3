/*
 * Converts the current row of a ResultSet into a Lucene Document for one title entry of a member's
 * library, keyed by the ten-digit padded library id, with member, artist and title ids unpadded,
 * both names, jacket URL and a lowercased isMap flag. Contents joins the title and the artist
 * name, each followed by its removeWhitespace variant when TextHandler.IsCJKString accepts it and
 * the variant differs; each call prints the title name.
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

public class QSLibTitleDocumentBuilder extends DocumentBuilder {

	@Override
	public Document newDocument(
			ResultSet rs, 
			PreparedStatement detailStmt) throws SQLException {
		
		String nospTitle 	= "";
		String nospArtist 	= "";
		int memberID, libraryID, artistID, titleID;
		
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
		try{
			titleID = rs.getInt("titleID");
		}catch(Exception e){
			titleID = 0;
		}
		String titleNM 	= rs.getString("titleNM");
		if (titleNM == null)
			titleNM = "";

		String artistNM 	= rs.getString("artistNM");
		if (artistNM == null)
			artistNM = "";

		String jacketURL 	= rs.getString("jacketURL");
		if (jacketURL == null)
			jacketURL = "";
		String isMap 	= rs.getString("isMap");
		// A null isMap becomes "N" and is stored as "n".
		if (isMap == null)
			isMap = "N";

		String sLibraryID = formatter.format(libraryID);
		
		// CJK names are also indexed without whitespace
		if (TextHandler.IsCJKString(titleNM) == false)
			nospTitle = "";
		else
			nospTitle = TextHandler.removeWhitespace(titleNM);
		// A variant equal to the title adds nothing new, so it is dropped.
		if (titleNM.equals(nospTitle))
			nospTitle = "";
		String contents;
		if (nospTitle.length() == 0)
			contents = titleNM;
		else
			contents = titleNM + " " + nospTitle;
		
		
		if (TextHandler.IsCJKString(artistNM) == false)
			nospArtist = "";
		else
			nospArtist = TextHandler.removeWhitespace(artistNM);
		if (artistNM.equals(nospArtist))
			nospArtist = "";
		// The artist part is always preceded by a space, so an empty artistNM still leaves a
		// trailing space; a title T with variant V and an artist A without one gives "T V A".
		if (nospArtist.length() == 0)
			contents += " " + artistNM;
		else
			contents += " " + artistNM + " " +nospArtist;

		
		doc.add(new Field("dockey", sLibraryID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("memberid", Integer.toString(memberID), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistid", Integer.toString(artistID), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
		// titleid and artistid are plain decimal, unlike the padded dockey.
		doc.add(new Field("titleid", Integer.toString(titleID), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlenm", titleNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("jacketurl", jacketURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("isMap", isMap.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("contents", contents, Field.Store.NO, Field.Index.TOKENIZED));
		
		System.out.println("Create Document<QSLibTitle> : " + titleNM);
		return doc;
	}

	private void makeDetailData(PreparedStatement detailStmt, int trackID) {
		if (detailStmt == null)
			return;
	}
}
