/*
 * Turns one row of a JDBC result set into a Lucene document describing a post, for use through the
 * DocumentBuilder contract. Numeric ids are zero-padded to a fixed width; the date column falls
 * back to a constant when it cannot be read; track, artist and title are each indexed three ways.
 * A combined "contents" field joins the title and artist name, and for text that TextHandler
 * reports as CJK it also adds the whitespace-stripped form produced by
 * TextHandler.removeWhitespace.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class PostDocumentBuilder extends DocumentBuilder
{
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement stmtDetail_) throws SQLException 
	{
		int intTmp = 0;
		// Pads every id to ten digits, so 42 becomes "0000000042"; with fixed width, string order
		// matches numeric order for non-negative ids.
		DecimalFormat fooFormatter = new DecimalFormat("0000000000"); 

		Document doc = new Document(); 

		try 
		{
			// A missing or unreadable "pid" column is caught here and indexed as 0, giving
			// "0000000000", instead of failing the whole row.
			intTmp = rs.getInt("pid");
		}
		catch(Exception e)
		{
			intTmp = 0;
		}
		String strPid = fooFormatter.format(intTmp);

		try 
		{
			intTmp = rs.getInt("trackID");
		}
		catch(Exception e)
		{
			intTmp = 0;
		}
		String strTrackID = fooFormatter.format(intTmp);

		// Unlike pid, trackID and dt, these reads are not guarded, so an SQLException from any of
		// them reaches the caller; title and artist name must also be non-null because equals and
		// toLowerCase are called on them below.
		String strMemberID = rs.getString("memberID");                                  
		String strURL = rs.getString("url");                                            
		String strTrackName = rs.getString("trackname");
		String strArtistID = rs.getString("artistID");
		String strArtistName = rs.getString("artistname");
		String strTitle = rs.getString("title");                                        
		String strDT = null;
		try 
		{
			strDT = rs.getString("dt");
		} 
		catch (Exception epp) 
		{
			// Fallback value used when the "dt" column cannot be read.
			strDT = "2007-01-01 00:00:00"; 
		}                                 

		// Index Add
		// Title
		String strTmp_ = "";
		// The whitespace-stripped form of the title is kept only when TextHandler reports CJK
		// text; otherwise the variant stays empty.
		if( !TextHandler.IsCJKString(strTitle) )
			strTmp_ = "";
		else
			strTmp_ = TextHandler.removeWhitespace(strTitle);

		// A variant equal to the title would only repeat it, so it is cleared.
		if(strTitle.equals( strTmp_ )	)
			strTmp_ = "";

		String strTmp = "";
		// For title "X" and artist "Y" with no variants, this produces "X / " here and "X / Y"
		// after the artist part.
		if( strTmp_.length() == 0 )
			strTmp = strTitle + " / ";  
		else
			strTmp = strTitle + " " + strTmp_ + " / ";
		// Artist Index Add
		if( !TextHandler.IsCJKString(strArtistName) )
			strTmp_ = "";
		else
			strTmp_ = TextHandler.removeWhitespace(strArtistName);

		// Same rule as for the title: the artist variant is dropped when it matches the artist
		// name unchanged.
		if(strArtistName.equals( strTmp_ ))
			strTmp_ ="";

		if( strTmp_.length() == 0 )
			strTmp += strArtistName; 
		else
			strTmp = strTmp + strArtistName +" " + strTmp_ ;    
		// "dockey" and "postid" both carry the padded pid; untokenized, so only the exact
		// ten-digit string matches.
		doc.add(new Field("dockey", strPid, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("postid", strPid, Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("createdt", strDT, Field.Store.YES,Field.Index.UN_TOKENIZED));

		doc.add(new Field("trackid", strTrackID,Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("memberid", strMemberID, Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("posturl", strURL, Field.Store.YES,Field.Index.TOKENIZED));

		// Each name gets three forms: exact case untokenized, lowercase untokenized for
		// case-insensitive exact match, and lowercase tokenized for word search.
		doc.add(new Field("trackname", strTrackName, Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("tracknamel", strTrackName.toLowerCase(), Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("tracknamex", strTrackName.toLowerCase(), Field.Store.YES,Field.Index.TOKENIZED));

		doc.add(new Field("artistid", strArtistID, Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistname", strArtistName, Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnamel", strArtistName.toLowerCase(), Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnamex", strArtistName.toLowerCase(), Field.Store.YES,Field.Index.TOKENIZED));

		doc.add(new Field("title", strTitle, Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlel", strTitle.toLowerCase(), Field.Store.YES,Field.Index.UN_TOKENIZED));
		doc.add(new Field("titlex", strTitle.toLowerCase(), Field.Store.YES,Field.Index.TOKENIZED));

		// The combined title/artist text is lowercased to match the lowercase terms in the other
		// searchable fields.
		doc.add(new Field("contents", strTmp.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
		System.out.println("Create Document<POST> : "+strTitle+"/"+strArtistName);     
		return doc;
	}

	//	DecimalFormat		
	public static void customFormat(String pattern, double value ) {
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		String output = myFormatter.format(value);
		System.out.println(value + "  " + pattern + "  " + output);
	}
}
