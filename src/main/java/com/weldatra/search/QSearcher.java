/*
 * Runs a QQuery against a Lucene index directory and keeps the resulting Hits, which are read back
 * as a count, a DocumentList or a DocidList. Call setIndexDirectory and setQuery before search.
 * search builds one IndexSearcher from the reader that setIndexDirectory opened and reuses it.
 * closeAll releases both.
 */
package com.weldatra.search;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;

public class QSearcher {
	private String indexDirectory = "";

	private Hits hits = null;

	private QQuery query = null;

	private IndexReader indexReader = null;

	private IndexSearcher searcher = null;

	private String sortField = "";

	private int maxSortCount = 500;

	public QSearcher() {

	}

	public Hits getHits() {
		return hits;
	}

	public DocumentList getDocs() {
		return new DocumentList(hits);
	}

	public DocidList getDocids() {
		return new DocidList(hits);
	}

	public int getHitsCount() {
		if (hits != null) {
			return hits.length();
		}

		return 0;
	}

	public String getIndexDirectory() {
		return indexDirectory;
	}

	/**
	 * Closes the old reader and searcher first, so the next search builds a new searcher on the
	 * new reader.
	 */
	public void setIndexDirectory(String indexDirectory) throws IOException {
		if (this.indexReader != null) {
			this.closeAll();
		}

		this.indexDirectory = indexDirectory;
		this.indexReader = IndexReader.open(indexDirectory);
	}

	/**
	 * @return Returns the query.
	 */
	public QQuery getQuery() {
		return query;
	}

	/**
	 * @param query
	 *            The query to set.
	 */
	public void setQuery(QQuery query) {
		this.query = query;
	}

	public void search() throws IOException {
		if (searcher == null) {
			searcher = new IndexSearcher(indexReader);
		}

		hits = searcher.search(query.getQuery());

		// Sorts only when a sort field is set and the first result has fewer than maxSortCount
		// hits. For example, 120 hits with the default 500 runs a second, sorted search, while 800
		// hits keep relevance order.
		if (sortField != null && sortField.length() > 0
				&& hits.length() < maxSortCount) {
			hits = searcher.search(query.getQuery(), new Sort(sortField));
		}
	}

	public void closeAll() {
		if (searcher != null) {
			try {
				searcher.close();
				searcher = null;
			} catch (Exception ex) {

			}
		}

		if (indexReader != null) {
			try {
				indexReader.close();
				indexReader = null;
			} catch (Exception ex) {

			}
		}
	}

	protected void finalize() throws Throwable {
		closeAll();

		super.finalize();
	}

	public int getMaxSortCount() {
		return maxSortCount;
	}

	public void setMaxSortCount(int maxSortCount) {
		this.maxSortCount = maxSortCount;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		// Trimming makes a blank value turn sorting off; null throws.
		this.sortField = sortField.trim();
	}
}
