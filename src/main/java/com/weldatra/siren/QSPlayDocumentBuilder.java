/*
 * Builds a Lucene Document from one playlist row of a ResultSet. Numeric columns fall back to 0 on
 * any read error and text columns to empty strings on null. The two timestamp columns fall back to
 * a fixed timestamp string on error or null. The padded playlist ID serves as both the document
 * key and the playlistid field. The playlist name plus the track text form one lowercased, stored
 * search field.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class QSPlayDocumentBuilder extends DocumentBuilder {

	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt)
			throws SQLException {

        int playlistID = 0;
        int memberID = 0;
        int trackCNT = 0;
        String playlistNM = "";
        String memberNM = "";
        String playlistTY = "";
        String jacketURL = "";
        String shareYN = "";
        String tracks = "";
        String createDT = "";
        String updateDT = "";

        //포멧정의 - libraryid like lucene 묶음
        DecimalFormat formatter  = new DecimalFormat("0000000000");

		Document doc = new Document();

		// Any exception while reading these numbers, including a missing column, is swallowed and
		// leaves the value at 0.
		try { playlistID = rs.getInt("playlistID"); } catch (Exception e) {}
        try { memberID = rs.getInt("memberID"); } catch (Exception e) {}
        try { trackCNT = rs.getInt("trackCNT"); } catch (Exception e) {}

        playlistNM = rs.getString("playlistNM"); if (playlistNM==null) { playlistNM=""; }
        memberNM = rs.getString("memberNM"); if (memberNM==null) { memberNM=""; }
        playlistTY = rs.getString("playlistTY"); if (playlistTY==null) { playlistTY=""; }
        jacketURL = rs.getString("jacketURL"); if (jacketURL==null) { jacketURL=""; }
        shareYN = rs.getString("shareYN"); if (shareYN==null) { shareYN=""; }
        tracks = rs.getString("tracks"); if (tracks==null) { tracks=""; }

        // Unlike the other strings, the date reads are wrapped in try, so a failing read and a
        // null both give the same fallback. Neither createdt nor updatedt is ever null.
        try { createDT = rs.getString("createDT"); } catch (Exception e) { createDT = "2007-05-01 00:00:00"; }
        if (createDT==null) { createDT = "2007-05-01 00:00:00"; }
        try { updateDT = rs.getString("updateDT"); } catch (Exception e) { updateDT = "2007-05-01 00:00:00"; }
        if (updateDT==null) { updateDT = "2007-05-01 00:00:00"; }


        // docKey
        String sPlaylistID = formatter.format(playlistID);

		// contents index
		String contents = playlistNM + " " + tracks;

    	// dockey and playlistid carry the same ten-digit padded value, so ID 7 becomes 0000000007
    	// in both.
    	doc.add( new Field("dockey", sPlaylistID, Field.Store.YES, Field.Index.UN_TOKENIZED));

    	doc.add( new Field("playlistid", sPlaylistID, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add( new Field("playlistnm", playlistNM, Field.Store.YES, Field.Index.TOKENIZED));
    	doc.add( new Field("memberid", Integer.toString(memberID), Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add( new Field("membernm", memberNM, Field.Store.YES, Field.Index.TOKENIZED));
    	doc.add( new Field("createdt", createDT, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add( new Field("updatedt", updateDT, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add( new Field("trackcnt", Integer.toString(trackCNT), Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add( new Field("playlistty", playlistTY, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add( new Field("jacketurl", jacketURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add( new Field("shareyn", shareYN, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	// contents_t is lowercased before indexing and, unlike the library builder's contents
    	// field, it is stored.
    	doc.add( new Field("contents_t", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

        // Prints one P per built document as a progress mark.
        System.out.print("P");

		return doc;
	}



	private String makeDetailData(PreparedStatement detailStmt, String albumid)
	{
		return "";
	}

}
