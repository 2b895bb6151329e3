/*
 * Checks that JdbcIndexd indexes only the permitted rows of t_qmusicpool into
 * target/jdbcindexd/musicindex. A second run over the music section must then replace the document
 * of a row set back to 'N' rather than add a second one.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class JdbcIndexdTest {
	/**
	 * Passed as the first program argument, ahead of the config path.
	 */
	static final String URL = "jdbc:mysql://localhost/qbox?user=qbox&password=qbox";

	@Test
	public void indexesThePermittedMusicAndReplacesAChangedOne() throws Exception {
		Indexes.delete(new File("target/jdbcindexd"));
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qmusicpool",
				"INSERT INTO t_qmusicpool (musicid, artistID, songtitle, artistname, playcnt, permit, createDT) VALUES "
						+ "(1, 1, '내 사랑 노래', '소찬휘', 4, 'Y', '2007-01-02'), (2, 2, 'Come Back Home', 'Seo Taiji', 2, 'Y', '2007-01-03'), "
						+ "(3, 2, 'Hidden', 'Seo Taiji', 0, 'N', '2007-01-04')");
		// The same rewritten config serves both runs, so the second run writes into the index the
		// first one built.
		String conf = Indexes.conf("JdbcIndexd.xml", "jdbcindexd");

		Programs.run(JdbcIndexd.class, URL, conf, "all", "batch");

		List<Document> docs = Indexes.docs("target/jdbcindexd/musicindex");
		// Row 3 has permit 'N', so only rows 1 and 2 are indexed.
		assertEquals(2, docs.size());
		// Contents are the title, the title with its spaces removed, " / ", then the artist name.
		assertEquals("내 사랑 노래 내사랑노래 / 소찬휘", Indexes.find(docs, "dockey", "0000000001").get("contents"));

		// a row set back to 'N' replaces its document (same dockey) in the existing index
		Programs.sql(Programs.mysql("qbox"), "UPDATE t_qmusicpool SET playcnt=9, idxstate='N' WHERE musicid=2");
		Programs.run(JdbcIndexd.class, URL, conf, "music", "batch");

		docs = Indexes.docs("target/jdbcindexd/musicindex");
		// Still two documents, so row 2's document was replaced and not added again.
		assertEquals(2, docs.size());
		// The new playcnt 9 is stored zero-padded to ten digits.
		assertEquals("0000000009", Indexes.find(docs, "dockey", "0000000002").get("playcnt"));
	}
}
