package org.apache.lucene.analysis.cjk;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ngram.NGramTokenFilter;

/**
 * K-tuple analyzer for Korean song titles and artist names.
 *
 * Spacing and punctuation are ignored : only letters and digits are kept,
 * then the whole text is lower-cased and cut into overlapping tuples of
 * TUPLE_SIZE characters (bigrams, as CJKAnalyzer does for CJK characters,
 * but for every script and across the removed spaces).
 * "내 사랑 노래" and "내사랑노래" both give 내사 / 사랑 / 랑노 / 노래,
 * "Come To Me" gives co / om / me / et / to / om / me.
 * A text shorter than a tuple is one token.
 *
 * Tuples take consecutive positions, so a query parsed with this analyzer
 * (PhraseQuery of the tuples) finds the same text inside a longer one.
 * Offsets are those of the text without spaces and punctuation.
 */
public class KTupleAnalyzer extends Analyzer {

	private static final int TUPLE_SIZE = 2;

	public KTupleAnalyzer() {
		super();
	}

	public TokenStream tokenStream(String fieldName, Reader reader) {
		String text = readLettersAndDigits(reader);

		// With TUPLE_SIZE 2, this covers a one-character text: "A" gives the single token "a". An
		// empty text keeps size 2 and gives no tuples at all.
		int tupleSize = TUPLE_SIZE;
		if (text.length() > 0 && text.length() < TUPLE_SIZE)
			tupleSize = text.length();

		// The cleaned text is a single token, so the tuples run across the removed spaces ("랑노" in
		// the class comment).
		TokenStream result = new KeywordTokenizer(new StringReader(text));
		result = new LowerCaseFilter(result);
		result = new NGramTokenFilter(result, tupleSize, tupleSize);
		return result;
	}

	/**
	 * Tests each char on its own. Both halves of a surrogate pair fail isLetterOrDigit, so
	 * supplementary characters are dropped.
	 */
	private static String readLettersAndDigits(Reader reader) {
		StringBuffer buf = new StringBuffer();
		char[] chars = new char[1024];

		try {
			int len;
			while ((len = reader.read(chars)) != -1) {
				for (int i = 0; i < len; i++) {
					if (Character.isLetterOrDigit(chars[i]))
						buf.append(chars[i]);
				}
			}
		} catch (IOException e) {
			// A read error only prints. The letters read before it are still analyzed.
			System.out.println("KTupleAnalyzer : " + e.getMessage());
		}

		return buf.toString();
	}
}
