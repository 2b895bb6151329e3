package com.weldatra.search;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

public class QQuery {
	private String userQuery;
	
	/**
	 * CJKAnalyzer splits CJK text into overlapping two-character tokens.
	 */
	private Analyzer analyzer = new CJKAnalyzer();

	private Query query;

	public String getUserQuery() {
		return userQuery;
	}

	/**
	 * Parsing happens here, so a bad query throws. userQuery then holds the new text while query
	 * keeps the old parse. Unqualified terms search "contents", and all terms must match.
	 */
	public void setUserQuery(String userQuery) throws Exception {
		this.userQuery = userQuery;

		QueryParser qp = new QueryParser("contents", analyzer);
		qp.setDefaultOperator(QueryParser.Operator.AND);
		query = qp.parse(userQuery);
	}

	/**
	 * @return Returns the analyzer.
	 */
	public Analyzer getAnalyzer() {
		return analyzer;
	}

	/**
	 * @param analyzer
	 *            The analyzer to set.
	 */
	public void setAnalyzer(Analyzer analyzer) {
		// Affects only later setUserQuery calls; the current query is not re-parsed.
		this.analyzer = analyzer;
	}

	/**
	 * @return Returns the query.
	 */
	public Query getQuery() {
		return query;
	}

	/**
	 * @param query
	 *            The query to set.
	 */
	public void setQuery(Query query) {
		this.query = query;
	}
}
