/*
 * Turns one track row, joined with its artist columns, into a Lucene document keyed by the track
 * id zero-padded to ten digits. Ids are stored and indexed untokenized, track and artist names are
 * stored and tokenized, and the trackNMs and artistNMs texts are indexed unstored, each alone and
 * joined in contents.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class LMTrackDocumentBuilder extends DocumentBuilder {
	
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		
		// variables for columns in QMTrack table
		int trackID = 0;
		String trackNM = "";
		String trackNMs = "";
		
		int artistID = 0;
		String artistNM = "";
		String artistNMs = "";
		
		String createDT = "";	
		
		String sTrackID = "";
		String sArtistID = "";
		
		String nospTrack = "";
		String nospArtist = "";
		
		DecimalFormat formatter = new DecimalFormat ("0000000000");

		String contents = "";
		
		Document doc = new Document();

		// get column values of QMTrack
		try {trackID = rs.getInt("trackID");} catch (Exception e){trackID = 0;}
		
		// get column values of QMArtist
		try {artistID = rs.getInt("artistID");} catch (Exception e){artistID = 0;}
		// SQL NULL names become "" so no field gets a null value; an absent column makes getString
		// throw SQLException out of the method, whereas getInt failures give id 0.
		trackNM = rs.getString("trackNM");
        if (trackNM == null) trackNM="";
		artistNM = rs.getString("artistNM");
		if (artistNM == null) artistNM="";
		
        trackNMs = rs.getString("trackNMs");
        if (trackNMs == null) trackNMs="";
        
		artistNMs = rs.getString("artistNMs");
        if (artistNMs == null) artistNMs="";
        
        // zero-padded ids
		sTrackID = formatter.format(trackID);
		// E.g. artistID 7 becomes "0000000007", keeping the same width as the track id.
		sArtistID = formatter.format(artistID);

		try {createDT = rs.getString("createDT");}
		catch (Exception e){createDT = "2007-04-01 00:00:00";}

		// searchable contents
		contents = trackNMs + " " + artistNMs;

		// set field values of document
        doc.add(new Field("dockey", sTrackID, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	
    	// dockey and trackid carry the same padded value; each builder here writes its key under
    	// the same dockey name.
    	doc.add(new Field("trackid", sTrackID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        
        doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("tracknm", trackNM, Field.Store.YES, Field.Index.TOKENIZED));
        doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
        
        doc.add(new Field("tracknm_t", trackNMs, Field.Store.NO, Field.Index.TOKENIZED));
        doc.add(new Field("artistnm_t", artistNMs, Field.Store.NO, Field.Index.TOKENIZED));
        // contents is trackNMs and artistNMs joined by one space, e.g. "x" and "y" give "x y", so
        // a query on contents matches words from either.
        doc.add(new Field("contents", contents, Field.Store.NO, Field.Index.TOKENIZED));


		System.out.println("Create Document<QMTrack> : " + trackNM + "/" + trackID);

		return doc;

	}
	
}
