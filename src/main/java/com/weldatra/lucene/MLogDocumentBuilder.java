/*
 * Turns one music log row into a Lucene document. Excerpt, image and member id fall back to empty
 * strings, and the three numeric ids are zero-padded to ten digits. A missing date becomes a fixed
 * default. The contents string joins song, artist and post title; each part is followed by a
 * whitespace-free copy when the text counts as CJK and the copy differs. Every value is stored as
 * an exact-match field, in lower case and in original case for names, and tokenized lower-case
 * copies serve free-text search.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Builds a Lucene <code>Document</code> from a music log record.
 */
public class MLogDocumentBuilder extends DocumentBuilder
{

    /**
     * Builds a Lucene <code>Document</code> from a SQL result
     * 
     * @param mbRs
     *            The current music log record
     * @param mDetailStatement
     *            Additional statement (not used)
     */
    public Document newDocument (ResultSet mbRs,
        PreparedStatement mDetailStatement) throws SQLException
    {
    	String sContents = "";
        Document doc = new Document ();

        String strTitle = mbRs.getString ("title");
        String strUrl   = mbRs.getString ("url");
        String song     = mbRs.getString("songtitle");
        String artist   = mbRs.getString("artistname");
        String content  = mbRs.getString("excerpt");
        if (content == null) content = "";
        String vendor   = mbRs.getString("vendor");
        String blogid   = mbRs.getString("blogid");
        String blogname = mbRs.getString("blogname");
        String image    = mbRs.getString("image");
        if (image == null) image = "";
        String mid      = mbRs.getString("memberid");
        if (mid == null) mid = "";
        String tbid     = "";

        // Ten-digit padding makes string order match numeric order for non-negative ids, e.g. 42
        // becomes "0000000042".
        DecimalFormat formatter = new DecimalFormat("0000000000");
        int iCount = 0;
        
        // A missing or unreadable column gives id 0, formatted as "0000000000". JDBC also returns
        // 0 for SQL NULL, so a null id gives the same value.
        try {
        	iCount = mbRs.getInt("tbid");
        } catch (Exception e0) {
        	iCount = 0;
        }
        tbid = formatter.format (iCount);
        
        String musicid  = "";
        try {
        	iCount = mbRs.getInt("musicid");
        } catch (Exception e0) {
        	iCount = 0;
        }
        musicid = formatter.format (iCount);

        String artistid = "";
        try {
        	iCount = mbRs.getInt("artistid");
        } catch (Exception e0) {
        	iCount = 0;
        }
        artistid = formatter.format (iCount);
        
        // Both a SQL NULL and a read failure fall back to the same fixed date string.
        String creationDate = "";
        try {
        	creationDate = mbRs.getString ("regidate");
        	if (creationDate == null)
        		creationDate = "2000-01-01 00:00:00";
        } catch (Exception e0) {
        	creationDate = "2000-01-01 00:00:00";
        }

        // For CJK text, also index a copy with the whitespace removed
        String title2 = "";
        if (TextHandler.IsCJKString(song)) {
        	title2 = TextHandler.removeWhitespace(song);
        }
        // If removing whitespace changed nothing, the copy is dropped so the song is not repeated;
        // a CJK song "A B" starts contents as "A B AB / ". song must be non-null here because
        // equals is called on it.
        if (song.equals(title2)) title2 = "";

        if (title2.length() == 0) {
        	sContents = song + " / ";
        } else {
        	sContents = song + " " + title2 + " / ";
        }
        
        // The else branch is needed because title2 may still hold the song's copy.
        if (TextHandler.IsCJKString(artist)) {
        	title2 = TextHandler.removeWhitespace(artist);
        } else {
        	title2 = "";
        }
        if (artist.equals(title2)) title2 = "";

        if (title2.length() == 0) {
        	sContents += artist + " / ";
        } else {
        	sContents += artist + " " + title2 + " / ";
        }
        
        if (TextHandler.IsCJKString(strTitle)) {
        	title2 = TextHandler.removeWhitespace(strTitle);
        } else {
        	title2 = "";
        }
        // The post title comes last with no trailing separator, giving e.g. "song / artist /
        // title" before lower-casing.
        if (strTitle.equals(title2)) title2 = "";

        if (title2.length() == 0) {
        	sContents += strTitle;
        } else {
        	sContents += strTitle + " " + title2;
        }

        // ModifierDocumentIndexer deletes by this term before adding, so a row with the same tbid
        // replaces the older document when appending.
        doc.add (new Field ("dockey", tbid, Field.Store.YES, Field.Index.UN_TOKENIZED));		// ID Key (full 10-digit string)

        doc.add (new Field ("createdt", creationDate, Field.Store.YES, Field.Index.UN_TOKENIZED));
        
        // The same date value is stored under both createdt and regidate.
        doc.add (new Field ("regidate", creationDate, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("url", strUrl, Field.Store.YES, Field.Index.UN_TOKENIZED));

        // Lower-cased copies allow case-insensitive exact matching; the fields ending in "o" keep
        // the original case for display.
        doc.add (new Field ("songtitle", song.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("songtitleo", song, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("artist", artist.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("artisto", artist, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("musicid", musicid, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("artistid", artistid, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("vendor", vendor, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("blogid", blogid, Field.Store.YES, Field.Index.UN_TOKENIZED));

        // blogname must be non-null, since toLowerCase is called on it.
        doc.add (new Field ("blogname", blogname.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("blognameo", blogname, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("image", image, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add (new Field ("memberid", mid, Field.Store.YES, Field.Index.UN_TOKENIZED));
        
        // Tokenized, lower-cased copies of the text fields for searching
        doc.add (new Field ("titlex", strTitle.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
        
        // Tokenized fields are lower-cased first, so queries match only if they are lower-cased as
        // well.
        doc.add (new Field ("songtitlex", song.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

        doc.add (new Field ("artistx", artist.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

        doc.add (new Field ("excerptx", content.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
        
        // Combined song / artist / title text
        doc.add (new Field ("contents", sContents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
        
        System.out.println ("Create Document<Music Log>" + " : " + strTitle);
        
        return doc;
    }

}
