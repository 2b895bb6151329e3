/*
 * Turns one title row, joined with its artist columns, into a Lucene document keyed by the title
 * id. Both ids are zero-padded to ten digits and indexed untokenized; the names are stored and
 * tokenized, and the titleNMs and artistNMs texts are joined into an unstored contents field for
 * general search.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class LMTitleDocumentBuilder extends DocumentBuilder {
	
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		
		// variables for columns in QMTitle table
		int titleID = 0;
		String titleNM = "";
		String titleNMs = "";
		
		int artistID = 0;
		String artistNM = "";
		String artistNMs = "";
		
		String sTitleID = "";
		String sArtistID = "";
		
		DecimalFormat formatter = new DecimalFormat ("0000000000");

		String contents = "";
		
		Document doc = new Document();

		// get column values of QMTitle
		try {titleID = rs.getInt("titleID");} catch (Exception e){titleID = 0;}
		
		// A failing getInt gives id 0 and so the key "0000000000"; an absent string column instead
		// throws SQLException out of the method, and a SQL NULL becomes "".
		titleNM = rs.getString("titleNM");
        if (titleNM == null) titleNM="";
		
		// get column values of QMArtist
		try {artistID = rs.getInt("artistID");} catch (Exception e){artistID = 0;}
		artistNM = rs.getString("artistNM");
		if (artistNM == null) artistNM="";
		
        artistNMs = rs.getString("artistNMs");
        if (artistNMs == null) artistNMs="";
        
        titleNMs = rs.getString("titleNMs");
        if (titleNMs == null) titleNMs="";
        
        // zero-padded ids
		sArtistID = formatter.format(artistID);
		// E.g. titleID 1234 becomes "0000001234", the value written to both dockey and titleid.
		sTitleID = formatter.format(titleID);

		// searchable contents
		contents = titleNMs + " " + artistNMs;

		// set field values of document
        doc.add(new Field("dockey", sTitleID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        
        doc.add(new Field("titleid", sTitleID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("titlenm", titleNM, Field.Store.YES, Field.Index.TOKENIZED));
        
        doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
        // Here the _t fields are stored as well as tokenized, unlike in the artist and track
        // builders, so their text can be read back from search hits.
        doc.add(new Field("artistnm_t", artistNMs, Field.Store.YES, Field.Index.TOKENIZED));
        
        doc.add(new Field("titlenm_t", titleNMs, Field.Store.YES, Field.Index.TOKENIZED));
        // contents joins titleNMs and artistNMs with one space, e.g. "x" and "y" give "x y", so a
        // query on contents matches words from either.
        doc.add(new Field("contents", contents, Field.Store.NO, Field.Index.TOKENIZED));


		System.out.println("Create Document<QMTitle> : " + titleNM + "/" + titleID);

		return doc;

	}
	
}
