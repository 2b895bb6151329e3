/*
 * Seeds play logs from yesterday and today, one song, two songall rows and two albums. It then
 * runs all sections of IndexBox in batch mode. The checks cover the daily play sums and counts,
 * the per-row index state, and the song and channel indexes in today's folder.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class IndexBoxTest {
	@Test
	public void resetsThePlayCountsAndBuildsTodaysIndexes() throws Exception {
		Indexes.delete(new File("target/indexbox"));
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_playlog", "DELETE FROM t_song", "DELETE FROM t_songall",
				"DELETE FROM t_myalbum", "DELETE FROM t_member WHERE memberid='xm1'",
				"INSERT INTO t_playlog (dt, songtitle, artistname) VALUES (now() - interval 1 day, '내 사랑 노래', '소찬휘'), "
						+ "(now() - interval 1 day, '내 사랑 노래', '소찬휘'), (now(), '내 사랑 노래', '소찬휘')",
				"INSERT INTO t_song (songtitle, artistname, idxstate) VALUES ('내 사랑 노래', '소찬휘', 'C')",
				"INSERT INTO t_songall (songtitle, artistname, blogvendor, idxstate) VALUES ('내 사랑 노래', '소찬휘', 'naver', 'C'), "
						+ "('Come Back Home', 'Seo Taiji', 'cyworld', 'C')",
				"INSERT INTO t_member (memberid, nickname) VALUES ('xm1', '별빛')",
				"INSERT INTO t_myalbum (albumid, albumname, memberid, cnt_subs, createdt, updatedt, idxstate) VALUES "
						+ "('A2', '여름 노래', 'xm1', 1, '2007-02-01', '2007-02-02', 'C'), ('A3', '겨울 노래', 'xm1', 0, '2007-02-01', NULL, 'C')");

		Programs.run(IndexBox.class, Indexes.conf("IndexBox.xml", "indexbox"), "all", "batch");

		// yesterday's plays summed into s_playsum and the play counts; every row indexed again
		assertEquals("내 사랑 노래|소찬휘|2\n", Programs.rows(Programs.mysql("qbox"), "SELECT songtitle, artistname, playcnt FROM s_playsum"));
		// playcnt 2 comes from the same two plays.
		assertEquals("2|N\n", Programs.rows(Programs.mysql("qbox"), "SELECT playcnt, idxstate FROM t_song"));
		// The naver row is the song that was played and gets 2. The cyworld row had no plays and
		// stays at 0.
		assertEquals("naver|2|C\ncyworld|0|C\n", Programs.rows(Programs.mysql("qbox"), "SELECT blogvendor, playcnt, idxstate FROM t_songall ORDER BY playcnt DESC"));
		// Each day's indexes go into a folder named with the date from Indexes.today.
		String dir = "target/indexbox/indexbox" + Indexes.today() + "/";
		// The day's folder must hold a marker file containing the word success.
		assertEquals("success", new String(Files.readAllBytes(Paths.get(dir + "qboxindex.ok"))));
		List<Document> songs = Indexes.docs(dir + "songallindex");
		assertEquals(2, songs.size());
		// strkey joins the title, artist and vendor as stored. The contents join the title and
		// artist with the spaces removed.
		assertEquals("내사랑노래소찬휘", Indexes.find(songs, "strkey", "내 사랑 노래소찬휘naver").get("contents"));
		assertEquals("별빛", Indexes.find(Indexes.docs(dir + "channelindex"), "dockey", "A2").get("nickname"));
		// an album without an update date takes the default one
		assertEquals("2000-01-01 00:00:00", Indexes.find(Indexes.docs(dir + "channelindex"), "dockey", "A3").get("updatedt"));
	}
}
