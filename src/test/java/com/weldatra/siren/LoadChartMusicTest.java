/*
 * Writes one chart file into each of six billboard folders, each file giving the same entry in a
 * different line layout. It then runs LoadChartMusic once and checks the QMChart rows and the load
 * log.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

public class LoadChartMusicTest {
	@Test
	public void eachLoaderReadsItsLayoutOfTheChart() throws Exception {
		SirenData.sql("DELETE FROM QMChart", "DELETE FROM QMChartLog", "DELETE FROM QMChartFailLog");
		String dir = SirenData.dir("chart");
		String[] lines = {
			"  1   2   10  Low\u00b7Flo Rida\n", // the dot is a byte that is not UTF-8, read as U+FFFD
			"1 2 10 Low - Flo Rida\n",
			"1 2 LOW Flo Rida - 10 wks\n",
			"1 2 Low\n  Flo Rida (Atlantic) - 10\n",
			"1 2 LOW Flo Rida - 10\n",
			"1 new entry Low - Flo Rida\n" };
		for (int i = 0; i < lines.length; i++) {
			// Folder i+1 gets layout i, so billboard1 to billboard6 each hold one file named by
			// the chart date.
			Programs.write(dir + "/charts/billboard" + (i + 1) + "/2008-01-05.txt", lines[i].getBytes("ISO-8859-1"));
		}
		Programs.run(LoadChartMusic.class, SirenData.conf("LoadChartMusic", dir));

		// Five layouts give rank 1, last rank 2 and ten weeks; the new-entry layout gives last
		// rank 0 and one week, so it sorts second by rankLast descending.
		assertEquals("1|2|10|Flo Rida|5\n1|0|1|Flo Rida|1\n", SirenData.rows("SELECT rankThis, rankLast, weeks, artistNM, count(*)"
				+ " FROM QMChart WHERE chartNM='billboard' AND rankDT='2008-01-05' AND trackNM='Low' GROUP BY rankThis, rankLast, weeks, artistNM ORDER BY 2 DESC"));
		// a file of less than 100 rows is logged
		assertEquals("6|1\n", SirenData.rows("SELECT count(*), max(loadCNT) FROM QMChartLog WHERE rankDT='2008-01-05'"));
	}
}
