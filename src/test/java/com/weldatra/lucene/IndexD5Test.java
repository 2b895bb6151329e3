/*
 * Empties the music and artist pools and the other source tables, then seeds one recommended world
 * song, one album with one song, and two plays of musicID 1 from yesterday. It runs all sections
 * of IndexD5 in batch mode. The checks cover the ids of the world pyramid, the play counts, the
 * artist, album and world indexes, the marker file, and the generated JSP.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class IndexD5Test {
	/** The world pyramid gives the recommended song its ids, the reset counts its plays by musicID, the sections index. */
	@Test
	public void buildsTheWorldPyramidAndTodaysIndexes() throws Exception {
		Indexes.delete(new File("target/indexd5"));
		// TRUNCATE resets the MySQL auto-increment counters, so the first song and artist get id
		// 1, which the checks below expect.
		Programs.sql(Programs.mysql("qbox"), "TRUNCATE t_qartistpool", "TRUNCATE t_qartist", "TRUNCATE t_qmusicpool",
				"TRUNCATE t_qmusic", "TRUNCATE t_qmusicvendor", "TRUNCATE t_qmusicworld", "DELETE FROM t_bgmlist",
				"DELETE FROM t_recommendmusicvideo", "DELETE FROM t_recommendworldmusic", "DELETE FROM t_playlog",
				"DELETE FROM t_albumbox", "DELETE FROM t_albumsong", "DELETE FROM s_playcnt",
				"DELETE FROM t_member WHERE memberid='dm1'", "INSERT INTO t_member (memberid, nickname) VALUES ('dm1', '별빛')",
				"INSERT INTO t_recommendworldmusic (id, songtitle, artistname, description, link, author, memberid, clickcnt, dt) "
						+ "VALUES (5, 'Bamboleo', 'Gipsy Kings', '플라멩코 기타', 'http://blog.naver.com/w1/1', 'w1', 'dm1', 3, '2007-03-01')",
				"INSERT INTO t_albumbox (albumid, albumname, memberid, cnt_subs, cnt_songs, createdt, updatedt) VALUES "
						+ "('AB1', '여름 노래', 'dm1', 2, 1, '2007-02-01', '2007-02-02')",
				"INSERT INTO t_albumsong (albumid, orderNo, songtitle, artistname) VALUES ('AB1', 1, '내 사랑 노래', '소찬휘')",
				"INSERT INTO t_playlog (dt, musicID) VALUES (now() - interval 1 day, 1), (now() - interval 1 day, 1)");

		Programs.run(IndexD5.class, Indexes.conf("IndexD5.xml", "indexd5"), "all", "batch");

		// The recommended song was given musicid 1 in t_qmusicworld.
		assertEquals("1|Bamboleo|Gipsy Kings\n", Programs.rows(Programs.mysql("qbox"), "SELECT musicid, songtitle, artistname FROM t_qmusicworld"));
		// Both plays of musicID 1 yesterday are counted, and the row carries artist id 1.
		assertEquals("1|1|2\n", Programs.rows(Programs.mysql("qbox"), "SELECT musicID, artistID, playcnt FROM s_playcnt"));
		// The pool row gets the same count of 2, and isWM Y marks it as world music.
		assertEquals("2|Y\n", Programs.rows(Programs.mysql("qbox"), "SELECT playcnt, isWM FROM t_qmusicpool"));
		String dir = "target/indexd5/indexd5" + Indexes.today() + "/";
		Document artist = Indexes.docs(dir + "artistindex").get(0);
		assertEquals("Gipsy Kings|0000000002", artist.get("artist") + "|" + artist.get("playcnt"));
		Document album = Indexes.docs(dir + "albumindex").get(0);
		// The album name, then each song's title, appear once as stored and once without spaces,
		// followed by the artist. Each item ends with a space.
		assertEquals("여름 노래 여름노래 내 사랑 노래 내사랑노래 소찬휘 ", album.get("contents"));
		assertEquals("별빛", album.get("nickname"));
		Document world = Indexes.docs(dir + "worldindex").get(0);
		// World ids are padded to eight digits, not ten. The contents hold the lower-cased title,
		// artist and description separated by slashes, then the description again without spaces.
		assertEquals("00000005|bamboleo / gipsy kings / 플라멩코 기타 플라멩코기타", world.get("dockey") + "|" + world.get("contents"));
		assertTrue(new File(dir + "qboxindex.ok").isFile());
		// The JSP is read as EUC-KR. It must point albumIndexLocation at today's album index
		// folder.
		String jsp = new String(Files.readAllBytes(Paths.get("target/indexd5/indexd5.jsp")), "EUC-KR");
		assertTrue(jsp, jsp.contains("String albumIndexLocation=\"" + dir + "albumindex\";"));
	}
}
