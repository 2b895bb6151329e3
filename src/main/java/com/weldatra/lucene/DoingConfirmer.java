/*
 * Existence check for a row that currently accepts every row, returning true regardless of its
 * arguments.
 */
package com.weldatra.lucene;

import java.sql.ResultSet;
import java.sql.Statement;

public class DoingConfirmer {

	public boolean isExist(ResultSet rs, Statement detailStmt) throws Exception{
		
		boolean bExist = true;
		
		return bExist;
	}
}
