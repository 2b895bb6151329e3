/*
 * Builds a CastList of two CastInfo blocks for the same naver blog, with song k2 in both. It runs
 * BatchLoader on the written file and checks the console markers and the loaded blog and song
 * rows.
 */
package com.weldatra.util;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.weldatra.Programs;

/** BatchLoader: CastInfo XML into t_blog, t_bgmlist, t_song and t_songall; a song seen again is skipped as Duplicate. */
public class BatchLoaderTest {
	/**
	 * The %s slot takes the already formatted Song elements joined together.
	 */
	static final String CAST = "<CastInfo version=\"1.0\"><BlogInfo><BlogVendor>naver</BlogVendor><BloggerID>batchblog</BloggerID>"
		+ "<BlogTitle>배치 블로그</BlogTitle></BlogInfo><SongList>%s</SongList></CastInfo>";
	/**
	 * The two %s slots take the song key and the title in that order.
	 */
	static final String SONG = "<Song isopen=\"Y\" isfirst=\"N\"><SongKey>%s</SongKey><SongTitle>%s</SongTitle><ArtistName>Batch Band</ArtistName></Song>";

	@Test
	public void loadsCastInfos() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_blog WHERE blogid='batchblog'", "DELETE FROM t_bgmlist WHERE blogid='batchblog'",
			"DELETE FROM t_song WHERE artistname='Batch Band'", "DELETE FROM t_songall WHERE artistname='Batch Band'");
		// Four Song elements in all but three distinct keys, since k2 appears in both blocks.
		String xml = "<CastList>" + String.format(CAST, String.format(SONG, "k1", "사랑해") + String.format(SONG, "k2", "Hello World"))
			+ String.format(CAST, String.format(SONG, "k2", "Hello World") + String.format(SONG, "k3", "Third Song")) + "</CastList>";
		String out = Programs.run(BatchLoader.class, Programs.write("target/batchloader/casts.xml", xml).getPath());
		// The markers 0] and 1] show each CastInfo block was handled, in order.
		assertEquals(true, out.contains("0]Blog:batchblog") && out.contains("1]Blog:batchblog") && out.contains(" total milliseconds"));

		Statement st = Programs.mysql("qbox").createStatement();
		ResultSet rs = st.executeQuery("SELECT blogtitle, cnt_bgm, (SELECT group_concat(songtitle ORDER BY songkey) FROM t_bgmlist WHERE blogid='batchblog'),"
			+ " (SELECT count(*) FROM t_song WHERE artistname='Batch Band'), (SELECT count(*) FROM t_songall WHERE artistname='Batch Band' AND blogvendor='naver')"
			+ " FROM t_blog WHERE blogid='batchblog' AND vendor='naver'");
		rs.next();
		// Expected values: the blog title, cnt_bgm 3, titles ordered by key k1, k2, k3, and 3 rows
		// each in t_song and t_songall. The repeated k2 is stored once.
		assertEquals("배치 블로그 3 사랑해,Hello World,Third Song 3 3",
			rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
		st.getConnection().close();
	}
}
