/*
 * Seeds three vendor rows, two of which share musicid 1, and runs all sections of Indexd2 in batch
 * mode. It checks that the song index has one document per musicid, with each vendor as a repeated
 * blogvendor value, and that every source row is marked C.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Document;
import org.junit.Test;

import com.weldatra.Programs;

public class Indexd2Test {
	@Test
	public void mergesTheVendorRowsOfASongIntoOneDocument() throws Exception {
		Indexes.delete(new File("target/indexd2"));
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qmusicvendor",
				"INSERT INTO t_qmusicvendor (musicid, artistID, songtitle, artistname, blogVendor, createDT) VALUES "
						+ "(1, 1, '내 사랑 노래', '소찬휘', 'naver', '2007-01-02'), (2, 2, 'Come Back Home', 'Seo Taiji', 'naver', '2007-01-03'), "
						+ "(1, 1, '내 사랑 노래', '소찬휘', 'cyworld', '2007-01-02')");

		Programs.run(Indexd2.class, Indexes.conf("Indexd2.xml", "indexd2"), "all", "batch");

		List<Document> docs = Indexes.docs("target/indexd2/songindex");
		assertEquals(2, docs.size());
		String[] vendors = Indexes.find(docs, "dockey", "0000000001").getValues("blogvendor");
		// The order of the vendor values can vary, so they are sorted before the comparison.
		Arrays.sort(vendors);
		assertArrayEquals(new String[] { "cyworld", "naver" }, vendors);
		assertArrayEquals(new String[] { "naver" }, Indexes.find(docs, "dockey", "0000000002").getValues("blogvendor"));
		// All three rows are marked C, including the two that were merged into one document.
		assertEquals("C\nC\nC\n", Programs.rows(Programs.mysql("qbox"), "SELECT idxstate FROM t_qmusicvendor"));
	}
}
