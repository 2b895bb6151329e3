/*
 * Checks that Indexd indexes only the artists in state 'N' into target/indexd/artistindex and then
 * marks them 'C', using Indexd.xml with its indices/ folders moved under target/indexd.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class IndexdTest {
	@Test
	public void indexesTheNewArtistsAndCompletesThem() throws Exception {
		// Clearing the index folder first means the count below sees only this run's documents.
		Indexes.delete(new File("target/indexd"));
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qartist",
				"INSERT INTO t_qartist (artistid, artistname, playcnt, idxstate) VALUES (1, '김 종국', 5, 'N'), (2, 'Seo Taiji', 3, 'N'), (3, '이미 색인', 1, 'C')");

		Programs.run(Indexd.class, Indexes.conf("Indexd.xml", "indexd"), "all", "batch");

		List<Document> docs = Indexes.docs("target/indexd/artistindex");
		// Two documents, because artist 3 was already in state 'C' and is left out.
		assertEquals(2, docs.size());
		// Ids are zero-padded to ten digits, so artist 1 has dockey "0000000001".
		Document kim = Indexes.find(docs, "dockey", "0000000001");
		// Contents hold the name and then the same name with its space removed.
		assertEquals("김 종국 김종국", kim.get("contents"));
		// playcnt is padded in the same way: 5 becomes "0000000005".
		assertEquals("0000000005", kim.get("playcnt"));
		assertEquals("seo taiji", Indexes.find(docs, "artistid", "0000000002").get("artistl"));
		// Afterwards all three rows are 'C', the two newly indexed ones included.
		assertEquals("C\nC\nC\n", Programs.rows(Programs.mysql("qbox"), "SELECT idxstate FROM t_qartist"));
	}
}
