/*
 * Builds Lucene boolean queries from plain query strings, without a query syntax. One instance
 * holds one BooleanQuery, and every parse and add method appends clauses to it, so calls build up
 * a single query that getQuery returns. Each clause joins with MUST for AND or SHOULD for OR.
 * Latin-range tokens of four or more characters become prefix wildcard queries, and shorter ones
 * exact term queries. Tokens come from the configured analyzer, or, in parse2, from a
 * SimpleAnalyzer split first.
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

public class QueryParserApply
{
    	public final static int OPERATOR_OR = 0;
	public final static int OPERATOR_AND = 1;
    	
    	Analyzer mAnalyzer;
    	String mField;
	/**
	 * Shared by all instance methods; it is never reset, so repeated parse calls keep adding
	 * clauses to the same query.
	 */
	BooleanQuery mQuery;
	private int mOperator = OPERATOR_AND; //AND 검색이 default

	/**
	 * A null analyzer means a CJKAnalyzer; a null, blank or literal "null" field name means
	 * "contents".
	 */
	public QueryParserApply(String field,Analyzer analyzer)
	{
	    if(analyzer == null)
		mAnalyzer = new CJKAnalyzer();
	    else
		mAnalyzer = analyzer;
	    
	    if(field == null || field.trim().length() == 0 || field.trim().equalsIgnoreCase("null"))
		mField = "contents";
	    else
		mField = field.trim();

	    mQuery = new BooleanQuery();
	    // The clause limit is static in Lucene, so this raises it to 8192 for every BooleanQuery
	    // in the JVM, not just this instance.
	    BooleanQuery.setMaxClauseCount(8192);
	}

	/**
	 * Delegates to QueryParserNoSyntax and does not touch any instance's accumulated query.
	 */
	public static Query parse(String startQuery,String field,Analyzer analyzer) throws ParseException
	{
		com.weldatra.lucene.QueryParserNoSyntax 	qp  = new com.weldatra.lucene.QueryParserNoSyntax(field, analyzer);
		return qp.parse(startQuery);
		
	}      	
	/**
	 * Collects all tokens the analyzer yields for the string; an IOException quietly ends the loop
	 * and the tokens read so far are returned.
	 */
	public Token[] tokensFromAnalysis(Analyzer analyzer, String queryStr, String field) {
		TokenStream stream;
		stream = analyzer.tokenStream(field, new StringReader(queryStr));
		
		ArrayList v = new ArrayList();
		Token t;
		
		try 
		{
			while (true) {
				t = stream.next();
				if (t == null) break;
				v.add(t);
			}
		} 
		catch (IOException e) 
		{
		}
		finally
		{
			try 
			{
				stream.close();
			}
			catch(Exception e)
			{
				
			}
				
		}
		
		return (Token[]) v.toArray(new Token[0]);
	}	
									
	/**
	 * Splits the trimmed query with SimpleAnalyzer first. Latin tokens become term or prefix
	 * clauses joined by the current operator. Each other token is re-analyzed by mAnalyzer into a
	 * sub-query of SHOULD terms, added as MUST whatever the operator, so at least one of its
	 * pieces must match.
	 */
	public Query parse2(String startQuery) throws ParseException
	{
		Term t ;
		String strToken ;
		Token[] strTokens;
		int i;
		TokenStream tokens = null;
		Token token = null;
		BooleanQuery subQuery = null;
		BooleanClause.Occur op ;
		
		if(mOperator == OPERATOR_AND)
		    op = BooleanClause.Occur.MUST;
		else
		    op = BooleanClause.Occur.SHOULD;
		
		// 데이터 사전 처리
		startQuery = startQuery.trim();
		// 데이터 사전 처리 - end
		
		strTokens = tokensFromAnalysis(new SimpleAnalyzer(),startQuery,mField);
		
		for(i = 0;i < strTokens.length;i++)
		{
		    strToken = strTokens[i].termText();
		    if( isLatinString(strToken)) 
		    {
			if(strToken.length() < 4 )
			{
			    t = new Term(mField, strToken);
			    mQuery.add(new TermQuery(t),op);
			}
			else
			{
			    t = new Term(mField, strToken + "*");
			    mQuery.add(new WildcardQuery(t),op);
			}
		    }
		    else
		    {
			subQuery = new BooleanQuery();
			tokens = mAnalyzer.tokenStream(mField, new StringReader(strToken));
			try 
			{
			    while ((token = tokens.next()) != null)
			    {
				t = new Term(mField, token.termText());
				subQuery.add(new TermQuery(t),BooleanClause.Occur.SHOULD);
			    }
			} 
			catch (IOException e)
			{
			}
			finally
			{
			    try 
			    {
				tokens.close();
			    }
			    catch(Exception e)
			    {
				
			    }
			    // Added from finally, so the sub-query joins the query even when reading tokens
			    // failed, possibly with no clauses.
			    mQuery.add(subQuery,BooleanClause.Occur.MUST);
			}
		    }
						
		}

		return mQuery;						
	}
	
	public Query parse(String startQuery) throws ParseException
	{
		// These overloads default to lowercasing, wildcards on, and the instance's current
		// operator.
		return parse(startQuery,mField,true,mOperator,true);
	}        

	public Query parse(String startQuery,String field) throws ParseException
	{
		return parse(startQuery,field,true,mOperator,true);
	}        

	public Query parse(String startQuery,String field,boolean isLowerCase) throws ParseException
	{
		return parse(startQuery,field,isLowerCase,mOperator,true);
	}        
		
	/**
	 * Analyzes the trimmed, optionally lowercased text and adds one clause per token. With
	 * wildcards on, a Latin token such as "woman" becomes "woman*", while "ane" (under four
	 * characters) and non-Latin tokens stay exact terms.
	 */
	public Query parse(String startQuery,String field,boolean isLowerCase,int operator,boolean useWildcard) throws ParseException
	{
		Term t ;
        	String strTerm = null;
		
		TokenStream tokens = null;
		Token token = null;
		BooleanClause.Occur op ;
		
		if(operator == OPERATOR_AND)
		    op = BooleanClause.Occur.MUST;
		else
		    op = BooleanClause.Occur.SHOULD;
		
		if(isLowerCase)
		    startQuery = startQuery.trim().toLowerCase();
		else
		    startQuery = startQuery.trim();
		
		tokens = mAnalyzer.tokenStream(field, new StringReader(startQuery));
		try 
		{
		    while ((token = tokens.next()) != null)
		    {
			strTerm = token.termText();
			if(useWildcard)
			{
			    if( isLatinString(strTerm)) 
			    {
				if(strTerm.length() < 4 )
				{
				    t = new Term(field, strTerm);
				    mQuery.add(new TermQuery(t),op);
				}
				else
				{
				    t = new Term(field, strTerm + "*");
				    mQuery.add(new WildcardQuery(t),op);
				}
			    }
			    else
			    {
				t = new Term(field, strTerm);
				mQuery.add(new TermQuery(t),op);
			    }
			}
			else
			{
			    t = new Term(field, strTerm);
			    mQuery.add(new TermQuery(t),op);
			}
		    }
		} 
		catch (IOException e)
		{
		    // An analysis failure is reported as a ParseException at offset 0; the stream is still
		    // closed in finally.
		    throw new ParseException(e.toString(),0);
		}
		finally
		{
		    try 
		    {
			tokens.close();
		    }
		    catch(Exception e)
		    {
			
		    }
		}
		
		return mQuery;						
	}
	
	
	public Query getQuery()
	{
		return mQuery;
	}

	/**
	 * Adds the whole trimmed string as one term, with no analysis, so the text must equal an
	 * indexed term exactly.
	 */
	public void addTermQuery(String startQuery,String field)
	{
		addTermQuery(startQuery,field,true,mOperator);
	}
	
	public void addTermQuery(String startQuery,String field,boolean isLowerCase)
	{
		addTermQuery(startQuery,field,isLowerCase,mOperator);
	}
	public void addTermQuery(String startQuery,String field,boolean isLowerCase,int operator)
        {
	    Term t ;
	    String strTerm = null;
	    BooleanClause.Occur op ;

	    if(operator == OPERATOR_AND)
		op = BooleanClause.Occur.MUST;
	    else
		op = BooleanClause.Occur.SHOULD;

	    if(isLowerCase)
		strTerm = startQuery.trim().toLowerCase();
	    else
		strTerm = startQuery.trim();				
												    
	    t = new Term(field, strTerm);
	    mQuery.add(new TermQuery(t),op);
        }

    	public void addWildcardQuery(String startQuery,String field)
	{
		addWildcardQuery(startQuery,field,true,mOperator);
	}
	
	public void addWildcardQuery(String startQuery,String field,boolean isLowerCase)
	{
		addWildcardQuery(startQuery,field,isLowerCase,mOperator);
	}
	
	/**
	 * Appends "*" to the whole trimmed string, with no length threshold and no analysis, then adds
	 * it with the chosen operator.
	 */
	public void addWildcardQuery(String startQuery,String field,boolean isLowerCase,int operator)
        {   
		Term t ;
        	String strTerm = null;
		BooleanClause.Occur op ;

		if(operator == OPERATOR_AND)
		    op = BooleanClause.Occur.MUST;
		else
		    op = BooleanClause.Occur.SHOULD;
		
		if(isLowerCase)
		    strTerm = startQuery.trim().toLowerCase() + "*";
		else
		    strTerm = startQuery.trim() + "*";
		
		t = new Term(field, strTerm);
		mQuery.add(new WildcardQuery(t),op);
	}
	
    	public void addBooleanQuery(String startQuery, String field)
	{
		addBooleanQuery(startQuery,field,true,mOperator);
	}
	
	public void addBooleanQuery(String startQuery, String field,boolean isLowerCase)
	{
		addBooleanQuery(startQuery,field,isLowerCase,mOperator);
	}
	
	/**
	 * Every token the analyzer yields is a SHOULD term inside one sub-query, which joins the main
	 * query with the chosen operator; under AND, a match needs at least one of those terms.
	 */
	public void addBooleanQuery(String startQuery, String field,boolean isLowerCase,int operator)
        {
		Term t ;
		String strTerm;
		BooleanClause.Occur op ;
		
		BooleanQuery booleanQuery;
		TokenStream tokenSteram = null;
		Token analToken = null;
		BooleanClause.Occur subOp = BooleanClause.Occur.SHOULD;
		
		if(operator == OPERATOR_AND)
		    op = BooleanClause.Occur.MUST;
		else
		    op = BooleanClause.Occur.SHOULD;
		
		if(isLowerCase)
		    strTerm = startQuery.trim().toLowerCase();
		else
		    strTerm = startQuery.trim();
		
		booleanQuery = new BooleanQuery();		
		tokenSteram = mAnalyzer.tokenStream(field, new StringReader(strTerm));
		
		try 
		{
		    while ( (analToken = tokenSteram.next()) != null)
		    {
			t = new Term(field, analToken.termText());
			booleanQuery.add(new TermQuery(t),subOp);
		    }
		}
		catch (IOException e)
		{
		}
		finally
		{
		    try 
		    {
			tokenSteram.close();
		    }
		    catch(Exception e)
		    {
			
		    }
		    mQuery.add(booleanQuery,op);
		}
	}      
	
	/**
	 * Returns true when every char is at most 255, so accented Latin-1 letters count as Latin and
	 * an empty string returns true.
	 */
	public boolean isLatinString(String strToken)
	{
		boolean isEnglish = true;
		for(int i = 0;i < strToken.length();i++)
			if( (int)(strToken.charAt(i)) > 255 )
			{
				isEnglish = false;
				break;
			}
		return isEnglish;
	}

	public void setOperator(int operator)
	{
	    // Any value outside OPERATOR_OR..OPERATOR_AND falls back to AND.
	    if( operator < OPERATOR_OR ||
		OPERATOR_AND < operator )
		operator = OPERATOR_AND;
	    
	    mOperator = operator;
	}
	
	public int getOperator()
        {
	    return mOperator;
	}
	
	/**
	 * Shows accumulation: qp1's two parse calls put clauses for "field" and "field2" into one
	 * printed query, and qp2 combines a parsed query with a boolean sub-query on "blogvendor".
	 */
	public static void main(String args[]) throws Exception 
	{
		String filter = null;
		String strQuery = "한 남자 두남자이다";
		if ( args.length > 0 ) 
			strQuery = args[0];
		
		
		QueryParserApply qp1 = new QueryParserApply("field",new CJKAnalyzer());
		qp1.parse(strQuery);
		qp1.parse(" 그런 남자 ane woman","field2");
		Query q = qp1.getQuery();
		System.out.println(q.toString());

		filter = "contents";
		strQuery = "김종국";
		
		QueryParserApply qp2 = new QueryParserApply(filter,null);
		if(filter.equals("artist"))
		    qp2.addTermQuery("artistl",strQuery,true);
		else
		    qp2.parse(strQuery);
		
		String blogVendor = "cyworld naver";    
		qp2.addBooleanQuery(blogVendor,"blogvendor");		    
		
		q = qp2.getQuery();
		System.out.println(q.toString());
	}
}
