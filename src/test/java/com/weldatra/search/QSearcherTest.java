/*
 * Seeds three albums in the qbox database, rebuilds the channel index with BatchIndexer, and
 * searches it with QSearcher for a Korean term found in two album names. The index has to be built
 * before search(), and closeAll() is called only after the documents are read.
 */
package com.weldatra.search;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

import com.weldatra.Programs;
import com.weldatra.lucene.BatchIndexer;
import com.weldatra.lucene.Indexes;

public class QSearcherTest {
	/** search.jsp: a CJK query over the channel index as BatchIndexer builds it, results through DocumentList. */
	@Test
	public void findsDocumentsSortedThroughDocumentList() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_myalbum WHERE albumid LIKE 'QS%'",
				"INSERT INTO t_myalbum (albumid, albumname, memberid, cnt_subs, createdt, updatedt, idxstate) VALUES"
						+ " ('QS1', '웹집시 밴드', 'qs', 9, now(), now(), 'N'),"
						+ " ('QS2', '웹집시 라이브', 'qs', 5, now(), now(), 'N'), ('QS3', 'Gipsy Band', 'qs', 7, now(), now(), 'N')");
		Programs.run(BatchIndexer.class, Indexes.conf("BatchIndexer.xml", "qsearcher"), "channel", "rebuild");

		QQuery query = new QQuery();
		query.setUserQuery("웹집시");
		QSearcher searcher = new QSearcher();
		searcher.setIndexDirectory("target/qsearcher/channelindex");
		searcher.setQuery(query);
		// The expected order, QS2 before QS1, matches their cnt_subs values of 5 and 9 in
		// ascending order.
		searcher.setSortField("subscnt");
		searcher.search();
		// QS3's name is written in Latin letters, so only two hits are expected.
		assertEquals(2, searcher.getHitsCount());
		StringBuilder found = new StringBuilder();
		for (Iterator it = searcher.getDocs().iterator(); it.hasNext();) {
			Map doc = (Map) it.next();
			found.append(doc.get("dockey")).append(' ').append(doc.get("albumname")).append(';');
		}
		searcher.closeAll();
		assertEquals("QS2 웹집시 라이브;QS1 웹집시 밴드;", found.toString());
	}
}
