/*
 * Turns one row of a title query into a Lucene document and adds the artists that a second, detail
 * query returns for that title. newDocument reads the main row, zero-pads the id and score, and
 * fills in defaults for missing flags and times. It then calls makeDetailData, which runs the
 * detail statement and leaves its results in the three instance fields that newDocument reads
 * right after. Those fields are shared state that each call rewrites, so the two calls must run in
 * that order for the same title, and an instance should build one document at a time. When a title
 * or artist string passes TextHandler.IsCJKString, a copy from removeWhitespace is added to search
 * fields beside the original.
 */
package com.weldatra.zacr;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Field;

public class ZTitleDocumentBuilder extends DocumentBuilder{
    /**
     * Artist data for the current title, filled by makeDetailData. msArtistNM and msArtistID hold
     * comma-joined names and ids. msArtistAll holds the names with their Korean and English forms
     * in parentheses.
     */
    String	msArtistNM	= "";
    String	msArtistAll	= "";
    String	msArtistID	= "";

    /**
     * Builds the document from the row mainRS is currently positioned on. detailStmt must take the
     * title id as its first parameter. UN_TOKENIZED fields are indexed as one exact term and
     * TOKENIZED ones pass through the analyzer; every field is also stored.
     */
    @Override
	public org.apache.lucene.document.Document newDocument( ResultSet mainRS, PreparedStatement detailStmt )
            throws SQLException
    {
        // make a new, empty document
        org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
        // Ten-digit zero padding makes non-negative ids and scores sort as strings in numeric
        // order. For example, score 42 becomes 0000000042 and sorts before 0000000100.
        DecimalFormat formatter = new DecimalFormat("0000000000");

		int titleID			= 0;
        String titleName	= "";
        String nospTitle	= "";
        String subTitle		= "";
        String rls_date		= "";
        String strScore		= "";
		int score			= 0;
        String sTitleID		= "";
        String jacketLarge	= "";
        String jacketSmall	= "";
        String isUse		= "";
        String sourceState	= "";
        String updateDT		= "";
        String nospArtist   = "";
        String contents     = "";

        // A failed read of the id or score falls back to 0 instead of aborting the document. The
        // plain string reads have no such guard and let SQLException propagate.
        try {
            titleID		= mainRS.getInt("titleID");
        } catch(Exception e) { titleID = 0;
        }
        titleName	= mainRS.getString("titleName");
        subTitle	= mainRS.getString("subTitle");
        rls_date	= mainRS.getString("rls_date");
        try {
        score		= mainRS.getInt("score");
        } catch(Exception e) { score = 0;
        }
        strScore	= formatter.format(score);
        sTitleID	= formatter.format(titleID);
        jacketLarge	= mainRS.getString("jacketLarge");
        jacketSmall	= mainRS.getString("jacketSmall");
        isUse		= mainRS.getString("isUse");
        sourceState	= mainRS.getString("sourceState");
        // A null or empty flag is stored as N, so the isuse field always has a value.
        if ( isUse == null || isUse.length() == 0 )     isUse = "N";
        // updateDT falls back to a fixed timestamp both when the read throws and when the column
        // is null.
        try {
        updateDT	= mainRS.getString("updateDT");
        } catch(Exception e) { updateDT = "2006-08-01 00:00:00";
        }
        if (updateDT == null) updateDT = "2006-08-01 00:00:00";

        // Must run before the contents and artist fields below, because it sets the msArtist
        // fields they read.
        makeDetailData(detailStmt, titleID);

        // The stripped copy is kept only for CJK titles and only when it differs from the
        // original, so contents gets no repeated words.
        if(TextHandler.IsCJKString(titleName)){
            nospTitle = TextHandler.removeWhitespace(titleName);
        }else{nospTitle = "";}
        if(titleName.equals(nospTitle)) nospTitle = "";

        if( nospTitle.length() == 0 ) contents = titleName;
        else    contents = titleName + " " + nospTitle;

        // Same step for the full artist string. With no detail rows msArtistAll is empty, and
        // contents just gains a trailing space.
        if(TextHandler.IsCJKString(msArtistAll)){
            nospArtist = TextHandler.removeWhitespace(msArtistAll);
        }else{ nospArtist = ""; }

        if( msArtistAll.equals(nospArtist) ) nospArtist = "";

        if(  nospArtist.length() == 0 ) contents += " " + msArtistAll;
        else    contents += " " + msArtistAll + " " + nospArtist;

        // dockey and titleid carry the same padded id.
        doc.add( new Field( "dockey",  sTitleID,           Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );

        doc.add( new Field( "updatedt",     updateDT,       Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "score",        strScore,       Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "rlsdate",      rls_date,       Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );

        doc.add( new Field( "subtitle",		subTitle,		Field.Store.YES,    Field.Index.TOKENIZED) );
        doc.add( new Field( "jacketlarge",	jacketLarge,	Field.Store.YES,    Field.Index.UN_TOKENIZED ) );
        doc.add( new Field( "jacketsmall",	jacketSmall,	Field.Store.YES,    Field.Index.UN_TOKENIZED ) );

        doc.add( new Field( "isuse",    isUse.toLowerCase(),         Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "sourcestate",sourceState.toLowerCase(), Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "titleid",     sTitleID,                 Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "titlename",   titleName,                Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "titlenamel",  titleName.toLowerCase(),  Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        // A space is always appended even when nospTitle is empty, so "ABC" is indexed as "abc ".
        doc.add( new Field( "titlenamex",  titleName.toLowerCase()+" "+nospTitle.toLowerCase(),   Field.Store.YES,    Field.Index.TOKENIZED) );
        doc.add( new Field( "artistid",	msArtistID,         Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "artistname",   msArtistNM,         Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        doc.add( new Field( "artistnamel",  msArtistNM.toLowerCase(),     Field.Store.YES,    Field.Index.UN_TOKENIZED  ) );
        // Unlike titlenamex, artistnamex appends the stripped copy only when one exists.
        if ( nospArtist.length() == 0 )
            doc.add( new Field( "artistnamex",  msArtistAll.toLowerCase(),         Field.Store.YES,    Field.Index.TOKENIZED) );
        else
            doc.add( new Field( "artistnamex",  msArtistAll.toLowerCase()+" "+nospArtist.toLowerCase(), Field.Store.YES,    Field.Index.TOKENIZED) );
        doc.add( new Field( "artistnamea",  msArtistAll,        Field.Store.YES,    Field.Index.TOKENIZED) );
        doc.add( new Field( "contents",     contents.toLowerCase(), Field.Store.YES,   Field.Index.TOKENIZED) );

System.out.println("Create Document<ZTitle> : " + titleName);
        return doc;
    }// Create one Document

    /**
     * Runs detailStmt for titleID and fills the msArtist fields; with a null statement they stay
     * empty. Only a row that repeats the previous row's artistID is skipped, so non-consecutive
     * duplicates remain. Because oldArtistID starts at 0, a first row with artistID 0 is skipped
     * as well.
     */
    private void makeDetailData(PreparedStatement detailStmt, int titleID)  {
        this.msArtistNM     = "";
        this.msArtistAll    = "";
        this.msArtistID     = "";
        ResultSet detailRS = null;

        if ( detailStmt == null ) return;

        String  artists = "";
        String  artistids = "";
        String  vArtist = "";
        String  vArtistID = "";

        int     artistID;
        String  artistName;
        String  nameEng;
        String  nameKor;
        StringBuffer    sbName = new StringBuffer();
        int 	oldArtistID = 0;

        try {
            detailStmt.setInt(1, titleID);
            detailRS = detailStmt.executeQuery();
            while ( detailRS.next() ) {
                artistID    = detailRS.getInt("artistID");

                if(artistID == oldArtistID) continue;
                oldArtistID = artistID;

                artistName	= detailRS.getString("artistName").trim();
                nameEng		= detailRS.getString("nameEng");
                nameEng		= ( nameEng == null ) ? "" : nameEng.trim();
                nameKor		= detailRS.getString("nameKor");
                nameKor		= ( nameKor == null ) ? "" : nameKor.trim();

                // Artists 127 and 533 are held aside and reach msArtistNM and msArtistID only when
                // no other artist is found; if both occur, the later row wins. They still go into
                // sbName below.
                if ( artistID == 127 || artistID == 533 ) {
                    vArtist     = artistName;
                    vArtistID   = Integer.toString(artistID);
                } else {
                    if ( artists.length() > 0 ) {
                        artists += ",";
                        artistids += ",";
                    }
                    artists += artistName;
                    artistids += Integer.toString(artistID);
                }

                // Alternate names equal to the main name are dropped so they do not repeat inside
                // the parentheses.
                if(artistName.equals(nameEng)) nameEng = "";
                if(artistName.equals(nameKor)) nameKor = "";

                // Rows A (nameKor K, nameEng E) and then B (neither) give "A (K,E),B".
                if(sbName.length()>0) sbName.append(",");
                sbName.append(artistName);

                if(nameEng.length() > 0 || nameKor.length() > 0)                    sbName.append(" (");
                if(nameKor.length() > 0)                                            sbName.append(nameKor);
                if(nameKor.length() > 0 && nameEng.length() > 0)                    sbName.append(",");
                if(nameEng.length() > 0)                                            sbName.append(nameEng);
                if(nameEng.length() > 0 || nameKor.length() > 0)                    sbName.append(")");
            } // while
        } catch ( Exception e ) {
            // Any failure, including a null artistName making trim throw, is rethrown unchecked
            // with the title id. The fields then keep the empty values set at the start.
            throw new RuntimeException( "Failed to read artist details for title " + titleID, e );
        } finally {
            // Errors on close are ignored so they cannot replace the result or the exception
            // above.
            try {
                if ( detailRS != null ) {
                    // Clean up database resources
                    detailRS.close();  detailRS = null;
                }
            } catch ( Exception e ) {
            }
        } // finally

        if ( artists.length() == 0 ) {
            this.msArtistNM     = vArtist;
            this.msArtistID     = vArtistID;
        } else {
            this.msArtistNM     = artists;
            this.msArtistID     = artistids;
        }

        this.msArtistAll    = sbName.toString();
    } // makeDetailData

}
