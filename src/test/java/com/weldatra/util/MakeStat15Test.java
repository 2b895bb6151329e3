/*
 * Seeds a query term, a song request with two request rows, a member's on-air album and a song
 * with a future updatedt. It runs MakeStat15 with the charset argument "utf-8" and checks each
 * fragment, every one read back as UTF-8.
 */
package com.weldatra.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

/** MakeStat15: the v1.5 fragments (JSP includes, XML term lists) with the Korean bundle's messages. */
public class MakeStat15Test {
	@Test
	public void writesV15Fragments() throws Exception {
		// The term is searched from three distinct addresses, one row a second ahead of the
		// others.
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_queryterm WHERE term='st15term'",
			"DELETE FROM t_reqsong WHERE reqid=93001", "DELETE FROM t_request WHERE reqid=93001",
			"DELETE FROM t_myalbum WHERE albumid='ALB_15'", "DELETE FROM t_member WHERE memberid='m15'",
			"DELETE FROM t_song WHERE songtitle='Song15'",
			"INSERT INTO t_queryterm(term, dt, qtype, ip) VALUES ('st15term', now() + interval 1 second, 'A', '10.0.0.1'),"
				+ " ('st15term', now(), 'A', '10.0.0.2'), ('st15term', now(), 'A', '10.0.0.3')",
			"INSERT INTO t_reqsong(reqid, songtitle, artistname, iscomplete) VALUES (93001, 'Req Song', 'Req Band', 'N')", "INSERT INTO t_request VALUES (93001), (93001)",
			"INSERT INTO t_member(memberid, nickname) VALUES ('m15', '닉15')",
			"INSERT INTO t_myalbum(albumid, albumname, memberid, isonair, idxstate, cnt_subs) VALUES ('ALB_15', 'Album15', 'm15', 'Y', 'C', 999)",
			"INSERT INTO t_song(songtitle, artistname, idxstate, updatedt) VALUES ('Song15', 'Artist15', 'C', now() + interval 1 day)");
		String out = "target/makestat15/";
		new java.io.File(out).mkdirs();
		// The last argument matches the charset every file below is read with.
		Programs.runChild("... Sleep", 60, "com.weldatra.util.MakeStat15", out, "conf/MakeStat15.xml", "utf-8");
		assertTrue(MakeStatTest.read(out + "recentterm_all_date.xml", "UTF-8").contains("<field name=\"tag\">st15term</field>"));
		assertTrue(MakeStatTest.read(out + "hot_query.html", "UTF-8").contains(">st15term</a>"));
		// The whole file must match. (?s) lets .* span newlines, and the trailing \s* allows a
		// final newline after the sentence.
		assertTrue(MakeStatTest.read(out + "basiccount.html", "UTF-8").matches("(?s)<span class=\"count\">\\d+</span>명의 블로거가 .*곡을 방송중 입니다.\\s*"));
		String request = MakeStatTest.read(out + "rank_request.html", "UTF-8");
		// The page directive must open the file, and "2명이" comes from the two t_request rows for
		// reqid 93001.
		assertTrue(request.startsWith("<%@ page contentType=\"text/html;charset=utf-8\"%>") && request.contains("2명이 요청하였습니다."));
		assertTrue(MakeStatTest.read(out + "rank_newregist.html", "UTF-8").contains("Song15"));
		assertTrue(MakeStatTest.read(out + "rank_channel.html", "UTF-8").contains("Album15"));
	}
}
