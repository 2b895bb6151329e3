/*
 * Iterator-style document source: call hasNext before each nextDocument.
 */
package com.weldatra.lucene;

import org.apache.lucene.document.Document;

public interface SourceLoader {
	public boolean hasNext();

	public Document nextDocument() throws Exception;
}
