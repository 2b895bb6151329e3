/*
 * Contract for removing index documents keyed by ResultSet rows. Implementations open an index by
 * path or Directory, delete, then close. setIndexName only records a label.
 */
package com.weldatra.lucene;

import java.io.IOException;
import java.sql.ResultSet;

import org.apache.lucene.store.Directory;

public interface DocumentDeleter {

	public abstract void openIndex(String indexPath) throws IOException;

	public abstract void openIndex(Directory directory) throws IOException;

	public abstract void closeIndex() throws IOException;

	public abstract int deleteIndex(ResultSet rs) throws Exception;

	/**
	 * Handles the single current row, whereas deleteIndex walks all remaining rows.
	 */
	public abstract int deleteIndexAt(ResultSet rs) throws Exception;

	public abstract void setIndexName(String indexName);

}
