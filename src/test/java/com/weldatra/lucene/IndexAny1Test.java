/*
 * Seeds one dictionary song, two BGM rows with the same key, and one post, then runs all sections
 * of IndexAny1 twice. It checks the music and instance dictionaries, the post index, and the
 * post's idxstate.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class IndexAny1Test {
	@Test
	public void indexesTheDictionariesOnceAndThePosts() throws Exception {
		Indexes.delete(new File("target/indexany1"));
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qmusic", "DELETE FROM t_bgmlist", "DELETE FROM t_post",
				"INSERT INTO t_qmusic (musicID, songtitle, artistname) VALUES (7, 'Bamboleo', 'Gipsy Kings')",
				"INSERT INTO t_bgmlist (blogid, vendor, songtitle, artistname, songkey) VALUES "
						+ "('b1', 'naver', '내 사랑 노래', '소찬휘', 'k1'), ('b2', 'naver', '내 사랑 노래', '소찬휘', 'k1')",
				"INSERT INTO t_post (pid, trackID, memberID, url, trackname, artistID, artistname, title, dt) VALUES "
						+ "(3, 100, 'm1', 'http://blog.naver.com/m1/5', 'Bamboleo', 1, 'Gipsy Kings', '여름밤의 기타', '2007-04-01')");
		String conf = Indexes.conf("IndexAny1.xml", "indexany1");

		Programs.run(IndexAny1.class, conf, "all", "batch");
		// A second identical run must leave one document per key, not two.
		Programs.run(IndexAny1.class, conf, "all", "batch"); // the dictionaries keep one document a key

		Document music = Indexes.docs("target/indexany1/anybgm/dictmusicindex").get(0);
		assertEquals("7|Bamboleo/Gipsy Kings", music.get("dockey") + "|" + music.get("contents"));
		assertEquals(1, Indexes.docs("target/indexany1/anybgm/dictmusicindex").size());
		Document instance = Indexes.docs("target/indexany1/anybgm/dictinstanceindex").get(0);
		// Both t_bgmlist rows carry key k1, so they make a single instance document.
		assertEquals("k1|내 사랑 노래", instance.get("playkey") + "|" + instance.get("orgtitle"));
		assertEquals(1, Indexes.docs("target/indexany1/anybgm/dictinstanceindex").size());
		Document post = Indexes.docs("target/indexany1/anybgm/postindex").get(0);
		// Post id 3 is padded to ten digits. The contents hold the title, the title without
		// spaces, then the lower-cased artist after a slash.
		assertEquals("0000000003|여름밤의 기타 여름밤의기타 / gipsy kings", post.get("dockey") + "|" + post.get("contents"));
		assertEquals("C\n", Programs.rows(Programs.mysql("qbox"), "SELECT idxstate FROM t_post"));
	}
}
