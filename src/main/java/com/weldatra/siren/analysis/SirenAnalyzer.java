package com.weldatra.siren.analysis;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;

/**
 * SirenAnalyzer<br>
 *	  Analyzer for artist / track / album names.<br>
 *	  whitespace tokens -> lower case -> SymbolFilter.<br>
 *	  In index mode (expand == true) the ellipsis (you're -> you, are) and the synonyms
 *	  (ft/feat/featuring, st/saint) are added at the same position (positionIncrement 0),
 *	  so the terms of query mode (expand == false) are always a subset of the index terms
 *	  at each position.<br>
 */
public class SirenAnalyzer extends Analyzer
{
	/**
	 * true selects the index chain with synonyms; false selects the query chain.
	 */
	private boolean expand;

	private static final SynonymEngine ellipsisEngine = new MockEllipsisEngine();
	private static final SynonymEngine synonymEngine = new MockSynonymEngine();

	/**
	 * index mode
	 */
	public SirenAnalyzer()
	{
		this(true);
	}

	/**
	 * @param expand true : for indexing (adds synonyms), false : for query (basic terms only)
	 */
	public SirenAnalyzer(boolean expand)
	{
		super();
		this.expand = expand;
	}

	public TokenStream tokenStream(String fieldName, Reader reader)
	{
		TokenStream result = new WhitespaceTokenizer(reader);
		result = new LowerCaseFilter(result);
		if (expand)
		{
			// the ellipsis engine needs the apostrophes, so before SymbolFilter
			result = new SynonymFilter(result, ellipsisEngine);
		}
		result = new SymbolFilter(result);
		if (expand)
		{
			// "ft." is "ft" here
			result = new SynonymFilter(result, synonymEngine);
		}
		return result;
	}

	/**
	 * Similarity of two names : the share of positions whose term sets have a common term.<br>
	 * Both are analyzed by this analyzer and compared position by position.<br>
	 *
	 * @param a
	 * @param b
	 * @return 0.0 ~ 1.0
	 * @throws IOException
	 */
	public float getSimilarity(String a, String b) throws IOException
	{
		ArrayList<HashSet<String>> posA = termsByPosition(a);
		ArrayList<HashSet<String>> posB = termsByPosition(b);

		// Positions are compared by index, not aligned. For example, "the beatles" against
		// "beatles" compares {the} with {beatles} at position 0, giving 0 of 2, so 0.0.
		int len = Math.max(posA.size(), posB.size());
		if (len == 0)
		{
			// Both null or both without tokens count as equal. If only one side is empty, the
			// result is 0.
			return 1.0f;
		}

		int matched = 0;
		int common = Math.min(posA.size(), posB.size());
		for (int i = 0; i < common; i++)
		{
			HashSet<String> terms = posA.get(i);
			for (String term : posB.get(i))
			{
				// A position counts at most once, however many of its terms match.
				if (terms.contains(term))
				{
					matched++;
					break;
				}
			}
		}

		return (float)matched / len;
	}

	private ArrayList<HashSet<String>> termsByPosition(String text) throws IOException
	{
		ArrayList<HashSet<String>> positions = new ArrayList<HashSet<String>>();
		if (null == text)
		{
			return positions;
		}

		// The field name is not used by tokenStream, so "" is enough.
		TokenStream ts = tokenStream("", new StringReader(text));
		Token tk = null;
		HashSet<String> current = null;
		while ((tk = ts.next()) != null)
		{
			// Increment 0 joins the previous set. Any increment above 0, gaps included, opens
			// exactly one new position. The first token always opens one.
			if (tk.getPositionIncrement() > 0 || null == current)
			{
				current = new HashSet<String>();
				positions.add(current);
			}
			current.add(tk.termText());
		}
		ts.close();

		return positions;
	}
}
