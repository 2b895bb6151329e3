/*
 * Turns the current row of a track query into a Lucene document for track and artist search, so
 * the caller must already have moved rs onto a row. Ids are stored as exact, untokenized terms,
 * each name is indexed twice (a stored copy and an index-only _t copy), and a lowercased combined
 * contents field is added.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class TrackMappingDocumentBuilder extends DocumentBuilder {
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		int artistID = 0;
		DecimalFormat decimalDF = new DecimalFormat("0000000000");
		Document doc = new Document();
    	String artistNM = rs.getString("artistNM");
    	// A null artist name becomes empty, so contents then starts with a space, for example "
    	// bar baz" for track "Bar Baz".
    	if (artistNM == null) artistNM = "";
    	String artistId = rs.getString("artistID");
    	String trackId = rs.getString("trackID");
    	String trackNM = rs.getString("trackNM");
    	String contents = artistNM+" "+trackNM;
    	
    	doc.add(new Field("artistid", artistId, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.TOKENIZED));    	
    	doc.add(new Field("artistnm_t", artistNM, Field.Store.NO, Field.Index.TOKENIZED));
    	
    	doc.add(new Field("trackid", trackId, Field.Store.YES, Field.Index.UN_TOKENIZED));
    	doc.add(new Field("tracknm", trackNM, Field.Store.YES, Field.Index.TOKENIZED));
    	doc.add(new Field("tracknm_t", trackNM, Field.Store.NO, Field.Index.TOKENIZED));
    	
    	// Example: artist "Foo" and track "Bar Baz" give contents "foo bar baz".
    	doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
    	System.out.println("Create Document<FArtist> : " + artistNM + " / " + contents);
    	return doc;
    }    

	
	private void makeDetailData(PreparedStatement detailStmt, int artistID) {
		if( detailStmt==null ) return;
		
	}
	
}
