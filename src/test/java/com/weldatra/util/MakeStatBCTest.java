/*
 * Seeds a member whose picture path holds a space, a B box, an S box with one active and one
 * inactive song, and one play a minute ahead. It runs MakeStatBC, parses the JSON of current
 * listeners and checks the HTML widgets. The JSON is read as EUC-KR and the HTML as UTF-8.
 */
package com.weldatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import com.weldatra.Programs;

/** MakeStatBC: the publish widgets (listeners now playing, as HTML and JSON; recently changed shared albums). */
public class MakeStatBCTest {
	@Test
	public void writesPublishWidgets() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_member WHERE memberid='bcuser'", "DELETE FROM t_memberblog WHERE memberid='bcuser'",
			"DELETE FROM t_albumbox WHERE memberid='bcuser'", "DELETE FROM t_albumsong WHERE albumid='ALB_bcS'",
			"DELETE FROM t_qmusic WHERE musicID=95001", "DELETE FROM t_playlog WHERE memberID='bcuser'",
			"INSERT INTO t_member(memberid, nickname, picture) VALUES ('bcuser', 'BC닉', '/member/bc 1.jpg')",
			"INSERT INTO t_memberblog(memberid) VALUES ('bcuser')",
			"INSERT INTO t_albumbox(albumid, memberid, albumname, albumType, createdt, updatedt, cnt_subs, cnt_songs, picture) VALUES"
				+ " ('ALB_bcB', 'bcuser', 'BGM', 'B', now(), now(), 0, 0, null), ('ALB_bcS', 'bcuser', 'BC<앨범>', 'S', now(), now(), 4, 2, '/album/bc.jpg')",
			"INSERT INTO t_albumsong(albumid, orderNo, songtitle, artistname, isactive) VALUES ('ALB_bcS', 1, 'BC Song', 'BC Band', 'Y'),"
				+ " ('ALB_bcS', 2, 'Hidden Song', 'BC Band', 'N')",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname) VALUES (95001, '지금 이 노래', 'BC Band')",
			"INSERT INTO t_playlog(dt, musicID, memberID, playState) VALUES (now() + interval 1 minute, 95001, 'bcuser', 'Y')");
		String out = "target/makestatbc/";
		new java.io.File(out + "publish").mkdirs();
		Programs.runChild("... Sleep", 60, "com.weldatra.util.MakeStatBC", out, "conf/MakeStatBC.xml");
		JSONObject json = (JSONObject) JSONValue.parse(MakeStatTest.read(out + "publish/listener_current_play.json", "EUC-KR"));
		// picture and caption are parallel arrays, so index 0 in each belongs to the same
		// listener. The space in the path appears as %20 behind the image host.
		assertEquals("http://images.example:9090/member/bc%201.jpg", ((java.util.List<?>) json.get("picture")).get(0));
		// Caption format: nickname, " : ", then the title being played.
		assertEquals("BC닉 : 지금 이 노래", ((java.util.List<?>) json.get("caption")).get(0));
		assertTrue(MakeStatTest.read(out + "publish/listener_current_play_vert.html", "UTF-8").contains("'지금 이 노래'</span>을 듣고있습니다."));
		String album = MakeStatTest.read(out + "publish/album_recent_changed.html", "UTF-8");
		// The album name's angle brackets are escaped in alt, and only the active song is listed
		// before ",...". "음악2곡" matches the two songs seeded for the album.
		assertTrue(album, album.contains("<a href=\"/Q/album/album.jsp?albumid=ALB_bcS\"><img src=\"http://images.example:9090/album/bc.jpg\" width=\"100%\" border=\"0\" alt=\"BC&lt;앨범&gt;\"></a>")
			&& album.contains(">BC Song</span>,...&nbsp;") && album.contains("음악2곡"));
		// The B box's owner appears by nickname in the alt text.
		assertTrue(MakeStatTest.read(out + "publish/bgmalbum_recent_registered.html", "UTF-8").contains("alt=\"BC닉 님\""));
	}
}
