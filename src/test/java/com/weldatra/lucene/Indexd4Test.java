/*
 * Empties the pools and source tables, then seeds three BGM rows, one recommended video and one
 * play from yesterday. It runs all sections of Indexd4 in batch mode. The checks cover the ids
 * given by the pyramids, the play counts, the music, artist and song indexes in today's folder,
 * the marker file, and the generated JSP.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class Indexd4Test {
	/** The pyramids give ids to the BGM and video songs, the daily reset counts yesterday's plays, the sections index them. */
	@Test
	public void buildsThePyramidsAndTodaysIndexes() throws Exception {
		Indexes.delete(new File("target/indexd4"));
		// TRUNCATE resets the MySQL auto-increment counters, so the ids given below start from 1
		// on every run.
		Programs.sql(Programs.mysql("qbox"), "TRUNCATE t_qartistpool", "TRUNCATE t_qartist", "TRUNCATE t_qmusicpool",
				"TRUNCATE t_qmusic", "TRUNCATE t_qmusicvendor", "TRUNCATE t_qmusicvideo", "DELETE FROM t_bgmlist",
				"DELETE FROM t_recommendmusicvideo", "DELETE FROM t_recommendworldmusic", "DELETE FROM t_playlog",
				"INSERT INTO t_bgmlist (blogid, vendor, songtitle, artistname, songkey, isfirst, createdt, permit) VALUES "
						+ "('b1', 'naver', '내 사랑 노래', '소찬휘', 'k1', 'N', '2007-01-02', 'Y'), "
						+ "('b2', 'cyworld', '내 사랑 노래', '소찬휘', 'k2', 'N', '2007-01-01', 'Y'), "
						+ "('b1', 'naver', 'Hidden', 'Seo Taiji', 'k3', 'N', '2007-01-02', 'N')",
				"INSERT INTO t_recommendmusicvideo (songtitle, artistname, dt) VALUES ('Come Back Home', 'Seo Taiji', '2007-01-05')",
				"INSERT INTO t_playlog (dt, songtitle, artistname) VALUES (now() - interval 1 day, '내 사랑 노래', '소찬휘')");

		Programs.run(Indexd4.class, Indexes.conf("Indexd4.xml", "indexd4"), "all", "batch");

		// The same song from naver and cyworld becomes two vendor rows, and each gets playcnt 1
		// from the single play yesterday.
		assertEquals("소찬휘|cyworld|1\n소찬휘|naver|1\n",
				Programs.rows(Programs.mysql("qbox"), "SELECT artistname, blogVendor, playcnt FROM t_qmusicvendor WHERE permit='Y' ORDER BY blogVendor"));
		assertEquals("Come Back Home|Seo Taiji\n", Programs.rows(Programs.mysql("qbox"), "SELECT songtitle, artistname FROM t_qmusicvideo"));
		// Every BGM row has been indexed and given a musicID, whatever its permit.
		assertEquals("0\n", Programs.rows(Programs.mysql("qbox"), "SELECT count(*) FROM t_bgmlist WHERE idxstate<>'C' OR musicID=0"));
		String dir = "target/indexd4/indexd4" + Indexes.today() + "/";
		List<Document> music = Indexes.docs(dir + "musicindex");
		// The music index holds the BGM song and the video song; Hidden has permit N.
		assertEquals(2, music.size()); // Hidden is not permitted
		assertEquals("0000000001", Indexes.find(music, "title", "내 사랑 노래").get("playcnt"));
		// artistx holds the artist name in lower case.
		assertEquals("seo taiji", Indexes.find(music, "title", "Come Back Home").get("artistx"));
		assertEquals("0000000001", Indexes.find(Indexes.docs(dir + "artistindex"), "artist", "소찬휘").get("playcnt"));
		assertEquals(2, Indexes.docs(dir + "songindex").size());
		assertTrue(new File(dir + "qboxindex.ok").isFile());
		// The JSP is read as EUC-KR. It must point musicIndexLocation at today's music index
		// folder.
		String jsp = new String(Files.readAllBytes(Paths.get("target/indexd4/indexd4.jsp")), "EUC-KR");
		assertTrue(jsp, jsp.contains("String musicIndexLocation=\"" + dir + "musicindex\";"));
	}
}
