/*
 * Turns one library-track row of a ResultSet into a Lucene Document for indexing. newDocument
 * reads ID and name columns from the current row. It sets IDs it cannot read to 0 and null strings
 * to empty text, then builds a zero-padded document key and a combined search text. Each value
 * becomes its own stored field, while the combined text is indexed but not stored. The caller
 * positions the ResultSet before each call, and newDocument does not read the detail statement
 * parameter.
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

public class QSLibraryDocumentBuilder extends DocumentBuilder {

	public QSLibraryDocumentBuilder() {
	}

	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt)
			throws SQLException {

        int memberID = 0;
        int libraryID = 0;
        int artistID = 0;
        int titleID = 0;
        int trackID = 0;
        int genreID = 0;

        String titleNM = "";
        String trackNM ="";
        String artistNM = "";
        String genreNM = "";
        String playURL = "";
        String sourceCD = "";
        String isMap = "";
        String trackNM_ex = "";
        String artistNM_ex = "";


        //포멧정의 - libraryid like lucene 묶음
        DecimalFormat formatter  = new DecimalFormat("0000000000");

		Document doc = new Document();

		// Each ID read is wrapped so that any exception, such as a missing column, leaves that ID
		// at 0 instead of failing the row. The string reads below are not wrapped, so their
		// SQLException reaches the caller.
		try { memberID = rs.getInt("memberID");  } catch (Exception e) {}
        try { libraryID = rs.getInt("libraryID");  } catch (Exception e) {}
        try { artistID = rs.getInt("artistID");  } catch (Exception e) {}
        try { titleID = rs.getInt("titleID");  } catch (Exception e) {}
        try { trackID = rs.getInt("trackID"); } catch (Exception e) {}
        try { genreID = rs.getInt("genreID");  } catch (Exception e) {}

        titleNM = rs.getString("titleNM"); if (titleNM==null) { titleNM=""; }
        trackNM = rs.getString("trackNM"); if (trackNM==null) { trackNM=""; }
        artistNM = rs.getString("artistNM"); if (artistNM==null) { artistNM=""; }
        genreNM = rs.getString("genreNM"); if (genreNM==null) { genreNM=""; }
        playURL = rs.getString("playURL"); if (playURL==null) { playURL=""; }
        sourceCD = rs.getString("sourceCD"); if (sourceCD==null) { sourceCD=""; }
        // A null isMap defaults to N, which is stored lowercased as n in the ismap field.
        isMap = rs.getString("isMap"); if (isMap==null) { isMap="N"; }


        // docKey
        String sLibraryID = formatter.format(libraryID);

		// contents index
		String contents = "";
		// A second form of the name is added only for CJK names: the result of
		// TextHandler.removeWhitespace, dropped again when it equals the original. A non-CJK track
		// gives contents equal to trackNM alone. A CJK track whose returned form differs gives
		// trackNM, a space, then that form.
		if(	(!TextHandler.IsCJKString(trackNM)))
			trackNM_ex = "";
		else
			trackNM_ex = TextHandler.removeWhitespace(trackNM);
		if (trackNM.equals(trackNM_ex)) trackNM_ex="";
		if (trackNM_ex.length() == 0)
			contents = trackNM;
		else
			contents = trackNM + " "+ trackNM_ex;

		// The artist name is appended the same way and always after one space, so an empty track
		// name still leaves a leading space in contents.
		if(	(!TextHandler.IsCJKString(artistNM)))
			artistNM_ex = "";
		else
			artistNM_ex = TextHandler.removeWhitespace(artistNM);
		if (artistNM.equals(artistNM_ex)) artistNM_ex="";
		if (artistNM_ex.length() == 0)
			contents += " " + artistNM;
		else
			contents += " " + artistNM + " "+ artistNM_ex;

    	// dockey is libraryID padded to ten digits, so 42 becomes 0000000042. It is left
    	// untokenized so it matches only as one exact term.
    	doc.add( new Field("dockey", sLibraryID, Field.Store.YES, Field.Index.UN_TOKENIZED));

        doc.add( new Field("memberid", Integer.toString(memberID), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add( new Field("trackid", Integer.toString(trackID), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add( new Field("tracknm", trackNM, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add( new Field("artistid", Integer.toString(artistID), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add( new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));
        doc.add( new Field("titleid", Integer.toString(titleID), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add( new Field("titlenm", titleNM, Field.Store.YES, Field.Index.TOKENIZED));
        doc.add( new Field("genreid", Integer.toString(genreID), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add( new Field("genrenm", genreNM, Field.Store.YES, Field.Index.TOKENIZED));
        doc.add( new Field("playurl", playURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add( new Field("sourcecd", sourceCD, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add( new Field("ismap", isMap.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
        // contents uses Store.NO, so it can be searched but a retrieved Document will not return
        // it.
        doc.add( new Field("contents", contents, Field.Store.NO, Field.Index.TOKENIZED));

        // Logs the track name of each built document to standard output.
        System.out.println("Create Document<QSLibrary> : " + trackNM);

		return doc;
	}

	private void makeDetailData(PreparedStatement detailStmt, int trackID)
	{
		if (detailStmt == null)
			return;
	}

}
