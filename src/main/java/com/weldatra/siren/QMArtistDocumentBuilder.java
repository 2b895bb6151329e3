/*
 * Converts the current row of a ResultSet into a Lucene Document for one artist, with the padded
 * artist id as both key and id, null text columns replaced by empty strings, and the play count
 * stored and used as the boost of a constant playorder field; detailStmt is not read and each call
 * prints "A" as progress.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class QMArtistDocumentBuilder extends DocumentBuilder {

	@Override
	public Document newDocument(
			ResultSet rs, 
			PreparedStatement detailStmt) throws SQLException {
		
		int artistID = 0;
		int playCNT  = 0;
		DecimalFormat formatter = new DecimalFormat("0000000000");
		Document doc = new Document();
		
		// A missing or unreadable artistID falls back to 0 instead of failing the row, whereas the
		// getString calls below let SQLException reach the caller.
		try{
			artistID = rs.getInt("artistID");
		}catch(Exception e){
			artistID = 0;
		}
		
		String artistNM 	= rs.getString("artistNM");
		if (artistNM == null)
			artistNM = "";
		String artistNMs 	= rs.getString("artistNMs");
		if (artistNMs == null)
			artistNMs = "";
		String sourceCD 	= rs.getString("sourceCD");
		if (sourceCD == null)
			sourceCD = "";
		
		try{
			playCNT = rs.getInt("playCNT");
		}catch(Exception e){
			playCNT = 0;
		}
		
		// Negative counts, and every artist id below 3, get a count of 0 and therefore the minimum
		// boost.
		if (playCNT <0 || artistID < 3)
			playCNT = 0;
		
		// The pattern pads to ten digits, so 42 becomes 0000000042.
		String sArtistID = formatter.format(artistID);
		String contents = artistNMs;		

		doc.add(new Field("dockey", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnm_t", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("sourcecd", sourceCD.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("playcnt",
				Integer.toString(playCNT), Field.Store.YES, Field.Index.UN_TOKENIZED));
		// boosted by play count so that frequently played artists rank higher
		Field field = new Field("playorder", "y",			Field.Store.NO, Field.Index.UN_TOKENIZED);
		// Adding one keeps the boost at least 1 when the count is 0; a count of 9 gives a boost of
		// 10.
		field.setBoost(playCNT + 1);
		doc.add(field);
		doc.add(new Field("contents_t", contents, Field.Store.NO, Field.Index.TOKENIZED));
		
		System.out.print("A");
		
		return doc;
	}

	private void makeDetailData(PreparedStatement detailStmt, int artistID) {
		if (detailStmt == null)
			return;
	}
}
