/*
 * Seeds an on-air, unconverted t_myalbum album, one subscriber and one t_qmusic song. The album's
 * XML lists a song t_qmusic lacks, then one it holds. The test copies the config to the fixed path
 * ConvertAlbum reads, runs it, and joins the resulting boxes and songs into one string with the
 * album's converted flag.
 */
package com.weldatra.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * ConvertAlbum: t_myalbum albums (song list as XML) into t_albumbox/t_albumsong; an on-air album also gets its shared copy.
 * A song that t_qmusic doesn't hold is left out of the album.
 */
public class ConvertAlbumTest {
	@Test
	public void convertsAndSharesAlbums() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_myalbum WHERE memberid='convuser'", "DELETE FROM t_albumbox WHERE memberid='convuser'",
			"DELETE FROM t_albumsong WHERE memberid='convuser'", "DELETE FROM t_albumshare WHERE memberid='convuser'",
			"DELETE FROM t_subscribe WHERE memberid='convuser'", "DELETE FROM t_qmusic WHERE musicID=99001",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname, artistID) VALUES (99001, '변환 노래', 'Conv Band', 9901)",
			"INSERT INTO t_myalbum(albumid, albumname, memberid, xmlcontent, isonair, converted, createdt, updatedt) VALUES ('MYALB_conv', 'Conv Album',"
				+ " 'convuser', '<Album><Song><SongTitle>없는 노래</SongTitle><ArtistName>Conv Band</ArtistName></Song><Song><SongTitle>변환 노래</SongTitle><ArtistName>Conv Band</ArtistName></Song></Album>', 'Y', 'N', now(), now())",
			"INSERT INTO t_subscribe(albumid, subscriberid, memberid, scribedt) VALUES ('MYALB_conv', 'friend', 'convuser', now())");
		// the program reads only this file name in the working folder
		File conf = new File("D:\\RawProject\\QBoxLib\\src\\indexD5.xml");
		// Files.copy without REPLACE_EXISTING throws if the target already exists, so the copy
		// must not outlive the run.
		Files.copy(new File("conf/ConvertAlbum.xml").toPath(), conf.toPath());
		try {
			Programs.run(ConvertAlbum.class);
		} finally {
			// Deleting in finally keeps a failed run from making the next copy fail.
			conf.delete();
		}
		Statement st = Programs.mysql("qbox").createStatement();
		StringBuilder rows = new StringBuilder();
		// Ordering by albumType puts the N box before the S box, matching the expected string.
		ResultSet rs = st.executeQuery("SELECT b.albumType, b.superAlbumID, b.cnt_subs, b.cnt_songs, s.orderNo, s.songtitle, s.musicID,"
			+ " (SELECT group_concat(shareid ORDER BY shareid) FROM t_albumshare h WHERE h.albumid=b.albumid)"
			+ " FROM t_albumbox b JOIN t_albumsong s ON s.albumid=b.albumid WHERE b.memberid='convuser' ORDER BY b.albumType");
		while (rs.next()) {
			// A SQL NULL reaches StringBuilder.append as a null String and is written as "null".
			// Columns are separated by spaces, and each row ends with "|".
			for (int i = 1; i <= 8; i++) rows.append(rs.getString(i)).append(i < 8 ? " " : "|");
		}
		rs = st.executeQuery("SELECT converted FROM t_myalbum WHERE albumid='MYALB_conv'");
		rs.next();
		rows.append(rs.getString(1));
		st.getConnection().close();
		// Expected N box: no super album, 0 subscriptions, 1 song, no shares. Expected S box:
		// MYALB_conv as super album, cnt_subs 2, 1 song, shared to convuser and friend. The kept
		// song has orderNo 1, so dropping the unknown song leaves no gap. The album's flag ends as
		// C.
		assertEquals("N null 0 1 1 변환 노래 99001 null|S MYALB_conv 2 1 1 변환 노래 99001 convuser,friend|C", rows.toString());
	}
}
