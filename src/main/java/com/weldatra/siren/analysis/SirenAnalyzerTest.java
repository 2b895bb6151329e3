/*
 * Exercises SirenAnalyzer by printing to standard output rather than asserting. One test prints
 * the tokens of a sample sentence, another prints a similarity score for two strings, and
 * testMapping searches nine on-disk indexes for an artist and a track and prints the top hits.
 * makeQuery runs a phrase through the analyzer and requires every resulting term.
 */
package com.weldatra.siren.analysis;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.junit.Test;

public class SirenAnalyzerTest
{
    @Test
    public void testTokenStream() throws IOException
    {
        SirenAnalyzer anal = new SirenAnalyzer(true);
        
        String sampleText = "You're doin' it Now.";
        
        TokenStream stream = anal.tokenStream("test", new StringReader(sampleText));
        Token token = null;
        // Reads tokens until next() returns null, which marks the end of the stream.
        while ((token = stream.next()) != null)
        {
            System.out.println(token.termText());
        }
    }
    
    public void testGetSimilarity() throws IOException
    {
        SirenAnalyzer anal = new SirenAnalyzer(true);
        
        String sampleText = "come to me feat nicole scherzinger";
        String targetText = "Come To me ft Nicole Scherzing";
        
        System.out.println(anal.getSimilarity(sampleText, targetText));
    }

    @Test
    public void testMapping() throws IOException, ParseException {
    IndexReader[] irs = {
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingABC"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingDEF"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingGHI"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingJKL"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingMNO"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingPQR"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingSTU"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingVWX"),
      IndexReader.open("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingYZ-")
    };
    
    // Joins the nine indexes so that one IndexSearcher can search and score across all of them as
    // a single index.
    MultiReader mr = new MultiReader(irs);
    IndexSearcher is = new IndexSearcher(mr);
    String artist = "david";
    String track = "meet";
    BooleanQuery bq = new BooleanQuery();
    
    // Both field queries are required, so a hit must match the track words in contents and the
    // artist words in artistnm.
    bq.add(makeQuery("contents", track), BooleanClause.Occur.MUST);
    bq.add(makeQuery("artistnm", artist), BooleanClause.Occur.MUST);
    
    Hits hits = is.search(bq);
    System.out.println(hits.length());
    // Prints at most the first ten hits in score order, or fewer if the search found fewer.
    for(int i = 0; i < Math.min(hits.length(), 10); i++) {
      Document doc = hits.doc(i);
      
      System.out.print(hits.score(i) + "\t" + doc.getField("artistid").stringValue() + "\t" + doc.getField("trackid").stringValue() + "\t");
      System.out.print(hits.doc(i).getField("artistnm").stringValue());
      System.out.print("\t");
      System.out.println(hits.doc(i).getField("contents").stringValue());
    }
    }
    
    private Query makeQuery(String field, String contents) throws IOException, ParseException {
    Analyzer analyzer = new SirenAnalyzer(false);
    TokenStream st = analyzer.tokenStream(field, new StringReader(contents));
    BooleanQuery bq = new BooleanQuery();
    Token tk = null;
    // Each token becomes a required TermQuery on the same field, so a document must contain every
    // analyzed word; input that yields no tokens gives an empty BooleanQuery.
    while( (tk = st.next()) != null) {
      Query qr = null;
      qr = new TermQuery(new Term(field, tk.termText()));
      bq.add(qr, BooleanClause.Occur.MUST);
    }
    return bq;
    }
}
