package com.weldatra.search;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.junit.Test;

import com.weldatra.Programs;
import com.weldatra.lucene.ModifierDocumentIndexer;
import com.weldatra.lucene.MusicDocumentBuilder;
import com.weldatra.lucene.SQLSourceLoader;

public class QSearcherTest {
	/** search.jsp: a CJK query over an index of MusicDocumentBuilder documents, results through DocumentList. */
	@Test
	public void findsDocumentsSortedThroughDocumentList() throws Exception {
		String dir = "target/searchindex-" + System.currentTimeMillis();
		Connection con = Programs.mysql("qbox");
		ModifierDocumentIndexer indexer = new ModifierDocumentIndexer();
		indexer.openIndex(dir, new CJKAnalyzer());
		indexer.makeIndex(new SQLSourceLoader(con.createStatement().executeQuery(
				"SELECT '눈물' songtitle, '김 종국' artistname, 3 musicid, 1 artistid, 9 playcnt, '2007-01-01' createdt UNION ALL "
				+ "SELECT '한 남자', '김 종국', 4, 1, 5, '2007-01-02' UNION ALL SELECT 'Come Back Home', 'Seo Taiji', 5, 2, 7, '2007-01-03'"),
				new MusicDocumentBuilder()));
		indexer.closeIndex();
		con.close();

		QQuery query = new QQuery();
		query.setUserQuery("종국");
		QSearcher searcher = new QSearcher();
		searcher.setIndexDirectory(dir);
		searcher.setQuery(query);
		searcher.setSortField("playcnt");
		searcher.search();
		assertEquals(2, searcher.getHitsCount());
		StringBuilder found = new StringBuilder();
		for (Iterator it = searcher.getDocs().iterator(); it.hasNext();) {
			Map doc = (Map) it.next();
			found.append(doc.get("dockey")).append(' ').append(doc.get("title")).append(';');
		}
		searcher.closeAll();
		assertEquals("0000000004 한 남자;0000000003 눈물;", found.toString());
	}
}
