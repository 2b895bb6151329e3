/*
 * Looks up an artist and track pair in Lucene indexes and grades the match. mapping first searches
 * on the analyzed artist name alone. It then adds the track text to the same query and searches
 * again, so the second hit must satisfy both. Each hit's artist name is rechecked with compare,
 * which analyzes both strings and requires a shared term at every token position. makeQuery builds
 * the queries, and one IndexSearcher, either given or opened over a MultiReader, serves all
 * searches.
 */
package com.weldatra.siren;

import com.weldatra.siren.analysis.SirenAnalyzer;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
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

public class SirenMapper {

	IndexSearcher is = null;

	public SirenMapper(IndexSearcher is){
		super();

		this.is = is;
	}

	/**
	 * Opens each path in order with IndexReader.open. Any failure throws IOException before the
	 * searcher exists.
	 */
	public SirenMapper(String[] indexPaths) throws IOException{
		super();

		// open multi indices
			IndexReader[] irs = new IndexReader[indexPaths.length];
			for(int i=0; i<indexPaths.length; i++)
				irs[i] = IndexReader.open(indexPaths[i]);
			MultiReader mr = new MultiReader(irs);
			is = new IndexSearcher(mr);
	}


	public MappingResult mapping(String artistnm, String tracknm) throws Exception, IOException, ParseException{
		// do mapping for artistnm track nm
         BooleanQuery bq = new BooleanQuery();
         bq.add(this.makeQuery("artistnm", artistnm), BooleanClause.Occur.MUST);

         MappingResult result = new MappingResult();

         // Only the top hit is used. When one is found, its artist fields are kept even if compare
         // fails, but quality becomes ARTIST_MATCHED only when compare succeeds. Otherwise quality
         // keeps MappingResult's own initial value.
         Hits hits = is.search(bq);

         if (hits.length() > 0 && hits.doc(0) != null){
 			result.setArtistId(hits.doc(0).getField("artistid").stringValue());
        	 result.setArtistName(hits.doc(0).getField("artistnm").stringValue());
        	 try {
        		 // The query text is analyzed with SirenAnalyzer(false) and the stored name with
        		 // SirenAnalyzer(true). On any exception the two names are printed and the
        		 // exception is rethrown.
        		 if (compare(artistnm, new SirenAnalyzer(false),
        			 hits.doc(0).getField("artistnm").stringValue(), new SirenAnalyzer(true))){
        			 result.setQuality(MappingResult.MappingQuality.ARTIST_MATCHED);
        		 }
        	 }
        	 catch (Exception e) {
        		 System.out.println(hits.doc(0).getField("artistnm").stringValue() + " vs. " + artistnm);
        		 throw (e);
        	 }
          }

         // Adding to the same BooleanQuery makes this search require both the artist terms and the
         // track terms in contents.
         bq.add(this.makeQuery("contents", tracknm), BooleanClause.Occur.MUST);
          // make query
          hits = is.search(bq);


          // A hit here overwrites the artist fields from the first search. It sets quality to
          // FULL_MATCHED or TRACK_MATCHED, replacing any ARTIST_MATCHED.
          if(hits.length() > 0 && hits.doc(0) != null){
  			result.setArtistId(hits.doc(0).getField("artistid").stringValue());
          	result.setTrackId(hits.doc(0).getField("trackid").stringValue());
          	  result.setArtistName(hits.doc(0).getField("artistnm").stringValue());
            result.setTrackName(hits.doc(0).getField("contents").stringValue());

                if (compare(artistnm, new SirenAnalyzer(false),
                    hits.doc(0).getField("artistnm").stringValue(), new SirenAnalyzer(true)))
                  result.setQuality(MappingResult.MappingQuality.FULL_MATCHED);
                  else
                    result.setQuality(MappingResult.MappingQuality.TRACK_MATCHED);
          }
          return result;
	}

