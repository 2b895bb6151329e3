/*
 * Clears one month of data in both MySQL databases and inserts play, query and fail logs into
 * qbox. It then runs SummaryLogData four times with date-range properties and checks the rows
 * copied into qboxstat, the daily and monthly sums per hour, and the job audit rows.
 */
package com.weldatra.summary;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.weldatra.Programs;

/** SummaryLogData: a day's play and search logs copied from qbox to qboxstat and summed per hour (per month on the 1st). */
public class SummaryLogDataTest {
	/** src/main/resources/<execType>.properties with the dates set, as a resource in the test classes' folder (the program reads the classpath). */
	static String properties(String execType, String start, String end) throws Exception {
		// The folder the test classes load from is on the classpath, so a properties file written
		// there can be read as a resource.
		File classes = new File(SummaryLogDataTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Read as ISO-8859-1, the encoding of Properties files, so every byte becomes one char.
		String text = new String(Files.readAllBytes(new File("src/main/resources/" + execType + ".properties").toPath()), "ISO-8859-1");
		// The template is expected to hold empty StartDate= and EndDate= lines; if either line is
		// missing or already has a value, replace leaves it as it is and the program reads the
		// template's value.
		Programs.write(new File(classes, "summary-" + execType + ".properties").getPath(),
			text.replace("StartDate=\n", "StartDate=" + start + "\n").replace("EndDate=\n", "EndDate=" + end + "\n"));
		return "summary-" + execType + ".properties";
	}

	/**
	 * Joins each row's columns with a space and ends each row with '|': a single count of 4 gives
	 * "4|", and no rows gives the empty string.
	 */
	static String rows(Statement st, String sql) throws Exception {
		ResultSet rs = st.executeQuery(sql);
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows.append(i > 1 ? " " : "").append(rs.getString(i));
			rows.append('|');
		}
		return rows.toString();
	}

	@Test
	public void summarisesPlaysAndTerms() throws Exception {
		String mar = "dt >= '2007-03-01' AND dt < '2007-04-01'";
		// Both databases hold t_ tables, and each is cleared for the month so that a rerun starts
		// from the same state.
		for (String db : new String[] {"qbox", "qboxstat"}) {
			Programs.sql(Programs.mysql(db), "DELETE FROM t_playlog WHERE " + mar, "DELETE FROM t_queryterm WHERE " + mar,
				"DELETE FROM t_failterm WHERE " + mar);
		}
		Programs.sql(Programs.mysql("qboxstat"), "DELETE FROM s_playlog WHERE YMD LIKE '200703%'", "DELETE FROM s_queryterm WHERE YMD LIKE '200703%'",
			"DELETE FROM s_failterm WHERE YMD LIKE '200703%'", "DELETE FROM AuditJob WHERE postStartDate LIKE '2007-03%'");
		Programs.sql(Programs.mysql("qbox"), "INSERT INTO t_playlog(dt, songtitle, artistname, ipaddr) VALUES ('2007-03-01 10:05', 'Sum Song', 'Sum Band', '1'),"
				+ " ('2007-03-01 10:06', 'Sum Song', 'Sum Band', '2'), ('2007-03-01 10:07', 'Sum Song', 'Sum Band', '3'),"
				+ " ('2007-03-01 11:00', '둘째 곡', 'Sum Band', '1'), ('2007-03-02 01:00', 'Sum Song', 'Sum Band', '1')",
			"INSERT INTO t_queryterm(term, dt, qtype, ip) VALUES ('sum검색', '2007-03-05 09:00', 'A', '1'), ('sum검색', '2007-03-05 09:10', 'A', '2')",
			"INSERT INTO t_failterm(term, dt, qtype, ip) VALUES ('sumfail', '2007-03-05 09:30', 'A', '1')");

		Programs.run(SummaryLogData.class, "playlog", properties("playlog", "2007-03-01", "2007-03-02"));
		Programs.run(SummaryLogData.class, "playlog", properties("playlog", "2007-03-31", "2007-04-01"));
		Programs.run(SummaryLogData.class, "queryterm", properties("queryterm", "2007-03-05", "2007-03-06"));
		Programs.run(SummaryLogData.class, "queryterm", properties("queryterm", "2007-03-31", "2007-04-01"));

		Statement st = Programs.mysql("qboxstat").createStatement();
		// Four of the five play rows fall in the first range and are copied; the row at 01:00 on
		// the next day is past EndDate and is not.
		assertEquals("4|", rows(st, "SELECT count(*) FROM t_playlog WHERE " + mar));
		// Three plays of Sum Song from 10:05 to 10:07 give CNT 3 for hour 10, and the single 11:00
		// play gives CNT 1. The M rows repeat these counts for the month.
		assertEquals("D 20070301 10 Sum Song 3|D 20070301 11 둘째 곡 1|M 200703 10 Sum Song 3|M 200703 11 둘째 곡 1|",
			rows(st, "SELECT DateType, YMD, HH, songtitle, CNT FROM s_playlog WHERE YMD LIKE '200703%' ORDER BY DateType, YMD, HH"));
		// The two queries at 09:00 and 09:10 both fall in hour 09, so CNT is 2.
		assertEquals("D 20070305 09 sum검색 2|M 200703 09 sum검색 2|", rows(st, "SELECT DateType, YMD, HH, term, CNT FROM s_queryterm WHERE YMD LIKE '200703%' ORDER BY DateType"));
		assertEquals("D 20070305 09 sumfail 1|M 200703 09 sumfail 1|", rows(st, "SELECT DateType, YMD, HH, term, CNT FROM s_failterm WHERE YMD LIKE '200703%' ORDER BY DateType"));
		// Each of the four runs writes one JOB END row marked SUCCESS, which gives two rows for
		// each jobName.
		assertEquals("playlog JOB END SUCCESS|playlog JOB END SUCCESS|queryterm JOB END SUCCESS|queryterm JOB END SUCCESS|",
			rows(st, "SELECT jobName, taskName, taskStatus FROM AuditJob WHERE postStartDate LIKE '2007-03%' AND taskName='JOB END' ORDER BY jobName"));
		st.getConnection().close();
	}
}
