/*
 * Builds one Lucene document from a song row. Title, artist and blog vendor are stored as
 * exact-match fields, along with a key that joins all three. Copies with punctuation and
 * whitespace removed are indexed for tokenized search.
 */
package com.weldatra.lucene;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class KTupleSongDocumentBuilder extends DocumentBuilder {
	public KTupleSongDocumentBuilder () {
		super ();
	}

	public Document newDocument(ResultSet rs,
							PreparedStatement additionalStatement) throws SQLException {
		// Make a new , empty document
		Document doc = new Document();

		String title = rs.getString("songtitle");
		String artist = rs.getString("artistname");
		String blogv = rs.getString("blogvendor");
		// Matches commas, slashes, quotes, underscores, hyphens, dots, whitespace and every kind
		// of bracket. Removing them joins words, so a title "Hey Jude" is indexed as "HeyJude".
		String strPattern = "[,!/:`~'_\\?\\-\\.\\s\\(\\)\\{\\}\\[\\]\\<\\>]";
		Pattern p = Pattern.compile(strPattern);
		// The "/" separator is in the pattern, so it is stripped too: title "A b" and artist "C"
		// give contents "AbC".
		String contents = title + "/" + artist;

		// The key has no separators, so the title "AB" with artist "C" and the title "A" with
		// artist "BC" give the same key under the same vendor.
		doc.add(new Field("strkey", title+artist+blogv, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("title", title, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artist", artist, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("blogvendor", blogv, Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		doc.add(new Field("idxtitle", 
				p.matcher(title).replaceAll(""), Field.Store.NO, Field.Index.TOKENIZED));
		doc.add(new Field("idxartist", 
				p.matcher(artist).replaceAll(""), Field.Store.NO, Field.Index.TOKENIZED));
 
		doc.add(new Field("contents", 
				p.matcher(contents).replaceAll(""), Field.Store.YES, Field.Index.TOKENIZED));

		System.out.println ("Create Document<Song>" + " : " + title + "/" + artist);
        
        return doc;
	}
    
}
