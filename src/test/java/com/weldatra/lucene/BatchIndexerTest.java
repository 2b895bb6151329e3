/*
 * Clears the index folder, seeds one album of member bm1 with idxstate N, and runs the channel
 * rebuild of BatchIndexer. It then reads the channel index back.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class BatchIndexerTest {
	@Test
	public void rebuildsTheChannelIndex() throws Exception {
		Indexes.delete(new File("target/batchindexer"));
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_myalbum", "DELETE FROM t_member WHERE memberid='bm1'",
				"INSERT INTO t_member (memberid, nickname) VALUES ('bm1', '별빛')",
				"INSERT INTO t_myalbum (albumid, albumname, memberid, cnt_subs, createdt, updatedt, idxstate) VALUES "
						+ "('A1', '비 오는 날', 'bm1', 7, '2007-02-01', '2007-02-02', 'N')");

		Programs.run(BatchIndexer.class, Indexes.conf("BatchIndexer.xml", "batchindexer"), "channel", "rebuild");

		List<Document> docs = Indexes.docs("target/batchindexer/channelindex");
		assertEquals(1, docs.size());
		Document album = docs.get(0);
		assertEquals("A1", album.get("dockey"));
		assertEquals("별빛", album.get("nickname"));
		// Counts are zero-padded to ten digits so that they sort correctly as text: 7 becomes
		// 0000000007.
		assertEquals("0000000007", album.get("subscnt"));
		// The album name appears once as stored and once with its spaces removed.
		assertEquals("비 오는 날 비오는날", album.get("contents"));
		// The album's idxstate changes from N to C once it has been indexed.
		assertEquals("C\n", Programs.rows(Programs.mysql("qbox"), "SELECT idxstate FROM t_myalbum"));
	}
}
