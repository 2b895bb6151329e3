/*
 * Maps an album name to an album id by fuzzy lookup over an in-memory Lucene index. The
 * constructor indexes every name/id pair once. find then passes the query text through the same
 * analyze step used at indexing, so both sides compare one whole-name term built the same way, and
 * it returns the id of the top hit.
 */
package com.weldatra.siren.mapper;

import com.weldatra.siren.SirenFuzzyQuery;
import com.weldatra.siren.analysis.SirenAnalyzer;

import java.io.StringReader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

public class SimilarAlbum {
	private Directory ramDir = new RAMDirectory();

	/**
	 * Each row must hold the name at index 0 and the id at index 1, and a shorter row throws.
	 * Passing true as the third IndexWriter argument creates a fresh index in ramDir.
	 */
	public SimilarAlbum(String[][] albumlist) throws Exception {
		IndexWriter writer = new IndexWriter(ramDir, new SirenAnalyzer(true),
				true);

		for (int i = 0; i < albumlist.length; i++) {
			Document doc = new Document();

			System.out.println(albumlist[i][1]);
			System.out.println(albumlist[i][0]);
			doc.add(new Field("albumid", albumlist[i][1], Field.Store.YES,
					Field.Index.UN_TOKENIZED));
			doc.add(new Field("albumnm", analyze(albumlist[i][0]), Field.Store.NO,
					Field.Index.UN_TOKENIZED));
			writer.addDocument(doc);
		}
		writer.optimize();
		writer.close();
	}

	public String find(String albumnm) throws Exception {
		IndexSearcher s = new IndexSearcher(IndexReader.open(this.ramDir));
		albumnm = analyze(albumnm);
		// 0.1f is passed as the query's second argument. Only the highest-ranked hit is read, so
		// duplicate names yield just one of their ids, and null means nothing matched.
		Hits hits = s.search(new SirenFuzzyQuery(new Term("albumnm", albumnm), 0.1f));
		if (hits.length() > 0)
			return hits.doc(0).getField("albumid").stringValue();
		else
			return null;
	}

	/** the whole name as one term, in the form that both the index and find use */
	private static String analyze(String albumnm) throws Exception {
		SirenAnalyzer analyzer = new SirenAnalyzer(true);
		StringBuffer sb = new StringBuffer();
		TokenStream ts = analyzer.tokenStream("albumnm", new StringReader(
				albumnm));
		Token tk = null;
		while ((tk = ts.next()) != null) {
			sb.append(" " + tk.termText());
		}
		return sb.toString();
	}
}
