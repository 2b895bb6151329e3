/*
 * Walks a Lucene Hits result from a start index up to, but not including, an end index, wrapping
 * each hit's document in a QDocument so its fields can be read by name.
 */
package com.weldatra.search;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.search.Hits;

public class DocumentIterator implements Iterator {
	Hits hits = null;

	int idx = 0;
	int start = 0;
	int end = 0;

	public DocumentIterator(Hits hits) {
		this(hits, 0, hits.length());
	}

	public DocumentIterator(Hits hits, int start, int end) {
		this.hits = hits;
		this.start = start;
		this.end = end;
		this.idx = start;
	}

	public boolean hasNext() {
		if (hits != null && idx < end && idx < hits.length()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null instead of throwing when the range is used up or when loading the document
	 * fails.
	 */
	public Object next() {
		try {
			if (hits != null && idx < end && idx < hits.length()) {
				return new QDocument(hits.doc(idx++));
			} else {
				return null;
			}

		} catch (IOException e) {
			return null;
		}
	}

	public void remove() {

	}
}
