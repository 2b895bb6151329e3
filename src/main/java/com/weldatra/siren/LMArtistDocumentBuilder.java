/*
 * Turns one artist row of a result set into a Lucene document keyed by the artist id zero-padded
 * to ten digits. It reads artistID, artistNM and artistNMs, stores the padded id and the display
 * name, and indexes the artistNMs text both as artistnm_t and as the general contents field
 * without storing either.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class LMArtistDocumentBuilder extends DocumentBuilder {
	
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		
		// variables for columns in QMArtist table
		int artistID = 0;
		String artistNM = "";
		String artistNMs = "";
		
		String sArtistID = "";
		// Pads to ten digits, e.g. 42 becomes "0000000042", so string order of the untokenized id
		// fields matches numeric order for non-negative ids.
		DecimalFormat formatter = new DecimalFormat ("0000000000");

		String contents = "";
		
		Document doc = new Document();

		// get column values of QMArtist
		try {artistID = rs.getInt("artistID");} catch (Exception e){artistID = 0;}
		// Only getInt is guarded; getString on an absent column throws SQLException out of the
		// method, while a SQL NULL becomes "".
		artistNM = rs.getString("artistNM");
        if (artistNM == null) artistNM="";
		artistNMs = rs.getString("artistNMs");
        if (artistNMs == null) artistNMs="";

        // set column values of QMArtist
		sArtistID = formatter.format(artistID);
		
		// searchable contents
		contents = artistNMs;

		// set field values of document
        doc.add(new Field("dockey", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
        doc.add(new Field("artistnm_t", artistNMs, Field.Store.NO, Field.Index.TOKENIZED));
        doc.add(new Field("contents", contents, Field.Store.NO, Field.Index.TOKENIZED));


		System.out.println("Create Document<QMArtist> : " + artistNM + "/" + artistID);

		return doc;

	}

}
