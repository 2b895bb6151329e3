/*
 * Starts SirenStat as a child JVM writing into a fresh folder and stops it after its first round.
 * It then checks two XML files: listener.xml with each member's last played track, latest first,
 * and populartag.xml with tag counts and genres.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;

public class SirenStatTest {
	@Test
	public void writesTheLatestListenersAndThePopularTags() throws Exception {
		SirenData.catalog();
		SirenData.sql("DELETE FROM QSMember", "DELETE FROM QSTraceLog", "DELETE FROM QSTagging", "DELETE FROM QSTagDic", "DELETE FROM QMGenre",
			"INSERT INTO QSMember VALUES (1, 'Kim', '/m/1.jpg'), (2, 'Lee', '/m/2.jpg')",
			"INSERT INTO QSTraceLog VALUES (1, '2008-01-05 10:00:00', 11), (1, '2008-01-05 11:00:00', 12), (2, '2008-01-05 09:00:00', 13)",
			"INSERT INTO QMGenre VALUES (1, 'Rock')", "INSERT INTO QSTagDic VALUES (5, 'rainy day', 1), (6, 'party', 9)",
			"INSERT INTO QSTagging VALUES (5), (5), (6)");
		String dir = SirenData.dir("sirenstat");
		// it never ends: stopped once the first round is written (this JVM keeps the database served meanwhile)
		Connection held = Programs.sqlserver("Siren");
		try {
			Programs.runChild("... Sleep", 60, SirenStat.class.getName(), "conf/SirenStat.xml", dir, "utf-8");
		} finally {
			// Closed in finally, so the connection is released even when runChild throws.
			held.close();
		}

		String listener = new String(Files.readAllBytes(Paths.get(dir, "listener.xml")), "UTF-8");
		// each member's last play, the latest first
		assertTrue(listener, listener.matches("(?s).*<title><!\\[CDATA\\[Kim\\]\\]></title><summary><!\\[CDATA\\[Low\\]\\]>.*"
				+ "<link rel=\"related\" href=\"http://media.example/m/2.jpg\"/><title><!\\[CDATA\\[Lee\\]\\]></title>"
				+ "<summary><!\\[CDATA\\[Space Oddity\\]\\]>.*"));
		String tags = new String(Files.readAllBytes(Paths.get(dir, "populartag.xml")), "UTF-8");
		// Tag 5 is used twice and its genre 1 is Rock; tag 6 points to genre 9, which QMGenre
		// lacks, so its genre field is empty.
		assertTrue(tags, tags.contains("<row><field name=\"tag\">rainy day</field><field name=\"genre\">Rock</field><field name=\"cnt\">2</field>"));
		assertTrue(tags, tags.contains("<row><field name=\"tag\">party</field><field name=\"genre\"></field><field name=\"cnt\">1</field>"));
	}
}
