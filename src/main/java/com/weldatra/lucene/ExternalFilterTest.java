/*
 * JUnit test that runs a filtered term search over two local index directories read together
 * through a MultiReader. The filter is an ExternalFilter built from a FileAccessor and the field
 * name trackid. The test prints the hit count, the first hit's artistnm, and the elapsed
 * milliseconds. It makes no assertions, so it passes whenever no exception is thrown.
 */
package com.weldatra.lucene;

import java.util.Date;

import junit.framework.TestCase;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;

public class ExternalFilterTest extends TestCase {
	
	public ExternalFilterTest(String arg0) {
		super(arg0);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testBits() throws Exception
	{
		System.out.println("Start filtering : ");
		
	    Date start = new Date();
	    
	    String TrackIndexLocation00 = "D:\\QBOX\\indicesQM\\qmtrackindex00";
	    String TrackIndexLocation01 = "D:\\QBOX\\indicesQM\\qmtrackindex01";
	    String TrackIndexLocation02 = "D:\\QBOX\\indicesQM\\qmtrackindex02";
	    String TrackIndexLocation03 = "D:\\QBOX\\indicesQM\\qmtrackindex03";
	    String TrackIndexLocation04 = "D:\\QBOX\\indicesQM\\qmtrackindex04";
	    String TrackIndexLocation05 = "D:\\QBOX\\indicesQM\\qmtrackindex05";
	    String TrackIndexLocation06 = "D:\\QBOX\\indicesQM\\qmtrackindex06";
	    String TrackIndexLocation07 = "D:\\QBOX\\indicesQM\\qmtrackindex07";
	    String TrackIndexLocation08 = "D:\\QBOX\\indicesQM\\qmtrackindex08";
	    String TrackIndexLocation09 = "D:\\QBOX\\indicesQM\\qmtrackindex09";
	    
		// Index Search Read
	    IndexSearcher 		searcher = null;
	    // Only the last two of the ten locations declared above are searched.
	    String[] indexNames = new String[2];
	    indexNames[0] = TrackIndexLocation08;
	    indexNames[1] = TrackIndexLocation09;
	    
	    IndexReader[] irs = new IndexReader[indexNames.length];
	    for(int i =0; i < indexNames.length; i++){
	    	irs[i] =  IndexReader.open(indexNames[i]);
	    }
	    
	    MultiReader mr = new MultiReader(irs);
	    searcher = new IndexSearcher(mr);
	    
	    // The accessor holds an open file from construction onward. It is closed near the end of
	    // the test, and that close also prints its lookup count.
	    FileAccessor accessor = new FileAccessor("c:/code1.txt");
	    Filter filter = new ExternalFilter(accessor, "trackid");
	    Term t = new Term("artistid", "0000029159");
	    TermQuery query = new TermQuery(t);
	    Hits hits = searcher.search(query, filter);
	    System.out.println("hits.length():" + hits.length());
	    // hits.doc(0) is read only when there is at least one hit.
	    if (hits.length() > 0)
	    	System.out.println("aritstnm:" + hits.doc(0).get("artistnm"));
	    
	    accessor.close();
	    
	    Date end = new Date();
	    
	    // Elapsed time covers opening the readers, the search and the close.
	    System.out.print(end.getTime() - start.getTime());
	    System.out.println(" total milliseconds");
	}
}
