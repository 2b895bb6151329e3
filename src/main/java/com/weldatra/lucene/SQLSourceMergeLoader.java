package com.weldatra.lucene;

import java.sql.ResultSet;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;

/**
 * Merges consecutive rows of the same dockey into one document: the fields of the
 * later rows are added to the first row's document.
 */
public class SQLSourceMergeLoader extends SQLSourceLoader {
	/**
	 * The first document of the next dockey group, read ahead while detecting the key change.
	 */
	private Document pending = null;

	public SQLSourceMergeLoader(ResultSet rs, DocumentBuilder builder) {
		super(rs, builder);
	}

	public boolean hasNext() {
		return pending != null || super.hasNext();
	}

	public Document nextDocument() throws Exception {
		Document doc = pending != null ? pending : super.nextDocument();
		pending = null;
		if (doc == null) return null;

		String dockey = doc.get("dockey");
		while (super.hasNext()) {
			Document next = super.nextDocument();
			// Only adjacent rows merge, so rows must come ordered by dockey. A document without
			// dockey is never merged.
			if (dockey == null || !dockey.equals(next.get("dockey"))) {
				pending = next;
				break;
			}
			for (Iterator it = next.getFields().iterator(); it.hasNext();) {
				Fieldable field = (Fieldable) it.next();
				// The later rows' dockey fields are skipped, so the merged document keeps exactly
				// one.
				if (!field.name().equals("dockey"))
					doc.add(field);
			}
		}
		return doc;
	}
}
