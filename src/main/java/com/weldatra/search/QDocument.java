/*
 * Presents a Lucene Document through the Map interface so that map-based code can read a field's
 * value by name with get.
 */
package com.weldatra.search;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

public class QDocument implements java.util.Map {
	Document doc;
	int size = -1;

	public QDocument(Document doc) {
		this.doc = doc;
	}

	public int size() {
		// Counts the fields on the first call by walking the enumeration, then caches the result;
		// -1 means not yet counted.
		if (size == -1) {
			int count = 0;
			for (Enumeration e = doc.fields(); e.hasMoreElements();) {
				e.nextElement();
				count++;
			}

			size = count;
		}

		return size;
	}

	public boolean isEmpty() {
		if (doc == null || size() == 0) {
			return true;
		}

		return false;
	}

	public boolean containsKey(Object key) {
		return false;
	}

	public boolean containsValue(Object value) {
		return false;
	}

	/**
	 * Non-string keys and a null document both give null.
	 */
	public Object get(Object key) {
		if (doc != null && key instanceof String) {
			return doc.get((String) key);
		}

		return null;
	}

	public Object put(Object key, Object value) {
		return null;
	}

	public Object remove(Object key) {
		return null;
	}

	public void putAll(Map map) {

	}

	public void clear() {

	}

	public Set keySet() {
		return null;
	}

	public Collection values() {
		return null;
	}

	public Set entrySet() {
		return null;
	}
}
