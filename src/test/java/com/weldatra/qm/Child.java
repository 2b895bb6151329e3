package com.weldatra.qm;

import java.sql.Connection;

import com.weldatra.Programs;

/**
 * A crawler run in a child JVM (Programs.runChild) while this JVM holds the SQL Server stand-in's database open, so
 * that this JVM serves it (H2 AUTO_SERVER) and stopping the child after its completion line leaves it usable.
 */
class Child {
	static String run(String database, String untilLine, Class<?> main, String... args) throws Exception {
		// Opened before the child starts and closed only after it stops, so the database stays
		// served for the whole run.
		Connection held = Programs.sqlserver(database);
		try {
			return Programs.runChild(untilLine, 60, main.getName(), args);
		} finally {
			held.close();
		}
	}
}
