/*
 * Manual check of existing Lucene indexes. Each search method opens an index directory, builds a
 * query on a fixed field, runs it sorted by regidate with later dates first, falls back to
 * relevance order if the sorted search throws a RuntimeException, and prints the stored fields of
 * one page of hits. main runs only the music-log search with a fixed query string.
 */
package com.weldatra.lucene;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;

public class TestIndexing {
	/**
	 * Index directories read by the search methods; IndexReader.open expects an existing index at
	 * each path.
	 */
	String songIndexLocation = "D:\\RawProject\\qboxindex\\indices20060711\\songindex";
	String artistIndexLocation = "D:\\RawProject\\qboxindex\\indices20060711\\artistindex";
	String musicIndexLocation = "D:\\RawProject\\qboxindex\\indices20060711\\musicindex";
	String channelIndexLocation = "D:\\RawProject\\qboxindex\\indices20060711\\channelindex";
	String mlogIndexLocation = "D:\\RawProject\\qboxindex\\indices20060711\\mlogindex";

	public TestIndexing() {
	}

	private void searchMLog(String queryString) {
		String indexName = mlogIndexLocation;
		IndexSearcher searcher = null;
		Query query = null;
		Hits hits = null;
		// Page window: hits startindex through startindex + pageLength - 1, clipped to hitCount.
		// Here that is hits 10 to 14; with 12 hits only 10 and 11 print, and with 10 or fewer
		// nothing prints.
		int startindex = 10;
		int pageLength = 5;
		// filter selects both the searched field and the query style.
		String filter = "contents";

		try {
			// Opens a reader directly on the directory path; a missing index throws and ends in
			// the printed stack trace.
			searcher = new IndexSearcher(IndexReader.open(indexName));

			// An artist search matches the whole untokenized value as one term, so the query must
			// equal the stored value exactly; other fields go through QueryParserNoSyntax, whose
			// getQuery supplies the result.
			if (filter.equals("artist")) {
				BooleanQuery bq = new BooleanQuery();
				bq.add(new TermQuery(new Term(filter, queryString)), BooleanClause.Occur.MUST);
				query = bq;
			} else {
				// parse query
				QueryParserNoSyntax qp = new QueryParserNoSyntax(filter, null);
				qp.parse(queryString);
				query = qp.getQuery();
			}

			// true requests reverse order, so later regidate values come first.
			Sort sort = new Sort("regidate", true);

			// search
			try {
				// If the sorted search throws a RuntimeException it is retried unsorted, in
				// relevance order; any other exception reaches the outer catch and is printed.
				hits = searcher.search(query, sort);
			} catch (RuntimeException re) {
				try {
					// search
					hits = searcher.search(query);
				} catch (Exception e) {
					throw e;
				}
			} catch (Exception e) {
				throw e;
			}

			// get the data
			int hitCount = hits.length();
			// hits is assigned on every path that reaches here, since each failure in the search
			// block is rethrown.
			System.out.println("Hit Count = " + hitCount);
			for (int i = startindex; (i < startindex + pageLength) && (i < hitCount); i++) {
				// doc.get returns null for a field the document does not store, which prints as
				// [null].
				Document doc = hits.doc(i);

				String dockey = doc.get("dockey");
				String url = doc.get("url");
				String regidate = doc.get("regidate");
				String songtitle = doc.get("songtitle");
				String artist = doc.get("artist");
				String musicid = doc.get("musicid");
				String artistid = doc.get("artistid");
				String vendor = doc.get("vendor");
				String blogid = doc.get("blogid");
				String blogname = doc.get("blogname");
				String image = doc.get("image");
				String titlex = doc.get("titlex");
				String songtitlex = doc.get("songtitlex");
				String artistx = doc.get("artistx");
				String excerpt = doc.get("excerpt");
				String contents = doc.get("contents");

				System.out.println("==Music Log (" + i + ")========");
				System.out.println(" dockey = [" + dockey + "]");
				System.out.println(" url = [" + url + "]");
				System.out.println(" regidate= [" + regidate + "]");
				System.out.println(" songtitle= [" + songtitle + "]");
				System.out.println(" artist= [" + artist + "]");
				System.out.println(" musicid= [" + musicid + "]");
				System.out.println(" artistid= [" + artistid + "]");
				System.out.println(" vendor= [" + vendor + "]");
				System.out.println(" blogid= [" + blogid + "]");
				System.out.println(" blogname= [" + blogname + "]");
				System.out.println(" image= [" + image + "]");
				System.out.println(" titlex= [" + titlex + "]");
				System.out.println(" songtitlex= [" + songtitlex + "]");
				System.out.println(" artistx= [" + artistx + "]");
				System.out.println(" excerpt= [" + excerpt + "]");
				System.out.println(" contents= [" + contents + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void searchMusic(String queryString) {
		String indexName = musicIndexLocation;
		IndexSearcher searcher = null;
		Query query = null;
		Hits hits = null;
		// Starts at hit 0, so at most the first five hits print.
		int startindex = 0;
		int pageLength = 5;
		String filter = "contents";

		try {
			// Same flow as searchMLog, against the music index.
			searcher = new IndexSearcher(IndexReader.open(indexName));

			if (filter.equals("artist")) {
				BooleanQuery bq = new BooleanQuery();
				bq.add(new TermQuery(new Term(filter, queryString)), BooleanClause.Occur.MUST);
				query = bq;
			} else {
				// parse query
				QueryParserNoSyntax qp = new QueryParserNoSyntax(filter, null);
				qp.parse(queryString);
				query = qp.getQuery();
			}

			Sort sort = new Sort("regidate", true);

			// search
			try {
				hits = searcher.search(query, sort);
			} catch (RuntimeException re) {
				try {
					// search
					hits = searcher.search(query);
				} catch (Exception e) {
					throw e;
				}
			} catch (Exception e) {
				throw e;
			}

			// get the data
			int hitCount = hits.length();
			System.out.println("Hit Count = " + hitCount);
			for (int i = startindex; (i < startindex + pageLength) && (i < hitCount); i++) {
				Document doc = hits.doc(i);

				String dockey = doc.get("dockey");
				String regidate = doc.get("regidate");
				// Music documents keep the song title in the title field, printed under the
				// songtitle label.
				String songtitle = doc.get("title");
				String artist = doc.get("artist");
				String musicid = doc.get("musicid");
				String artistid = doc.get("artistid");
				doc.get("playcnt");
				String titlex = doc.get("titlex");
				String artistx = doc.get("artistx");
				String contents = doc.get("contents");

				System.out.println("== MUSIC (" + i + ")========");
				System.out.println(" dockey = [" + dockey + "]");
				System.out.println(" regidate= [" + regidate + "]");
				System.out.println(" songtitle= [" + songtitle + "]");
				System.out.println(" artist= [" + artist + "]");
				System.out.println(" musicid= [" + musicid + "]");
				System.out.println(" artistid= [" + artistid + "]");
				System.out.println(" titlex= [" + titlex + "]");
				System.out.println(" artistx= [" + artistx + "]");
				System.out.println(" contents= [" + contents + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		TestIndexing testIndexing = new TestIndexing();

		testIndexing.searchMLog("김종");
	}
}
