package com.weldatra.lucene;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Filter;

/**
 * Filter by an external yes/no map : document i passes when
 * accessor.isPass(stored value of fieldName in document i) is true.
 * Deleted documents and documents without the field never pass.
 */
public class ExternalFilter extends Filter {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: only fieldName is serialized with the filter, not the accessor.
	 */
	private transient IExternalAccessor accessor;
	private String fieldName;

	public ExternalFilter(IExternalAccessor accessor, String fieldName) {
		super();
		this.accessor = accessor;
		this.fieldName = fieldName;
	}

	public BitSet bits(IndexReader reader) throws IOException {
		int maxDoc = reader.maxDoc();
		BitSet bits = new BitSet(maxDoc);

		// load only the field to check
		FieldSelector selector = new MapFieldSelector(new String[] { fieldName });

		for (int i = 0; i < maxDoc; i++) {
			if (reader.isDeleted(i))
				continue;

			// Only fieldName is loaded, so each document read costs one stored field and not the
			// whole document.
			Document doc = reader.document(i, selector);
			String value = doc.get(fieldName);
			if (value == null)
				continue;

			try {
				if (accessor.isPass(value))
					bits.set(i);
			} catch (Exception e) {
				// Any accessor failure aborts the whole filter. No partial bit set is returned;
				// the IOException carries the field, the value and the cause.
				IOException ioe = new IOException("ExternalFilter : " + fieldName + "=" + value + " : " + e);
				ioe.initCause(e);
				throw ioe;
			}
		}

		return bits;
	}
}
