/*
 * Abstract loader contract: import from a directory through a database connection, returning an
 * int count.
 */
package com.weldatra.siren;

import java.sql.Connection;

public abstract class ChartLoader {

	public ChartLoader() {
	}

	abstract public int load(Connection pConn, String pDir) throws Exception;

}