	/**
	 * Analyzer 에 대해서 src와 target이 같은지 비교<br>
	 *
	 * @param src
	 * @param target
	 * @return 위치마다 겹치는 term이 있으면 true
	 * @throws IOException
	 */
	public boolean compare(String src, Analyzer srcAnalyzer, String target, Analyzer targetAnalyzer) throws IOException{
	    TokenStream tsSrc = srcAnalyzer.tokenStream("", new StringReader(src));
	    TokenStream tsTarget = targetAnalyzer.tokenStream("", new StringReader(target));

	    Token tk = null;

	    // token list of source
	    Vector vSrc = new Vector();

	    while ((tk = tsSrc.next()) != null) {
            vSrc.add(tk);
        }

	    // token list of target
	    Vector vTarget = new Vector();

	    while ((tk = tsTarget.next()) != null) {
            vTarget.add(tk);
        }

	    // Lengths count positions, not tokens, so streams with different stacked tokens can still
	    // be compared. Differing position counts return false at once.
	    int lenSrc_t = tokenStreamLength(vSrc);
	    int lenTarget_t = tokenStreamLength(vTarget);

	    if(lenSrc_t != lenTarget_t) return false;

	    Vector[] hSrc = new Vector[lenSrc_t];
	    Vector[] hTarget = new Vector[lenTarget_t];

	    for(int i = 0; i<lenSrc_t; i++) hSrc[i] = new Vector();
	    for(int i = 0; i<lenTarget_t; i++) hTarget[i] = new Vector();

	    Vector srcTermList;
	    Vector targetTermList;

	    // insert source token list into each hSrc List
	    int pos = -1;
	    // A token with increment above 0 starts the next position, while increment 0 stacks it on
	    // the current position. For example, increments 1,1,0 place tokens at positions 0,1,1.
	    for(int i = 0; i < vSrc.size(); i++){
	    	tk = (Token)vSrc.get(i);
	    	if(tk.getPositionIncrement()>0) pos++;
	    	hSrc[pos].add(tk.termText());
	    }

	    // insert target token list into each hTarget List
	    pos = -1;
	    for(int i = 0; i < vTarget.size(); i++){
	    	tk = (Token)vTarget.get(i);
	    	if(tk.getPositionIncrement()>0) pos++;
	    	hTarget[pos].add(tk.termText());
	    }


		for(int i = 0; i < hSrc.length; i++){
			srcTermList = hSrc[i];
			targetTermList = hTarget[i];
	    	String[] arr1 = new String[srcTermList.size()];
	    	String[] arr2 = new String[targetTermList.size()];

	    	for(int j = 0; j< arr1.length; j++)
	    		arr1[j] = (String)srcTermList.get(j);

	    	for(int j = 0; j< arr2.length; j++)
	    		arr2[j] = (String)targetTermList.get(j);

	    	// Every position must share at least one term. For example, source {saint} against
	    	// target {saint, st} passes that position.
	    	if(compareOr(arr1, arr2) == false) return false;

		}

		return true;
	}

	/**
	 * token list에 대한 length를 구한다.<br>
	 *
	 * @param ts
	 * @return
	 * @throws IOException
	 */
	public int tokenStreamLength(Vector ts) throws IOException{

			int len = 0;
			Token tk = null;

		    for(int i =0; i < ts.size(); i++){
		    	tk = (Token)ts.get(i);
	        	if(tk.getPositionIncrement()>0) len ++;
		    }

		    return len;
	}

	/**
	 * 두배열의 or 비교<br>
	 *
	 * @param arr1
	 * @param arr2
	 * @return
	 */
	public boolean compareOr(String[] arr1, String[] arr2){
    	boolean rtn = false;

    	// Returns true when any element of arr1 equals any element of arr2. The break leaves only
    	// the inner loop, which does not change the result. If either array is empty, the result
    	// is false.
    	for(int i = 0; i < arr1.length; i++){
	    	for(int j = 0; j< arr2.length; j++){
	    		if(arr1[i].equals(arr2[j])) {rtn = true;break;}
	    	}
    	}

    	return rtn;
	}


	private Query makeQuery(String field, String contents) throws IOException, ParseException{

          Analyzer analyzer = new SirenAnalyzer(false);

          TokenStream st = analyzer.tokenStream(field,
                  new StringReader(contents));

          BooleanQuery bq = new BooleanQuery();
          Token tk = null;
          // Each analyzed token becomes a required TermQuery on the given field. Text that yields
          // no tokens gives a BooleanQuery with no clauses.
          while ((tk = st.next()) != null) {
                  Query qr = null;

                  qr = new TermQuery(new Term(field, tk.termText()));

                  bq.add(qr, BooleanClause.Occur.MUST);

          }

          return bq;
	}

}
