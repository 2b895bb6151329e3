/*
 * Turns one track row of a result set into a Lucene document, keyed by the ten-digit padded
 * trackID. It also stores the padded title and artist IDs, jacket URL, sequence and three music
 * IDs. Track and artist names get exact, lowercased and tokenized x-suffixed fields. Contents
 * joins the track and then the artist, each followed by its whitespace-free version when
 * TextHandler.IsCJKString accepts it and removing whitespace changes it. NULL or missing columns
 * fall back to empty strings or 0.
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

public class FTrackDocumentBuilder extends DocumentBuilder {
	@Override
	public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
		int trackID;
		int titleID;
		int artistID;
		int sequence;
		int qMusicID;
		int sMusicID;
		int yMusicID;
		String trackNM;
		String artistNM;
		String jacketURL;

		String nospTrack = "";
		String nospArtist = "";
		String nospTitle = "";

		Document doc = new Document();
		// Only trackID, titleID and artistID are padded, e.g. 42 gives "0000000042". Sequence and
		// the music IDs use plain Integer.toString, so 7 stays "7".
		DecimalFormat formatter = new DecimalFormat("0000000000");

		// Each numeric column follows the same rule: getInt gives 0 for NULL, and the catch gives
		// 0 for a missing or unreadable column.
		try {
			trackID = rs.getInt("trackID");
		} catch (Exception ignore) {
			trackID = 0;
		}

		try {
			titleID = rs.getInt("titleID");
		} catch (Exception ignore) {
			titleID = 0;
		}

		try {
			artistID = rs.getInt("artistID");
		} catch (Exception ignore) {
			artistID = 0;
		}

		trackNM = rs.getString("trackNM");

		if (trackNM == null)
			trackNM = "";

		artistNM = rs.getString("artistNM");

		if (artistNM == null)
			artistNM = "";

		jacketURL = rs.getString("jacketURL");

		if (jacketURL == null)
			jacketURL = "";

		try {
			sequence = rs.getInt("sequence");
		} catch (Exception ignore) {
			sequence = 0;
		}

		try {
			qMusicID = rs.getInt("qMusicID");
		} catch (Exception ignore) {
			qMusicID = 0;
		}

		try {
			sMusicID = rs.getInt("sMusicID");
		} catch (Exception ignore) {
			sMusicID = 0;
		}

		try {
			yMusicID = rs.getInt("yMusicID");
		} catch (Exception ignore) {
			yMusicID = 0;
		}

		String sTrackID = formatter.format(trackID);
		String sTitleID = formatter.format(titleID);
		String sArtistID = formatter.format(artistID);
		String sSequence = Integer.toString(sequence);
		String sQboxMusicID = Integer.toString(qMusicID);
		String sSpaceMusicID = Integer.toString(sMusicID);
		String sTubeMusicID = Integer.toString(yMusicID);

		if (TextHandler.IsCJKString(trackNM) == false)
			nospTrack = "";
		else
			nospTrack = TextHandler.removeWhitespace(trackNM);

		// A track name without whitespace yields an identical spaceless form, which is discarded
		// to avoid a duplicate in contents.
		if (trackNM.equals(nospTrack))
			nospTrack = "";

		String contents = "";

		if (nospTrack.length() == 0)
			contents = trackNM;
		else
			contents = trackNM + " " + nospTrack;

		if (TextHandler.IsCJKString(artistNM) == false)
			nospArtist = "";
		else
			nospArtist = TextHandler.removeWhitespace(artistNM);

		if (artistNM.equals(nospArtist))
			nospArtist = "";

		// For track "AB CD" passing the CJK check and artist "EF", contents becomes "AB CD ABCD
		// EF" before lowercasing.
		if (nospArtist.length() == 0)
			contents = contents + " " + artistNM;
		else
			contents = contents + " " + artistNM + " " + nospArtist;

		doc.add(new Field("dockey", sTrackID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("trackid", sTrackID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("tracknm", trackNM, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("tracknml", trackNM.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		// The space and spaceless track are appended even when nospTrack is empty, leaving a
		// trailing space.
		doc.add(new Field("tracknmx", trackNM.toLowerCase() + " " + nospTrack.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		// Indexed tokenized, while the other ID fields here are untokenized.
		doc.add(new Field("artistid", sArtistID, Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("artistnm", artistNM, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("artistnml", artistNM.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		// The spaceless artist is appended only when it exists and differs from the name.
		if (nospArtist.length() == 0)
			doc.add(new Field("artistnmx", artistNM.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
		else
			doc.add(new Field("artistnmx", artistNM.toLowerCase() + " " + nospArtist.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		doc.add(new Field("titleid", sTitleID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("jacketurl", jacketURL, Field.Store.YES, Field.Index.UN_TOKENIZED));
		// Sequence and the music IDs are stored unpadded and untokenized, so exact lookups must
		// use the same unpadded form.
		doc.add(new Field("sequence", sSequence, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("qmusicid", sQboxMusicID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("smusicid", sSpaceMusicID, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("ymusicid", sTubeMusicID, Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Contents is lowercased as a whole and is the only combined track-and-artist field.
		doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

		System.out.println("Create Document<FTrack> : " + trackNM);

		return (doc);
	}

	private void makeDetailData(PreparedStatement detailStmt, int trackID) {
		if (detailStmt == null)
			return;
	}
}
