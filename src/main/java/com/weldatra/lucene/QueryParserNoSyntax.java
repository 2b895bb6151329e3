/*
 * Builds a Lucene BooleanQuery from free text with no query syntax. The text is run through an
 * analyzer, and each resulting token becomes a clause; Latin-1 tokens of four or more characters
 * become prefix wildcards. Every parse variant and add method appends to the one BooleanQuery held
 * in mQuery, so clauses pile up across calls on the same instance, and getQuery returns that
 * accumulated result.
 */
package com.weldatra.lucene;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class QueryParserNoSyntax {
	public static final int DEFAULT_OPERATOR_OR = 0;
	public static final int DEFAULT_OPERATOR_AND = 1;

	/**
	 * Chooses MUST or SHOULD for parse2 and for the parse overloads that take no explicit
	 * operator; setOperator keeps it at 0 or 1.
	 */
	private int operator = DEFAULT_OPERATOR_AND;

	Analyzer mAnalyzer;

	String mField;

	BooleanQuery mQuery;

	public QueryParserNoSyntax(String field, Analyzer analyzer) {
		if (analyzer == null) {
			mAnalyzer = new CJKAnalyzer();
		} else {
			mAnalyzer = analyzer;
		}
		
		// A blank field, or the literal text "null" in any case, falls back to "contents", so "
		// Null " searches contents.
		if (field == null || field.trim().length() == 0 || field.trim().equalsIgnoreCase("null")) {
			mField = "contents";
		} else {
			mField = field.trim();
		}
		
		mQuery = new BooleanQuery();
		// The clause limit is a static setting, so this raises it to 8192 for every BooleanQuery
		// in the process, not only this parser's.
		BooleanQuery.setMaxClauseCount(8192);
	}

	public static Query parse(String query, String field, Analyzer analyzer)
			throws ParseException {
		QueryParserNoSyntax parser = new QueryParserNoSyntax(field, analyzer);
		return parser.parse(query);
	}
	
	/**
	 * Reads the analyzer's whole token stream into an array and closes the stream on every path.
	 */
	public Token[] tokensFromAnalysis(Analyzer analyzer, String queryStr, String field) {
		TokenStream stream = analyzer.tokenStream(field, new StringReader(queryStr));
		ArrayList<Token> tokenList = new ArrayList<Token>();
		try {
			Token token;
			while ((token = stream.next()) != null) {
				tokenList.add(token);
			}
		} catch (java.io.IOException ioex) {
			// return the tokens read so far
		} finally {
			try { stream.close(); } catch(Exception e) {}
		}
		return (Token[]) tokenList.toArray(new Token[0]);
	}

	/**
	 * Splits the text with SimpleAnalyzer first, then handles each piece by script. Latin-1 pieces
	 * follow the operator with the same four-character prefix rule as parse. Any other piece is
	 * analyzed again by mAnalyzer, and its terms are ORed inside a sub-query that is always
	 * required, whatever the operator.
	 */
	public Query parse2(String queryStr) throws ParseException {
		BooleanClause.Occur occur = (operator == DEFAULT_OPERATOR_AND) ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
		queryStr=queryStr.trim();
		
		Token[] tokens = tokensFromAnalysis(new SimpleAnalyzer(), queryStr, mField);
		for (int n=0; n<tokens.length; n++) {
			String tokenStr = tokens[n].termText();
			if (isLatinString(tokenStr)) {
				if (tokenStr.length() < 4) {
					mQuery.add(new TermQuery(new Term(mField, tokenStr)), occur);
				} else {
					mQuery.add(new WildcardQuery(new Term(mField, tokenStr + "*")), occur);
				}
			} else {
				BooleanQuery subQuery = new BooleanQuery();
				TokenStream st = mAnalyzer.tokenStream(mField, new StringReader(tokenStr));
				Token tk = null;
				try {		
					while ((tk = st.next()) != null) {
						subQuery.add(
								new TermQuery(new Term(mField, tk.termText())),
								BooleanClause.Occur.SHOULD);
					}
				} catch (IOException ie) {
				} finally {
					try { st.close(); } catch(Exception e) {}
					// Runs in finally, so the required sub-query is added even if analysis stopped
					// part way, holding whatever terms were read.
					mQuery.add(subQuery, BooleanClause.Occur.MUST);					
				}
			}

		}
		return mQuery;
		
	}
	
	public Query parse(String queryStr) throws ParseException {
		return parse(queryStr, mField, true);
	}

	public Query parse(String queryStr, String field) throws ParseException {
		return parse(queryStr, field, true);
	}

	public Query parse(String queryStr, String queryField, boolean isNoCase)
			throws ParseException {
		return parse(queryStr, queryField, isNoCase, operator);
	}

	/**
	 * Lowercasing, when asked for, happens before analysis. With op 0, "ane woman" yields
	 * field:ane exact and field:woman* as two SHOULD clauses.
	 */
	public Query parse(String queryStr, String queryField, boolean isNoCase, int op)
			throws ParseException {
		BooleanClause.Occur occur = (op == DEFAULT_OPERATOR_AND) ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
		
		if (isNoCase) {
			queryStr = queryStr.trim().toLowerCase();
		} else {
			queryStr = queryStr.trim();
		}

		TokenStream st = mAnalyzer.tokenStream(queryField, new StringReader(queryStr));
		Token tk = null;

		String term = null;
		try {		
			while ((tk = st.next()) != null) {
				term = tk.termText();
				if (isLatinString(term)) {
					if (term.length() <4 ) {
						mQuery.add(new TermQuery(new Term(queryField, term)), occur);
					} else {
						mQuery.add(new WildcardQuery(new Term(queryField, term + "*")), occur);
					}
				} else {
					// Tokens with any character above 255 always stay exact terms, whatever their
					// length.
					mQuery.add(new TermQuery(new Term(queryField, term)), occur);
				}
			}
		} catch(IOException ie) {
			// Surfaces as a ParseException at offset 0; clauses added before the failure stay in
			// mQuery.
			throw new ParseException(ie.toString(), 0);
		} finally {
			try {
				st.close();
			} catch(Exception e) {}
		}

		return mQuery;
	}

	public Query getQuery() {
		return mQuery;
	}

	public void addTermQuery(String field, String term, boolean opMode) {
		addTermQuery(field, term, opMode, true);
	}

	/**
	 * opMode true means MUST and false means SHOULD. The term is only trimmed and optionally
	 * lowercased, never analyzed.
	 */
	public void addTermQuery(String field, String term, boolean opMode,
			boolean isNoCase) {
		int operVal = opMode ? DEFAULT_OPERATOR_AND : DEFAULT_OPERATOR_OR;
		String strTerm = isNoCase ? term.trim().toLowerCase() : term.trim();
		BooleanClause.Occur occur = (operVal == DEFAULT_OPERATOR_AND) ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
		mQuery.add(new TermQuery(new Term(field, strTerm)), occur);
	}

	public void addWildcardQuery(String field, String term, boolean opMode) {
		addWildcardQuery(field, term, opMode, true);
	}

	/**
	 * The trimmed term is used verbatim as the pattern, so the caller supplies any * or ? itself.
	 */
	public void addWildcardQuery(String field, String term, boolean opMode,
			boolean isNoCase) {
		int operVal = opMode ? DEFAULT_OPERATOR_AND : DEFAULT_OPERATOR_OR;
		String strTerm = isNoCase ? term.trim().toLowerCase() : term.trim();
		BooleanClause.Occur occur = (operVal == DEFAULT_OPERATOR_AND) ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
		mQuery.add(new WildcardQuery(new Term(field, strTerm)), occur);
	}

	public void addBooleanQuery(String field, String term, boolean opMode) {
		addBooleanQuery(field, term, opMode, true);
	}

	/**
	 * Each token from mAnalyzer becomes an optional term in one sub-query, which is added as a
	 * single clause under opMode; the sub-query goes in even if analysis stops early.
	 */
	public void addBooleanQuery(String field, String term, boolean opMode,
			boolean isNoCase) {
		int operVal = opMode ? DEFAULT_OPERATOR_AND : DEFAULT_OPERATOR_OR;
		String strTerm = isNoCase ? term.trim().toLowerCase() : term.trim();
		BooleanClause.Occur occur = (operVal == DEFAULT_OPERATOR_AND) ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
		
		BooleanQuery booleanQuery = new BooleanQuery();
		TokenStream tokenSteram = mAnalyzer.tokenStream(field, new StringReader(strTerm));
		Token analToken = null;
		try {
			while ((analToken = tokenSteram.next()) != null) {
				booleanQuery.add(new TermQuery(new Term(field, analToken
						.termText())), BooleanClause.Occur.SHOULD);
			}
		} catch (IOException e) {
		} finally {
			try {
				tokenSteram.close();
			} catch(Exception e) {}
			mQuery.add(booleanQuery, occur);
		}
	}

	/**
	 * Latin means every char code is 255 or below. The loop stops at the first higher code, and an
	 * empty string counts as Latin.
	 */
	public boolean isLatinString(String str) {
		boolean isLatin = true;
		for (int i = 0; i < str.length() && isLatin == true; i++) {
			if ((int) str.charAt(i) > 255)
				isLatin = false;
		}
		return isLatin;
	}
	
	
	public void setOperator(int op)
	{
		// Any value outside 0..1 becomes AND, so setOperator(5) and setOperator(-1) both store 1.
		if(op < 0 || DEFAULT_OPERATOR_AND <op)
			op = DEFAULT_OPERATOR_AND;
		operator = op;
	}
	
	public int getOperator()
	{
		return operator;
	}

	public static void main(String args[]) throws Exception {
		String queryString = "한 남자 두남자이다";
		if (args.length > 0) {
			queryString = args[0];
		}
		
		QueryParserNoSyntax qp1 = new QueryParserNoSyntax("field", new CJKAnalyzer());
		Query q1 = qp1.parse(queryString);
		// Reuses qp1, so these field2 clauses are appended to those from the first parse, and the
		// printed query holds both.
		q1 = qp1.parse(" 그런 남자 ane woman", "field2");
		Query q = qp1.getQuery();
		System.out.println( q.toString() );		
		
		String filter = "contents";
		String searchVal = "김종국";
		QueryParserNoSyntax qp2 = new QueryParserNoSyntax(filter, null);
		if ( filter.equals("artist") == true) {
			qp2.addTermQuery("artistl", searchVal, true);
		} else {
			qp2.parse(searchVal);
		}
		String blogVendor ="cyworld naver";
		qp2.addBooleanQuery("blogvendor", blogVendor, true);
		q = qp2.getQuery();
		System.out.println( q.toString() );
		
	}

}
