/*
 * Turns one artist row into a Lucene Document. IDs and counters are zero-padded to ten digits.
 * Each name is stored three ways: exactly, lowercased, and lowercased and tokenized. A combined
 * contents field gathers the distinct name forms for free-text matching. Missing numeric columns
 * default to 0, and a missing or null update timestamp gets a fixed default.
 */
package com.weldatra.zacr;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ZArtistDocumentBuilder extends DocumentBuilder {
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement pstmt) throws SQLException {
		Document doc = new Document();
		// Ten-digit zero padding makes string order match numeric order for non-negative values,
		// e.g. 42 becomes "0000000042" and sorts before "0000000100".
		DecimalFormat formatter = new DecimalFormat("0000000000");
		
		int artistID;
        // A failure reading a numeric column falls back to 0 instead of aborting the document.
        try { artistID =  rs.getInt("artistID"); } catch(Exception e) { artistID = 0; }
        // Name columns are trimmed without a null check, so a null name throws
        // NullPointerException out of newDocument.
        String sArtistName = rs.getString("nameOrg").trim();
        String kArtistName = rs.getString("nameKor").trim();
        String eArtistName = rs.getString("nameEng").trim();
        int score; 
        try { score = rs.getInt("score"); } catch(Exception e) { score = 0; }
        String sScore = formatter.format(score); 
        String sArtistID = formatter.format(artistID); 
        int cntTrack; 
        try { cntTrack = rs.getInt("cnttrack"); } catch(Exception e) { cntTrack = 0; }
        String sCntTrack = formatter.format(cntTrack); 
        String updateDt; 
        try { updateDt = rs.getString("updateDT"); } catch(Exception e) { updateDt = "2006-08-01 00:00:00"; }
        if (updateDt == null) updateDt = "2006-08-01 00:00:00";
 
        String contentKor;
        // Korean and English names that equal the original name (case-sensitive) are left out of
        // contents, so it is not repeated.
        if( sArtistName.equals(kArtistName) )
        	contentKor = "";
        else
        	contentKor = kArtistName;

        String contentEng;
        if( sArtistName.equals(eArtistName) )
        	contentEng = "";
        else
        	contentEng = eArtistName;
        
        String removeSpace;

        // CJK names are also indexed without their whitespace
        if( !TextHandler.IsCJKString(sArtistName) )
        	removeSpace = "";
        else
        	removeSpace = TextHandler.removeWhitespace(sArtistName);
        // The whitespace-free form is kept only if it differs, e.g. a CJK name "A B" adds "AB",
        // while "AB" adds nothing.
        if( sArtistName.equals(removeSpace) ) removeSpace = "";

        String contents;
		if( removeSpace.length() == 0 ){
			contents = sArtistName;
		}else{
			contents = sArtistName+" "+removeSpace;
		}

        // The Korean name's whitespace-free form is added without the CJK check; e.g. original "X"
        // and Korean "K L" give "X K L KL".
        if( contentKor.length() > 0 ){
			removeSpace = TextHandler.removeWhitespace(contentKor);
			if( contentKor.equals(removeSpace ) ) removeSpace = "";

			if( removeSpace.length() == 0 )
				contents += " "+contentKor;
			else
				contents += " "+contentKor+" "+removeSpace;
        }
        
        // The English name is added as is, with no whitespace-free variant.
        if( contentEng.length() > 0 )
        	contents += " "+contentEng;
        
		//index fields
		doc.add(new Field("dockey", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Both dockey and artistid carry the same padded ID.
		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));				
		doc.add(new Field("updatedt", updateDt, Field.Store.YES, Field.Index.UN_TOKENIZED));		
		doc.add(new Field("score", sScore, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("cnttrack", sCntTrack, Field.Store.YES, Field.Index.UN_TOKENIZED));	
		
		// existsong is Y when the track count is above zero, otherwise N.
		if( cntTrack > 0 ){
			doc.add(new Field("existsong", "Y", Field.Store.YES, Field.Index.UN_TOKENIZED));
		}else{
			doc.add(new Field("existsong", "N", Field.Store.YES, Field.Index.UN_TOKENIZED));
		}

	    // Each name gets an exact untokenized field, a lowercased untokenized one for
	    // case-insensitive exact match, and a lowercased tokenized one for word match.
	    doc.add(new Field("nameorg", sArtistName, Field.Store.YES, Field.Index.UN_TOKENIZED));
	    doc.add(new Field("nameorgl", sArtistName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
	    doc.add(new Field("nameorgx", sArtistName.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
	    
	    doc.add(new Field("namekor", kArtistName, Field.Store.YES, Field.Index.UN_TOKENIZED));
	    doc.add(new Field("namekorl", kArtistName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
	    doc.add(new Field("namekorx", kArtistName.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

	    doc.add(new Field("nameeng", eArtistName, Field.Store.YES, Field.Index.UN_TOKENIZED));
	    doc.add(new Field("nameengl", eArtistName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
	    doc.add(new Field("nameengx", eArtistName.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		// Lowercasing happens after the case-sensitive checks, so "Foo" with English name "foo"
		// gives contents "foo foo".
		doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
		System.out.println("Create Document<ZArtist> : " + sArtistName);
		
		return doc;
	}
}
