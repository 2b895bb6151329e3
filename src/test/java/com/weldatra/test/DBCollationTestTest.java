package com.weldatra.test;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

/** DBCollationTest (a harness): creates CollationJTB in SQL Server's testSS with column collations and lists it in four orders. */
public class DBCollationTestTest {
	@Test
	public void listsTheTableInFourOrders() throws Exception {
		// Dropped first so the harness creates the table anew. IF EXISTS keeps a first run from
		// failing.
		Programs.sql(Programs.sqlserver("testSS"), "DROP TABLE IF EXISTS CollationJTB");
		String out = Programs.run(DBCollationTest.class).replace("\r", "");
		assertTrue(out, out.contains("==== ORDER : Latin\n") && out.contains("==== ORDER : DB default\n"));
		assertTrue(out, out.contains("a\ta\ta\ta\n") && out.contains("라\t라\t라\t라\n") && out.contains("가\t가\t가\t가\n"));
		// Exactly four rule lines in the output split it into five pieces.
		assertTrue(out, out.split("================================").length == 5);
	}
}
