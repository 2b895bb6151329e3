/*
 * JUnit tests that run one batch pass over every section of a config file, optimize an existing
 * index, and query an index interactively. testSearch reads lines from standard input, lowercases
 * each one with LowercaseAnalyzer, and runs a fuzzy query on the "contents" field until "quit" is
 * entered.
 */
package com.weldatra.siren;

import com.weldatra.siren.analysis.LowercaseAnalyzer;
import com.weldatra.siren.analysis.SirenAnalyzer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.junit.Test;

public class IndexArtistMapTest {
	
	@Test
	public void testStart() {
		// Asserts nothing, and Start catches its own exceptions, so this passes whenever the call
		// returns.
		IndexArtistMap app = new IndexArtistMap();
		app.Start("c:/qboxproject/qboxlib/index4artistmap.xml", "all", "batch", 30000);
		
	}
	@Test
	public void testOptimize() {
	    try{
			IndexWriter writer = new IndexWriter("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\artistmap", new SirenAnalyzer(true));
		    writer.optimize();
		    writer.close();
	    } catch(Exception e){
	    	// Errors are printed rather than rethrown, so the test does not fail on them.
	    	System.out.println("optimize:" + e);
	    }
	}
	@Test
	public void testSearch() throws Exception
	  {
	    IndexSearcher is = new IndexSearcher("C:\\QBoxProject\\indices\\qboxindex\\indicesF\\artistmap");
	    String field = "contents";
	    String qs = "Adams lauz";

	    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	      
          while (true) {
            // The initial value of qs is overwritten by this first line.
            qs = in.readLine();
            if (qs.equalsIgnoreCase("quit"))
            	break;
            Analyzer analyzer = new LowercaseAnalyzer();
            TokenStream st = analyzer.tokenStream(field, new StringReader(qs));
            // Only the first token of the analyzed line becomes the search term.
            qs = st.next().termText();
             System.out.println("---"+qs+"---");
            // Wraps the term in a SirenFuzzyQuery on the contents field, passing 0.2f as the
            // second argument.
            Query query = new SirenFuzzyQuery(new Term(field, qs), 0.2f);

            Hits hits = is.search(query);

            System.out.println("results :" + hits.length());
            // Prints at most the first 50 hits, each with its stored contents value and score.
            for (int i = 0; i < Math.min(hits.length(), 50); i++) {
             System.out.println(hits.doc(i).getField("contents").stringValue() + "[" + hits.score(i) + "]");
            }
          }
	  }

}
