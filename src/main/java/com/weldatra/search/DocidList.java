/*
 * Read-only list of the Lucene document numbers in a Hits, as Integers. A null Hits gives size 0,
 * and a failed lookup gives a null element.
 */
package com.weldatra.search;

import java.io.IOException;
import java.util.AbstractList;

import org.apache.lucene.search.Hits;

/**
 * The document numbers of the hits of a search.
 */
public class DocidList extends AbstractList {
	Hits hits = null;

	public DocidList(Hits hits) {
		this.hits = hits;
	}

	public Object get(int index) {
		try {
			return new Integer(hits.id(index));
		} catch (IOException e) {
			return null;
		}
	}

	public int size() {
		return hits == null ? 0 : hits.length();
	}
}
