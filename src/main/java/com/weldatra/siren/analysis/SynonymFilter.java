package com.weldatra.siren.analysis;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * SynonymFilter<br>
 *	  Passes every token through and puts the synonyms given by a SynonymEngine
 *	  right after it, at the same position (positionIncrement 0).<br>
 */
public class SynonymFilter extends TokenFilter
{
	public static final String TOKEN_TYPE_SYNONYM = "SYNONYM";

	private SynonymEngine engine;
	/**
	 * Holds the synonyms of the last token returned. It is emptied before input is read again.
	 */
	private LinkedList<Token> synonymQueue = new LinkedList<Token>();

	public SynonymFilter(TokenStream in, SynonymEngine engine)
	{
		super(in);
		this.engine = engine;
	}

	public Token next() throws IOException
	{
		// synonyms of the previous token come first
		if (!synonymQueue.isEmpty())
		{
			// The original token always comes before its synonyms, and the next input token comes
			// after all of them.
			return synonymQueue.removeFirst();
		}

		Token t = input.next();
		if (null == t)
		{
			return null;
		}

		addAliasesToQueue(t);

		return t;
	}

	private void addAliasesToQueue(Token t) throws IOException
	{
		String[] synonyms = engine.getSynonyms(t.termText());
		// null means the term has no synonyms.
		if (null == synonyms)
		{
			return;
		}

		for (int i = 0; i < synonyms.length; i++)
		{
			// Synonyms take the original token's offsets, so they map back to the same source
			// text.
			Token syn = new Token(synonyms[i], t.startOffset(), t.endOffset(), TOKEN_TYPE_SYNONYM);
			syn.setPositionIncrement(0);
			synonymQueue.addLast(syn);
		}
	}
}
