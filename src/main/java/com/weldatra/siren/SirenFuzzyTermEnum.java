package com.weldatra.siren;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;

/**
 * SirenFuzzyTermEnum<br>
 * 	  FuzzyTermEnum (Levenshtein distance) + ignores a leading "the ", "a ", "an " of the index terms,
 * 	  as SirenFuzzyQuery does for the query term.<br>
 * 	  Both sides are compared in lower case.<br>
 * 	  similarity = 1 - distance / (prefixLength + min(length of query text, length of term text)),
 * 	  where the lengths are counted after the prefix; terms with similarity &gt; minimumSimilarity are enumerated.<br>
 *
 */
public class SirenFuzzyTermEnum extends FilteredTermEnum {

	private final String field;
	private final String prefix;
	private final String text;
	private final float minimumSimilarity;
	private final float scaleFactor;

	private float similarity;
	private boolean endEnum = false;

	public SirenFuzzyTermEnum(IndexReader reader, Term term, float minSimilarity, int prefixLength) throws IOException {
		super();

		// Valid range is 0 <= minSimilarity < 1, which keeps the divisor of scaleFactor positive.
		if (minSimilarity >= 1.0f)
			throw new IllegalArgumentException("minimumSimilarity cannot be greater than or equal to 1");
		else if (minSimilarity < 0.0f)
			throw new IllegalArgumentException("minimumSimilarity cannot be less than 0");
		if (prefixLength < 0)
			throw new IllegalArgumentException("prefixLength cannot be less than 0");

		this.minimumSimilarity = minSimilarity;
		// Maps the range (minSimilarity, 1] onto (0, 1]. For example, min 0.5 gives a factor of 2,
		// and similarity 0.75 gives a difference of 0.5.
		this.scaleFactor = 1.0f / (1.0f - minSimilarity);
		this.field = term.field();

		String searchText = term.text().toLowerCase();
		// The prefix is clipped to the query length. For example, "Beatles" with prefixLength 2
		// gives prefix "be" and text "atles".
		int realPrefixLength = Math.min(prefixLength, searchText.length());
		this.prefix = searchText.substring(0, realPrefixLength);
		this.text = searchText.substring(realPrefixLength);

		// terms without the article are not sorted by the prefix, so walk the whole field
		setEnum(reader.terms(new Term(field, "")));
	}

	/**
	 * index term 의 관사를 떼고 비교한다.<br>
	 */
	protected boolean termCompare(Term term) {
		if (field.equals(term.field())) {
			String target = SirenFuzzyQuery.removeArticle(term).text().toLowerCase();
			if (target.startsWith(prefix)) {
				similarity = similarity(target.substring(prefix.length()));
				return similarity > minimumSimilarity;
			}
			return false;
		}
		// Terms are sorted by field, so the first term of another field means none of this field
		// follow.
		endEnum = true;
		return false;
	}

	public float difference() {
		return (similarity - minimumSimilarity) * scaleFactor;
	}

	protected boolean endEnum() {
		return endEnum;
	}

	/**
	 * similarity of the query text and target (both without the prefix)<br>
	 * A result &lt;= minimumSimilarity only means "no match"; it is not exact then.
	 */
	private float similarity(String target) {
		final int n = text.length();
		final int m = target.length();
		// For example, prefix "be", text "atles" (5) and target "atle" (4) give base 2 + 4 = 6.
		final int base = prefix.length() + Math.min(n, m);

		if (base == 0) {
			// nothing to compare with
			return 0.0f;
		}

		// the distance is at least the length difference
		if (1.0f - ((float)Math.abs(n - m) / base) <= minimumSimilarity) {
			return 0.0f;
		}

		// largest distance that could still give similarity > minimumSimilarity
		final int maxDistance = (int)((1.0f - minimumSimilarity) * base);

		// Two rows of the edit-distance table; prev holds row i-1.
		int[] prev = new int[m + 1];
		int[] curr = new int[m + 1];
		for (int j = 0; j <= m; j++) prev[j] = j;

		for (int i = 1; i <= n; i++) {
			char c = text.charAt(i - 1);
			curr[0] = i;
			int rowMin = i;
			for (int j = 1; j <= m; j++) {
				int cost = (c == target.charAt(j - 1)) ? 0 : 1;
				int d = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
				curr[j] = d;
				if (d < rowMin) rowMin = d;
			}
			// No later row can have a smaller minimum than this row, so the final distance is at
			// least rowMin.
			if (rowMin > maxDistance) {
				// the distance cannot get smaller any more
				return 0.0f;
			}
			// After the loop prev is the last row. When n is 0 it is the first row, so prev[m] is
			// m.
			int[] tmp = prev; prev = curr; curr = tmp;
		}

		// For example, distance 1 and base 6 give about 0.833.
		return 1.0f - ((float)prev[m] / base);
	}
}
