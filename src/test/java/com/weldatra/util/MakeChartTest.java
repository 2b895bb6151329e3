/*
 * Seeds plays, BGM rows, a newly bought blog, an album with two log actions and a previous R
 * chart. It runs MakeChart once into target/makechart/, then checks the ranking rows in t_ranksong
 * and the HTML, RSS and jacket XML it publishes, all read as EUC-KR.
 */
package com.weldatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.weldatra.Programs;

/** MakeChart: the charts of its first pass in t_ranksong (types R, N, P, B, A, C), their HTML and RSS. */
public class MakeChartTest {
	@Test
	public void ranksAndPublishesCharts() throws Exception {
		// The text is spliced into the SQL, so MySQL evaluates it: midnight at the start of
		// yesterday.
		String yesterday = "date(now()) - interval 1 day"; // before the last 24 hours, in yesterday and the last 7 days
		// Rows for 96001 are a minute ahead and 96002 has three plays dated yesterday, so recent
		// and earlier windows count the two songs differently.
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qmusic WHERE musicID IN (96001, 96002)",
			"DELETE FROM t_playlog WHERE musicID IN (96001, 96002)", "DELETE FROM t_bgmlist WHERE blogid LIKE 'chart%'",
			"DELETE FROM t_blog WHERE blogid LIKE 'chart%'", "DELETE FROM z_trackArtist WHERE trackID=96001001",
			"DELETE FROM z_titleArtist WHERE titleID=96001", "DELETE FROM t_albumlog WHERE albumid='ALB_chart'",
			"DELETE FROM t_albumbox WHERE albumid='ALB_chart'", "DELETE FROM t_member WHERE memberid='chartuser'",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname, artistID, trackID) VALUES (96001, '차트 1위', 'Chart Band', 9601, 96001001),"
				+ " (96002, 'Chart Two', 'Chart Band', 9601, 0)",
			"INSERT INTO t_playlog(dt, musicID) VALUES (now() + interval 1 minute, 96001), (now() + interval 1 minute, 96001),"
				+ " (now() + interval 1 minute, 96001), (now() + interval 1 minute, 96001), (now() + interval 1 minute, 96002),"
				+ " (" + yesterday + ", 96002), (" + yesterday + ", 96002), (" + yesterday + ", 96002)",
			"INSERT INTO z_trackArtist(trackID, titleID) VALUES (96001001, 96001)",
			"INSERT INTO z_titleArtist(titleID, jacketSmall, jacketState) VALUES (96001, '/jacket/small/00097000/96001.jpg', 'C')",
			"INSERT INTO t_bgmlist(blogid, vendor, songkey, songtitle, artistname, musicID, artistID, createdt) VALUES"
				+ " ('chart1', 'naver', 'c', 'Chart BGM', 'Chart Band', 96003, 9601, " + yesterday + "),"
				+ " ('chart2', 'naver', 'c', 'Chart BGM', 'Chart Band', 96003, 9601, " + yesterday + "),"
				+ " ('chart3', 'naver', 'c', 'Chart New', 'Chart Band', 96004, 9601, now()), ('chartnew', 'naver', 'c', 'Chart Bought', 'Chart Band', 96005, 9601, now())",
			"INSERT INTO t_blog(blogid, vendor, buydate) VALUES ('chartnew', 'naver', now())",
			"INSERT INTO t_member(memberid, nickname) VALUES ('chartuser', '차트맨')",
			"INSERT INTO t_albumbox(albumid, memberid, albumname, updatedt, picture) VALUES ('ALB_chart', 'chartuser', 'Chart Album', now(), '/album/chart.jpg')",
			"INSERT INTO t_albumlog(albumid, actionType, createdt) VALUES ('ALB_chart', 'L', now()), ('ALB_chart', 'C', now())",
			"DELETE FROM t_ranksong WHERE rankType='R'", // the last chart, in another order than the new one: it becomes the old chart
			"INSERT INTO t_ranksong(rankType, rankOrder, `rank`, songtitle, artistname, contentID) VALUES ('R', 'N', 1, 'Chart Two', 'Chart Band', 96002),"
				+ " ('R', 'N', 2, '차트 1위', 'Chart Band', 96001)");
		String out = "target/makechart/";
		// The publish and Q/chart folders are created before the run because the program writes
		// files into them.
		new java.io.File(out + "publish").mkdirs();
		new java.io.File(out + "Q/chart").mkdirs();
		Programs.runChild("..Sleep", 90, "com.weldatra.util.MakeChart", out, "conf/MakeChart.xml");

		Statement st = Programs.mysql("qbox").createStatement();
		// R, P, B and N rows are picked by contentID. A rows are picked by artist name. C rows
		// carry the album id in artistname, as the seeded R chart does not.
		ResultSet rs = st.executeQuery("SELECT rankType, playCnt FROM t_ranksong WHERE rankOrder='N' AND (contentID IN (96001, 96002, 96003, 96004, 96005)"
			+ " AND rankType IN ('R', 'P', 'B', 'N') OR rankType='A' AND artistname='Chart Band' OR rankType='C' AND artistname='ALB_chart')"
			+ " ORDER BY rankType, contentID");
		StringBuilder ranks = new StringBuilder();
		while (rs.next()) ranks.append(rs.getString(1)).append(rs.getInt(2)).append(' ');
		st.getConnection().close();
		// Each row gives its type and playCnt, ordered by type then contentID. The expected string
		// has one row each of A, B, C, N and P, and two R rows, both with 4.
		assertEquals("A2 B2 C8 N1 P3 R4 R4 ", ranks.toString());
		assertTrue(MakeStatTest.read(out + "publish/rank_realtime_playsong050_left.html", "EUC-KR").contains("차트 1위"));
		String rss = MakeStatTest.read(out + "Q/chart/rank_realtime_playsong050.xml", "EUC-KR");
		assertTrue(rss, rss.contains("<rss version=\"2.0\">") && rss.contains("차트 1위"));
		java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>(\\d+)\\. ").matcher(rss);
		// Each title's leading number must equal its position, so RSS ranks run 1, 2, 3 with no
		// gap. With no titles the loop never runs.
		for (int rank = 1; title.find(); rank++) assertEquals(rss, rank, Integer.parseInt(title.group(1)));
		// The jacketSmall path from z_titleArtist is published behind the image host prefix.
		assertTrue(MakeStatTest.read(out + "publish/rank_realplay_jacket.xml", "EUC-KR").contains("http://images.example:9090/jacket/small/00097000/96001.jpg"));
		String channel = MakeStatTest.read(out + "publish/rank_popular_channel050_right.html", "EUC-KR");
		// The album's picture path gets the same image host prefix, beside the album name.
		assertTrue(channel, channel.contains("Chart Album") && channel.contains("http://images.example:9090/album/chart.jpg"));
	}
}
