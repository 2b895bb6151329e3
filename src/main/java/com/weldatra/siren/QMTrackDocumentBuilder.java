/*
 * Converts the current row of a ResultSet into a Lucene Document for one track, keyed by the
 * ten-digit padded track id, with names, lowercased source and instance codes, an instance id, and
 * a play count that also sets the boost of a constant playorder field; detailStmt is not read and
 * each call prints "K".
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class QMTrackDocumentBuilder extends DocumentBuilder {

	@Override
	public Document newDocument(
			ResultSet rs, 
			PreparedStatement detailStmt) throws SQLException {
		
		DecimalFormat formatter = new DecimalFormat("0000000000");
		Document doc = new Document();
		int trackID, artistID;

		
		try{
			trackID = rs.getInt("trackID");
		}catch(Exception e){
			trackID = 0;
		}
		
		try{
			artistID = rs.getInt("artistID");
		}catch(Exception e){
			artistID = 0;
		}
		
		String trackNM 	= rs.getString("trackNM");
		if (trackNM == null)
			trackNM = "";
		
		String artistNM 	= rs.getString("artistNM");
		if (artistNM == null)
			artistNM = "";
		
		String sourceCD 		= rs.getString("sourceCD");
		if (sourceCD == null)
			sourceCD = "";
		
		String trackNMs 	= rs.getString("trackNMs");
		if (trackNMs == null)
			trackNMs = "";
		
		String artistNMs 	= rs.getString("artistNMs");
		if (artistNMs == null)
			artistNMs = "";
		
		int playCNT	= 0;
		try{
		playCNT			= rs.getInt("playCNT");
		}catch(Exception e){
			playCNT = 0;
		}

		// Only negative counts are reset here; unlike the artist builder, the artist id does not
		// affect the count.
		if (playCNT < 0 )
			playCNT= 0;
		
		sourceCD 		= rs.getString("sourceCD");
		if (sourceCD == null)
			sourceCD = "";
		
		// A missing, unreadable or negative instanceID is indexed as "0".
		int	instanceID		= 0;
		try{
		 instanceID 		= rs.getInt("instanceID");
		}catch(Exception e){
			instanceID = 0;
		}
		if (instanceID < 0)
			instanceID = 0;
		String instanceCD 	= rs.getString("instanceCD");
		// Without an instance code the document gets "x", since this default is lowercased when
		// added.
		if (instanceCD == null)
			instanceCD = "X";
		
		String sTrackID = formatter.format(trackID);
		String sArtistID = formatter.format(artistID);
		String contents = trackNMs + " " + artistNMs;		

		// dockey and trackid hold the same padded string, e.g. 0000000123 for track 123.
		doc.add(new Field("dockey", sTrackID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("trackid", sTrackID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("tracknm_t", trackNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm_t", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("sourcecd", sourceCD.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("playcnt",
				Integer.toString(playCNT), Field.Store.YES, Field.Index.UN_TOKENIZED));
		// boosted by play count so that frequently played tracks rank higher
		Field field = new Field("playorder", "y",			Field.Store.NO, Field.Index.UN_TOKENIZED);
		// The boost is count plus one, so 0 gives 1 and 24 gives 25.
		field.setBoost(playCNT + 1);
		doc.add(field);
		// instanceid is plain decimal without padding, unlike trackid and artistid.
		doc.add(new Field("instanceid",		Integer.toString(instanceID), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("instancecd",		instanceCD.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("contents_t", contents, Field.Store.NO, Field.Index.TOKENIZED));
		
		System.out.print("K");
		return doc;
	}

	private void makeDetailData(PreparedStatement detailStmt, int trackID) {
		if (detailStmt == null)
			return;
	}
}
