/*
 * Read-only list that wraps each hit of a Lucene Hits in a QDocument when it is read. A null Hits
 * gives an empty list, and a failed lookup gives a null element.
 */
package com.weldatra.search;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Iterator;

import org.apache.lucene.search.Hits;

/**
 * The hits of a search as a list of QDocument.
 */
public class DocumentList extends AbstractList {
	Hits hits = null;

	public DocumentList(Hits hits) {
		this.hits = hits;
	}

	public Object get(int index) {
		try {
			return new QDocument(hits.doc(index));
		} catch (IOException e) {
			return null;
		}
	}

	public int size() {
		return hits == null ? 0 : hits.length();
	}

	public Iterator iterator() {
		return hits == null ? super.iterator() : new DocumentIterator(hits);
	}
}
