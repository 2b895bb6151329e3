/*
 * Seeds search terms, plays, BGM rows, a C chart row naming an album, a maintenance notice and
 * play-site flags. It writes the notice template, places a maintenance page for a naver blog, runs
 * MakeStat, and checks fragments under target/makestat/Q, read as EUC-KR. The read helper serves
 * the other tests in this package too.
 */
package com.weldatra.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.weldatra.Programs;

/** MakeStat: the homepage fragments of its first pass, and the notice of a blog site under maintenance. */
public class MakeStatTest {
	static String read(String path, String charset) throws Exception {
		// Reads the whole file and decodes it in the charset given, since fragments are written as
		// EUC-KR or UTF-8.
		return new String(Files.readAllBytes(new File(path).toPath()), charset);
	}

	@Test
	public void writesFragmentsAndNotice() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_queryterm WHERE term LIKE 'stat%'",
			"DELETE FROM t_qmusic WHERE musicID=92001", "DELETE FROM t_playlog WHERE musicID=92001",
			"DELETE FROM t_bgmlist WHERE blogid='statblog'", "DELETE FROM t_albumbox WHERE albumid='ALB_stat'",
			"DELETE FROM t_ranksong WHERE artistname='ALB_stat'", "DELETE FROM t_notice WHERE noticeID=92001",
			"DELETE FROM t_playsite WHERE memberID='ALL'",
			"INSERT INTO t_queryterm(term, dt, qtype, ip) VALUES ('stat별밤', now(), 'A', '10.0.0.1'), ('stat별밤', now(), 'A', '10.0.0.2'), ('stat별밤', now(), 'A', '10.0.0.4'), ('stat별밤', now(), 'A', '10.0.0.5'),"
				+ " ('statnight', now(), 'A', '10.0.0.3')",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname) VALUES (92001, '별밤의 노래', 'Stat Band')",
			"INSERT INTO t_playlog(dt, musicID) VALUES (now(), 92001), (now(), 92001), (now(), 92001), (now(), 92001), (now(), 92001)",
			"INSERT INTO t_bgmlist(blogid, vendor, songkey, songtitle, artistname, createdt) VALUES ('statblog', 'naver', 's1', 'Stat Song', 'Stat Band', now()),"
				+ " ('statblog', 'naver', 's2', 'Stat Song', 'Stat Band', now()), ('statblog', 'naver', 's3', 'Stat Song', 'Stat Band', now()),"
				+ " ('statblog', 'naver', 's4', 'Stat Song', 'Stat Band', now()), ('statblog', 'naver', 's5', 'Stat Song', 'Stat Band', now())",
			"INSERT INTO t_albumbox(albumid, albumname) VALUES ('ALB_stat', 'Stat Album')",
			"INSERT INTO t_ranksong(rankType, rankOrder, `rank`, artistname) VALUES ('C', 'N', 1, 'ALB_stat')",
			"INSERT INTO t_notice(noticeID, vendor, noticeType, state, fromdt, todt, message) VALUES (92001, 'naver', 'T', 'C', now(), now(), '네이버 블로그 점검 중')",
			"INSERT INTO t_playsite(memberID, naver, cyworld, daumblog, daumplanet, paran) VALUES ('ALL', 'Y', 'Y', 'Y', 'Y', 'Y')");
		String out = "target/makestat/";
		// The template must exist before the run, and <!--NOTICE--> is where the notice text
		// lands.
		Programs.write(out + "Q/systemmsg.template", "<div><!--NOTICE--></div>".getBytes("EUC-KR"));
		// The page shows the error background and maintenance text. It is deleted in finally so
		// later runs don't see it.
		File page = Programs.page("blog.naver.com", "sampleuser",
			"<body background='http://blogimgs.naver.com/imgs/error_01.gif'>네이버 블로그 서비스 점검</body>");
		try {
			Programs.runChild("... Sleep", 60, "com.weldatra.util.MakeStat", out, "conf/MakeStat.xml");
		} finally {
			page.delete();
		}
		// The query parameter is the term in EUC-KR percent-encoding, unlike the UTF-8 links of
		// the renewed site.
		assertTrue(read(out + "Q/recentterm_new.html", "EUC-KR").contains("<a class=\"recentterm\" href=\"/Q/search/search.jsp?query=stat%BA%B0%B9%E3\">stat별밤</a>"));
		assertTrue(read(out + "Q/hot_query.html", "EUC-KR").contains(">stat별밤</a>"));
		assertTrue(read(out + "Q/rank_currentplay.html", "EUC-KR").contains(">별밤의 노래</a>"));
		assertTrue(read(out + "Q/rank_newregist.html", "EUC-KR").contains(">Stat Song</a>"));
		// The C row stores the album id in artistname, and the link shows the name from
		// t_albumbox.
		assertTrue(read(out + "Q/popular_channel_promotion.html", "EUC-KR").contains("albumid=ALB_stat\" onclick=\"addClickLog('A');\" target=\"_PROMOTION\">Stat Album</a>"));
		// The notice message replaces the placeholder, after the fixed service heading.
		assertTrue(read(out + "Q/systemmsg.html", "EUC-KR").contains("QBOX 서비스 안내</div> 네이버 블로그 점검 중</div>"));
	}
}
