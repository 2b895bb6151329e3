/*
 * Runs BatchIndexer end to end against the qbox MySQL database and reads back the Lucene channel
 * index it writes. Each test first removes its own index directory and resets t_myalbum, so the
 * document counts start from a known state. The first test checks the stored fields after a
 * rebuild and that the indexed row is marked. The second patches delete queries into its
 * configuration, rebuilds, flags one row and then runs the pass without rebuild.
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
		// A cnt_subs of 7 is stored as a ten-digit, zero-padded string.
		assertEquals("0000000007", album.get("subscnt"));
		// The contents field holds the album name followed by the same name with its spaces
		// removed.
		assertEquals("비 오는 날 비오는날", album.get("contents"));
		// After the rebuild, the row's idxstate has moved from N to C.
		assertEquals("C\n", Programs.rows(Programs.mysql("qbox"), "SELECT idxstate FROM t_myalbum"));
	}

	@Test
	public void removesTheDocumentsOfRowsLockedForDeletion() throws Exception {
		Indexes.delete(new File("target/batchdelete"));
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_myalbum", "INSERT INTO t_myalbum (albumid, albumname, memberid, cnt_subs, "
				+ "createdt, updatedt, idxstate) VALUES ('A1', 'one', 'bm1', 1, '2007-02-01', '2007-02-02', 'N'), "
				+ "('A2', 'two', 'bm1', 2, '2007-02-01', '2007-02-02', 'N')");
		String conf = Indexes.conf("BatchIndexer.xml", "batchdelete");
		// The configuration carries NOOP for the three delete queries. They are replaced here so
		// that rows flagged D are locked as X, their keys are selected as docKey, and then those
		// rows are deleted.
		String xml = new String(Files.readAllBytes(Paths.get(conf)), "UTF-8")
				.replace("<LockForDeleteQuery>NOOP", "<LockForDeleteQuery>UPDATE t_myalbum SET idxstate='X' WHERE idxstate='D'")
				.replace("<SelectForDeleteQuery>NOOP", "<SelectForDeleteQuery>SELECT albumid AS docKey FROM t_myalbum WHERE idxstate='X'")
				.replace("<CompleteDeleteQuery>NOOP", "<CompleteDeleteQuery>DELETE FROM t_myalbum WHERE idxstate='X'");
		Programs.write(conf, xml);
		Programs.run(BatchIndexer.class, conf, "channel", "rebuild");
		Programs.sql(Programs.mysql("qbox"), "UPDATE t_myalbum SET idxstate='D' WHERE albumid='A1'");

		// Without the rebuild argument, the run takes the delete path, which removes both A1's
		// document and its row.
		Programs.run(BatchIndexer.class, conf, "channel");

		List<Document> docs = Indexes.docs("target/batchdelete/channelindex");
		assertEquals(1, docs.size());
		assertEquals("A2", docs.get(0).get("dockey"));
		assertEquals("A2\n", Programs.rows(Programs.mysql("qbox"), "SELECT albumid FROM t_myalbum"));
	}
}
