package com.weldatra.lucene;

/**
 * The name that older configs give to SimpleDocumentIndexer.
 */
public class MergeDocumentIndexer extends SimpleDocumentIndexer {
	/**
	 * Adds no state or behaviour of its own.
	 */
	public MergeDocumentIndexer() {
	}
}
