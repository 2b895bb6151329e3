/*
 * Builds a small AppDb catalog, indexes it with IndexSMD4, runs InstanceSync in a child process
 * from the index directory, and checks how three QMInstance rows were mapped. The order matters,
 * because the sync reads the mapping index that the IndexSMD4 run writes into the same directory.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;
import com.weldatra.siren.IndexSMD4;
import com.weldatra.siren.SirenData;

import java.io.File;

import org.junit.Test;

public class InstanceSyncTest {
	/**
	 * Every assertion in this test reads from AppDb, so this helper fixes the database.
	 */
	static String rows(String query) throws Exception {
		return Programs.rows(Programs.sqlserver("AppDb"), query);
	}

	@Test
	public void mapsInstancesFullyOnTheArtistOnlyOrAsNewMeta() throws Exception {
		// qmUtil's database is AppDb; the mapping indexes (D:\QBOX\indicesF\mapping*, fixed) are made from its tracks in target/
		Programs.sql(Programs.sqlserver("AppDb"), "DELETE FROM QMInstance", "DELETE FROM QMArtist", "DELETE FROM QMArtistPool",
			"DELETE FROM QMTrack", "DELETE FROM QMTrackPool", "DELETE FROM QMTitleTrack", "DELETE FROM QMZone",
			"INSERT INTO QMArtist (artistID, artistNM) VALUES (3, 'David Bowie')",
			"INSERT INTO QMTrack (trackID, trackNM, artistID, artistNM) VALUES (13, 'Space Oddity', 3, 'David Bowie')",
			"ALTER TABLE QMArtist ALTER COLUMN artistID RESTART WITH 1000", "ALTER TABLE QMTrack ALTER COLUMN trackID RESTART WITH 1000",
			"INSERT INTO QMInstance (instanceID, itrackNM, iartistID, iartistNM) VALUES (1, 'Space Oddity', 901, 'David Bowie'),"
				+ " (2, 'Heroes', 901, 'David Bowie'), (3, 'Whatever', 902, 'Nobody Here')");
		String dir = SirenData.dir("instancesync");
		// The argument pairs point the index config at AppDb and widen its QMTrack filter from
		// validYN='Y' to trackID > 0.
		Programs.run(IndexSMD4.class, SirenData.conf("IndexSMD4", dir, "databaseName=Siren", "databaseName=AppDb",
				"QMTrack WHERE validYN='Y'", "QMTrack WHERE trackID&gt;0"), "qboxmapping", "batch");
		String out = Programs.runChildIn(new File(dir), null, 60, InstanceSync.class.getName());

		assertTrue(out, out.contains("===== QMInstance Mapping Job complete. ====="));
		// F: artist and track found; A: the artist found, the track made; N: both made
		assertEquals("1|Y|F\n2|Y|A\n3|Y|N\n", rows("SELECT instanceID, isMap, mappingCD FROM QMInstance ORDER BY 1"));
		// Tracks 1000 and 1001 are the ones created for Heroes and Whatever. Their ids start at
		// 1000 because of the RESTART in the setup, and Nobody Here's new artist gets 1000 the
		// same way.
		assertEquals("13|1|3\n1000|2|3\n1001|3|1000\n", rows("SELECT trackID, instanceID, artistID FROM QMZone ORDER BY 1"));
		// QMArtistPool links each catalog artist to the instance artist id it was matched or
		// created from: 901 to the existing 3, and 902 to the new 1000.
		assertEquals("3|David Bowie|901\n1000|Nobody Here|902\n", rows("SELECT artistID, artistNM, iArtistID FROM QMArtistPool ORDER BY 1"));
		assertEquals("1000|Heroes|3\n1001|Whatever|1000\n", rows("SELECT trackID, trackNM, artistID FROM QMTrack WHERE trackID>=1000 ORDER BY 1"));
	}
}
