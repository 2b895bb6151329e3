/*
 * Turns one album row from a JDBC result set into a Lucene document for the search index.
 * newDocument reads the row, pads counters to fixed-width digit strings and fills in missing
 * dates. It then builds lowercase search text from the album name, plus song titles and artist
 * names that makeDetailData fetches through an optional detail statement. For text that
 * TextHandler reports as CJK, a copy with the whitespace removed is added beside the original, so
 * spaced and unspaced forms can both match. Lookup fields are stored untokenized; only albumnamex
 * and contents are tokenized.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class AlbumDocumentBuilder extends DocumentBuilder {

    @Override
    public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException {
        Document doc = null;

        String albumName = null;
        String albumID = null;
        String contents = null;
        String xalbumname = null;
        String nospAlbum = null;

        String memberID = null;
        String nickname = null;
        String picture = null;

        int cntValue = 0;
        String strSubsCnt = null;
        String strSongCnt = null;
        String strImportantCnt = null;

        String createDT = null;
        String updateDT = null;
        // Ten-digit zero padding lets counts compare in numeric order as plain strings in the
        // untokenized fields, e.g. 42 becomes 0000000042; every non-negative int fits in ten
        // digits.
        DecimalFormat formatter = new DecimalFormat("0000000000");

        doc = new Document();

        albumID = rs.getString("albumid");
        albumName = rs.getString("albumname");
        memberID = rs.getString("memberid");
        nickname = rs.getString("nickname");
        // A missing nickname or picture becomes an empty string, so the stored fields hold ""
        // rather than null.
        if (nickname == null) {
            nickname = "";
        }
        picture = rs.getString("picture");
        if (picture == null) {
            picture = "";
        }

        // If a count column cannot be read, for example because the query does not return it, the
        // count falls back to 0, and JDBC getInt also yields 0 for SQL NULL. All three counters
        // reuse cntValue in the same way.
        try {
            cntValue = rs.getInt("cnt_subs");
        } catch (Exception e) {
            cntValue = 0;
        }
        strSubsCnt = formatter.format(cntValue);

        try {
            cntValue = rs.getInt("cnt_songs");
        } catch (Exception e) {
            cntValue = 0;
        }
        strSongCnt = formatter.format(cntValue);

        try {
            cntValue = rs.getInt("cnt_importants");
        } catch (Exception e) {
            cntValue = 0;
        }
        strImportantCnt = formatter.format(cntValue);

        // Each date falls back to the same fixed timestamp both when the column read throws and
        // when it returns SQL NULL, so createdt and updatedt are never null.
        try {
            createDT = rs.getString("createdt");
        } catch (Exception e) {
            createDT = "2000-01-01 00:00:00";
        }
        if (createDT == null) {
            createDT = "2000-01-01 00:00:00";
        }
        try {
            updateDT = rs.getString("updatedt");
        } catch (Exception e) {
            updateDT = "2000-01-01 00:00:00";
        }
        if (updateDT == null) {
            updateDT = "2000-01-01 00:00:00";
        }

        // make text content
        if (!TextHandler.IsCJKString(albumName)) {
            nospAlbum = "";
        } else {
            nospAlbum = TextHandler.removeWhitespace(albumName);
        }
        // Drops the unspaced copy when it equals the name, as with a CJK name that has no spaces,
        // so the same text is not indexed twice.
        if (albumName.equals(nospAlbum))
            nospAlbum = "";

        // detail info.
        if (nospAlbum.length() == 0) {
            // The trailing space keeps the name text apart from the detail text appended next.
            contents = albumName + " ";
        } else {
            contents = albumName + " " + nospAlbum + " ";
        }
        // The detail text is empty when no detail statement is given, and BatchIndexer passes
        // null, so batch-built album documents carry only the name text in contents.
        contents += makeDetailData(detailStmt, albumID);

        // albumnamex holds the name and its unspaced copy without the detail text, giving a
        // tokenized field that matches on the album name alone.
        if (nospAlbum.length() > 0) {
            xalbumname = albumName + " " + nospAlbum;
        } else {
            xalbumname = albumName;
        }

        // dockey and albumid carry the same id; the artist builder also fills dockey, with its
        // padded numeric id.
        doc.add(new Field("dockey", albumID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("albumid", albumID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("memberid", memberID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("createdt", createDT, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("updatedt", updateDT, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("subscnt", strSubsCnt, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("songscnt", strSongCnt, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("importantcnt", strImportantCnt, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("picture", picture, Field.Store.YES, Field.Index.UN_TOKENIZED));
        // Lowercased copies of the nickname and album name sit beside the original-case values, so
        // exact lookups on these untokenized fields can ignore case while the original case stays
        // stored.
        doc.add(new Field("nicknamel", nickname.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("nickname", nickname, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("albumnamel", albumName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("albumname", albumName, Field.Store.YES, Field.Index.UN_TOKENIZED));
        // Only albumnamex and contents go through the analyzer, and both are lowercased first.
        doc.add(new Field("albumnamex", xalbumname.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
        doc.add(new Field("contents", contents.toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));

        System.out.println("Create Document<Album> : " + albumName);

        return doc;
    }

    /**
     * Binds the album id as the detail query's only parameter and appends, for each returned row,
     * the song title and the artist name, each followed by its unspaced CJK copy when that copy
     * differs. Any exception ends the loop, and the text collected so far is still returned. The
     * result set is closed here, but the statement is not, so it stays with the caller.
     */
    private String makeDetailData(PreparedStatement detailStmt, String albumid) {
        if (detailStmt == null)
            return "";

        ResultSet rs = null;
        StringBuffer bufContents = new StringBuffer();

        try {
            detailStmt.setString(1, albumid);
            rs = detailStmt.executeQuery();
            while (rs.next()) {
                String songtitle = null;
                String artistname = null;
                String nospTitle = null;
                String nospArtist = null;
                String contents = null;

                songtitle = rs.getString("songtitle");
                artistname = rs.getString("artistname");

                // make text content
                if (!TextHandler.IsCJKString(songtitle)) {
                    nospTitle = "";
                } else {
                    nospTitle = TextHandler.removeWhitespace(songtitle);
                }
                if (songtitle.equals(nospTitle))
                    nospTitle = "";

                if (nospTitle.length() == 0) {
                    contents = songtitle;
                } else {
                    contents = songtitle + " " + nospTitle;
                }

                if (!TextHandler.IsCJKString(artistname)) {
                    nospArtist = "";
                } else {
                    nospArtist = TextHandler.removeWhitespace(artistname);
                }
                if (artistname.equals(nospArtist))
                    nospArtist = "";

                if (nospArtist.length() == 0) {
                    // Each row's chunk ends in a space, e.g. title T and artist A with no CJK
                    // copies give "T A ", which keeps chunks from running together in the buffer.
                    contents += " " + artistname + " ";
                } else {
                    contents += " " + artistname + " " + nospArtist + " ";
                }

                bufContents.append(contents);
            }
        } catch (Exception e) {
            // 에러가 나면 그때까지 모은 내용만 사용한다.
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
        }

        // Returns "" when the query yields no rows.
        return bufContents.toString();
    }
}
