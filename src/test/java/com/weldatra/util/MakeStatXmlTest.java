/*
 * Seeds six plays of one song and three open BGM rows of another. It runs MakeStatXml and checks
 * the three player XML files, read as UTF-8.
 */
package com.weldatra.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

/** MakeStatXml: the players' ranking XML of plays and newly registered BGM. */
public class MakeStatXmlTest {
	@Test
	public void writesPlayerRankings() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qmusic WHERE musicID=94001", "DELETE FROM t_playlog WHERE musicID=94001",
			"DELETE FROM t_bgmlist WHERE blogid LIKE 'xmlblog%'",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname) VALUES (94001, '시간의 숲', 'Xml Band')",
			"INSERT INTO t_playlog(dt, musicID) VALUES (now(), 94001), (now(), 94001), (now(), 94001), (now(), 94001), (now(), 94001), (now(), 94001)",
			"INSERT INTO t_bgmlist(blogid, vendor, songkey, songtitle, artistname, isopen, createdt) VALUES ('xmlblog1', 'naver', 'x', 'Xml New', 'Xml Band', 'Y', now()),"
				+ " ('xmlblog2', 'naver', 'x', 'Xml New', 'Xml Band', 'Y', now()), ('xmlblog3', 'naver', 'x', 'Xml New', 'Xml Band', 'Y', now())");
		String out = "target/makestatxml/";
		new java.io.File(out).mkdirs();
		Programs.runChild("... Sleep", 60, "com.weldatra.util.MakeStatXml", out, "conf/MakeStatXml.xml");
		String play = MakeStatTest.read(out + "pl_currentplay10.xml", "UTF-8");
		// The Song element must match exactly, with no whitespace between its children.
		assertTrue(play, play.contains("<QBoxResult resultCode=\"200\">") && play.contains("<Song><SongTitle>시간의 숲</SongTitle><ArtistName>Xml Band</ArtistName></Song>"));
		assertTrue(MakeStatTest.read(out + "pl_newregist25.xml", "UTF-8").contains("<SongTitle>Xml New</SongTitle>"));
		// The same three open BGM rows must place the song in the weekly list as well as in the
		// new registrations.
		assertTrue(MakeStatTest.read(out + "pl_bgmsong_weekly10.xml", "UTF-8").contains("<SongTitle>Xml New</SongTitle>"));
	}
}
