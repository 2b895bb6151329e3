/*
 * Contract for turning the current ResultSet row into one Lucene Document. Each subclass picks the
 * columns and fields it needs.
 */
package com.weldatra.lucene;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.lucene.document.Document;

public abstract class DocumentBuilder {

	abstract public Document newDocument(ResultSet rs, PreparedStatement detailStmt) throws SQLException;
}
