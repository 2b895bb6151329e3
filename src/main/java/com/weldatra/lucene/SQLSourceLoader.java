/*
 * Turns each row of a JDBC result set into one Lucene document through a DocumentBuilder, passing
 * along a detail statement that may be null.
 */
package com.weldatra.lucene;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.lucene.document.Document;

/**
 * Makes one document of each row of a result set through a DocumentBuilder.
 */
public class SQLSourceLoader implements SourceLoader {
	protected ResultSet rs;
	protected DocumentBuilder builder;
	protected PreparedStatement detailStmt;
	/**
	 * Cached answer for the current row. Null means the cursor has not moved yet, so repeated
	 * hasNext calls advance it only once; a failing next() is printed and counts as the end of
	 * rows.
	 */
	private Boolean hasRow = null;

	public SQLSourceLoader(ResultSet rs, DocumentBuilder builder) {
		this(rs, builder, null);
	}

	public SQLSourceLoader(ResultSet rs, DocumentBuilder builder, PreparedStatement detailStmt) {
		this.rs = rs;
		this.builder = builder;
		this.detailStmt = detailStmt;
	}

	public boolean hasNext() {
		if (hasRow == null) {
			try {
				hasRow = Boolean.valueOf(rs.next());
			} catch (SQLException e) {
				System.out.println(e);
				hasRow = Boolean.FALSE;
			}
		}
		return hasRow.booleanValue();
	}

	public Document nextDocument() throws Exception {
		if (!hasNext()) return null;
		hasRow = null;
		return builder.newDocument(rs, detailStmt);
	}
}
