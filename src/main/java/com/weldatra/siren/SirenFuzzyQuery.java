/*
 * Fuzzy query that drops a leading English article from the search term before FuzzyQuery receives
 * it, and uses SirenFuzzyTermEnum to enumerate terms.
 */
package com.weldatra.siren;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.FuzzyQuery;

/**
 * SirenFuzzyQuery<br>
 * 	  FuzzyQuery + The가 붙은 데이터에 대해서 처리하기 위한 class<br>
 *
 */
public class SirenFuzzyQuery extends FuzzyQuery {

	public SirenFuzzyQuery(Term term, float minimumSimilarity, int prefixLength) throws IllegalArgumentException {
		super(SirenFuzzyQuery.removeArticle(term), minimumSimilarity, prefixLength);
	}

	public SirenFuzzyQuery(Term term, float minimumSimilarity) throws IllegalArgumentException {
		super(SirenFuzzyQuery.removeArticle(term), minimumSimilarity);
	}

	public SirenFuzzyQuery(Term term) {
	    super(removeArticle(term));
	}

	/**
	 * The checks run on a lowercased copy, but the cut is made on the original, so case is kept:
	 * The Beatles becomes Beatles and an Apple becomes Apple. Only one article is dropped because
	 * lstr is not recomputed, so The A Team becomes A Team.
	 */
	static Term removeArticle(Term term)
	{
		String str = term.text();
		String lstr = str.toLowerCase();

		if (lstr.startsWith("the ")) str = str.substring(4);
		if (lstr.startsWith("a ")) str = str.substring(2);
		else if (lstr.startsWith("an ")) str = str.substring(3);
		return new Term(term.field(), str);
	}

	/**
	 * getTerm() already returns the article-stripped term that the constructors passed to super.
	 */
	protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
	    return new SirenFuzzyTermEnum(reader, getTerm(), getMinSimilarity(), getPrefixLength());
	}
}
