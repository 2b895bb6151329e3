package com.weldatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.Test;

import com.weldatra.Programs;

/** DupicateMSSQL (a harness): IF EXISTS ... UPDATE ... ELSE INSERT twice on SQL Server's w_duptest: inserts, then counts up. */
public class DupicateMSSQLTest {
	@Test
	public void insertsThenCountsUp() throws Exception {
		// Emptied so the first call must take the INSERT branch.
		Programs.sql(Programs.sqlserver("AnyBGM"), "DELETE FROM w_duptest");
		String out = Programs.run(DupicateMSSQL.class).replace("\r", "");
		assertTrue(out, out.contains("Return Value = 1\nReturn Value = 1\n"));
		ResultSet rs = Programs.sqlserver("AnyBGM").createStatement().executeQuery("SELECT dupID, dupCNT FROM w_duptest");
		assertTrue(rs.next());
		// This should be one row whose count is 2: the insert sets it to 1 and the second call
		// adds one.
		assertEquals("1 2", rs.getInt(1) + " " + rs.getInt(2));
		rs.getStatement().getConnection().close();
	}
}
