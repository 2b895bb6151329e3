/*
 * Builds one Lucene document from a music row. Music id, artist id and play count are padded to
 * ten digits, and a missing date becomes a fixed default. A contents string joins song and artist,
 * each followed by a whitespace-free copy when it counts as CJK and the copy differs. Song and
 * artist are stored three ways: original case, lower case for exact matching ("l" fields) and
 * tokenized lower case ("x" fields).
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class MusicDocumentBuilder extends DocumentBuilder {
	public MusicDocumentBuilder() {
		super();
	}

	public Document newDocument(ResultSet mbRs,
			                    PreparedStatement additionalStatement) throws SQLException {
        // Make a new , empty document
        DecimalFormat formatter = new DecimalFormat("0000000000");
        
        Document doc = new Document();

        String song = mbRs.getString("songtitle");
        String artist = mbRs.getString("artistname");
        int iCount = 0;
        
        String sMusicID  = "";
        try {
        	iCount = mbRs.getInt("musicid");
        } catch (Exception e0) {
        	iCount = 0;
        }
        // A missing column gives 0, and JDBC returns 0 for SQL NULL, so both become "0000000000".
        sMusicID = formatter.format (iCount);

        String sArtistID = "";
        try {
        	iCount = mbRs.getInt("artistid");
        } catch (Exception e1) {
        	iCount = 0;
        }
        sArtistID = formatter.format (iCount);

        String sPlayCnt = "";
        try {
        	iCount = mbRs.getInt("playcnt");
        } catch (Exception e6) {
        	iCount = 0;
        }
        // Padding keeps string order equal to numeric order, so play count 7 ("0000000007") sorts
        // before 120 ("0000000120").
        sPlayCnt = formatter.format (iCount);
        
        String creationDate = "";
        try {
        	creationDate = mbRs.getString ("createdt");
        	if (creationDate == null)
        		creationDate = "2000-01-01 00:00:00";
        } catch (Exception e2) {
        	// SQL NULL and a read failure both give the same default date.
        	creationDate = "2000-01-01 00:00:00";
        }

        /*************************************************
         * Replace empty chars of my CJK string
		*************************************************/
        String title2 = "";
        String title3 = "";
        if (TextHandler.IsCJKString(song)) {
        	title2 = TextHandler.removeWhitespace(song);
        }
        // An unchanged copy is dropped, so a non-CJK song "Hey Jude" starts contents as "Hey Jude
        // / ". song must be non-null because equals is called on it.
        if (song.equals(title2)) title2 = "";

        if (title2.length() == 0) {
        	title3 = song + " / ";
        } else {
        	title3 = song + " " + title2 + " / ";
        }
        
        if (TextHandler.IsCJKString(artist)) {
        	title2 = TextHandler.removeWhitespace(artist);
        } else {
        	// Resetting here stops the song's copy from carrying over to the artist.
        	title2 = "";
        }
        if (artist.equals(title2)) title2 = "";

        if (title2.length() == 0) {
        	// No trailing separator: contents is "song / artist" or "song songcopy / artist
        	// artistcopy".
        	title3 += artist;
        } else {
        	title3 += artist + " " + title2;
        }

        // dockey is the padded music id, so ModifierDocumentIndexer replaces an earlier document
        // for the same music id.
        doc.add(new Field("dockey", sMusicID, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field("regidate", creationDate, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field("createdt", creationDate, Field.Store.YES, Field.Index.UN_TOKENIZED));
        
        doc.add(new Field("playcnt", sPlayCnt, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field ("musicid", sMusicID, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field ("artistid", sArtistID, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field("artist", artist, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field("artistl", artist.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field("artistx", artist.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

        doc.add(new Field("title", song, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field("titlel", song.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add(new Field("titlex", song.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

        // contents is lower-cased, like the other tokenized fields.
        doc.add(new Field("contents",
                          title3.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

        System.out.println ("Create Document<Music>" + " : " + song + "/" + artist);
        
        return doc;
    }
    
}
