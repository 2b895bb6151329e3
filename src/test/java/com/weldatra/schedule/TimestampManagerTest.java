/*
 * Exercises TimestampManager against the qbox MySQL database, reached through a DataSource bound
 * under a JNDI name in Spring's in-memory naming context. Rows are written through one manager and
 * read back through a separate manager in rows().
 */
package com.weldatra.schedule;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

public class TimestampManagerTest {
	/** timestamp.jsp: t_sync rows through the JNDI DataSource; a second Update of the same job moves its date; freed managers give their connections back. */
	@Test
	public void updatesListsAndDeletesSyncRows() throws Exception {
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("com.mysql.jdbc.Driver");
		ds.setUrl("jdbc:mysql://localhost/qbox");
		ds.setUsername("qbox");
		// newInstance looks the DataSource up by this name, so the binding has to come before any
		// manager is created.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/qbox", ds);

		JobTimestamp stamp = new JobTimestamp();
		stamp.setSourceTable("t_qmusic");
		stamp.setTargetTable("musicindex");
		// A time-based operation name keeps this run's t_sync row apart from rows left behind by
		// earlier runs.
		stamp.setOperation("op" + System.currentTimeMillis());
		stamp.setLastUpdateDate(new SimpleDateFormat("yyyy-MM-dd").parse("2007-03-01"));
		TimestampManager manager = TimestampManager.newInstance("java:comp/env/jdbc/qbox");
		manager.Update(stamp);
		stamp.setLastUpdateDate(new SimpleDateFormat("yyyy-MM-dd").parse("2007-03-02"));
		manager.Update(stamp);
		assertEquals("t_qmusic musicindex 2007-03-02;", rows(stamp.getOperation()));

		manager.Delete(stamp);
		assertEquals("", rows(stamp.getOperation()));
		manager.freeAllResources();
		assertEquals(0, ds.getNumActive());
	}

	/**
	 * Loads every timestamp through a fresh manager and keeps only the rows whose operation
	 * matches, joined as source, target and date followed by a semicolon. It returns an empty
	 * string when no row matches.
	 */
	static String rows(String op) throws Exception {
		TimestampManager manager = TimestampManager.newInstance("java:comp/env/jdbc/qbox");
		manager.loadAllTimestamp();
		StringBuilder rows = new StringBuilder();
		for (Iterator it = manager.getItems().iterator(); it.hasNext();) {
			JobTimestamp row = (JobTimestamp) it.next();
			if (op.equals(row.getOperation()))
				rows.append(row.getSourceTable() + " " + row.getTargetTable() + " " + row.getLastUpdateDate() + ";");
		}
		// This manager is freed as well, so that the test's check of zero active connections
		// holds.
		manager.freeAllResources();
		return rows.toString();
	}
}
