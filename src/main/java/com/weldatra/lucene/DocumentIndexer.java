/*
 * Contract for writing documents into an index. An index is opened by path or Directory,
 * optionally with an Analyzer. makeIndex feeds it from a SourceLoader and returns a count.
 * closeIndex finishes the work, and setOptimizeType sets a flag consulted by implementations.
 */
package com.weldatra.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.store.Directory;

public interface DocumentIndexer {

	public abstract void openIndex(String indexPath) throws IOException;

	public abstract void openIndex(String indexPath, Analyzer analyzer) throws IOException;

	public abstract void openIndex(Directory directory) throws IOException;

	public abstract void openIndex(Directory directory, Analyzer analyzer) throws IOException;

	public abstract void closeIndex() throws IOException;

	public abstract int makeIndex(SourceLoader sourceLoader) throws Exception;

	public abstract void setIndexName(String indexName);

	public abstract void setOptimizeType(boolean optimizeType);

}
