/*
 * Sets up mapped tracks, artists and a title, four pending delete rows in QMValidator, and active
 * rows in m_music, Y_music and m_artist. It then runs SyncMSS once and checks that every validator
 * row is done, that the mapping and active flags are cleared, and that four playable support files
 * are written and registered.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SyncMSSTest {
	@Test
	public void appliesTheValidatorRowsAndWritesThePlayableFiles() throws Exception {
		SirenData.catalog();
		SirenData.sql("DELETE FROM QMValidator", "DELETE FROM QMZone", "DELETE FROM QMTitle", "DELETE FROM QMTitleTrack",
			"DELETE FROM QMCommonCode", "DELETE FROM m_music", "DELETE FROM Y_music", "DELETE FROM m_artist",
			"UPDATE QMTrack SET isMap='Y' WHERE trackID IN (11, 13)", "UPDATE QMArtist SET isMap='Y' WHERE artistID IN (1, 3)",
			"INSERT INTO QMZone (trackID, instanceID, artistID) VALUES (11, 200, 1)", // 13 has lost its instance
			"INSERT INTO QMTitle (titleID, titleNM, isMap) VALUES (31, 'Space Oddity', 'Y')", "INSERT INTO QMTitleTrack (titleID, trackID) VALUES (31, 13)",
			"INSERT INTO m_music (bsid, active_yn) VALUES (77, 'Y')", "INSERT INTO Y_music (musicid, active_yn) VALUES (900088, 'Y')",
			"INSERT INTO m_artist (artist_id, artist_nm, active_yn, isEML) VALUES (501, 'Myspace Band', 'Y', 'Y')",
			"INSERT INTO QMValidator (instanceID, iartistID, itrackID, artistID, trackID, sourceCD, actionCD, workState) VALUES"
				+ " (203, 0, 0, 0, 0, NULL, 'D', 'N'), (201, 0, 77, 3, 13, 'M', 'D', 'N'), (202, 0, 900088, 0, 0, 'Y', 'D', 'N'), (0, 501, 0, 0, 0, 'M', 'D', 'N')");
		String dir = SirenData.dir("syncmss");
		Programs.run(SyncMSS.class, SirenData.conf("SyncMSS", dir, "localhost:8080", "localhost"), "batch");

		assertEquals("Y\n", SirenData.rows("SELECT DISTINCT workState FROM QMValidator"));
		// Validator row 201 names artist 3 and track 13; track 13 is on title 31, and all three
		// flags are expected to be N.
		assertEquals("N|N|N\n", SirenData.rows("SELECT t.isMap, a.isMap, ti.isMap FROM QMTrack t, QMArtist a, QMTitle ti"
				+ " WHERE t.trackID=13 AND a.artistID=3 AND ti.titleID=31"));
		// Each of the three tables holds one row, so the cross join gives one line: rows 77,
		// 900088 and 501, named by validators 201 and 202 and by the artist-only row.
		assertEquals("N|N|N\n", SirenData.rows("SELECT m.active_yn, y.active_yn, a.active_yn FROM m_music m, Y_music y, m_artist a"));
		String[] files = new File(dir + "/indices/indicesQM/supportindex").list();
		Arrays.sort(files);
		// The eight digits before .dat are stripped so the names compare without their stamp;
		// after sorting, playableTrack is fourth, at index 3.
		assertEquals("isemlArtist,playableArtist,playableTitle,playableTrack", String.join(",", files).replaceAll("\\d{8}\\.dat", ""));
		String track = dir + "/indices/indicesQM/supportindex/" + files[3];
		// codeNM is expected to hold the full path of the track file just written.
		assertEquals("playableTrack|" + track + "\n", SirenData.rows("SELECT codeCD, codeNM FROM QMCommonCode WHERE codeCD='playabletrack'"));
		// a byte a track: made from isMap, then track 13 rewritten by the sync
		assertArrayEquals(new byte[] {1, 0, 0}, Arrays.copyOfRange(Files.readAllBytes(new File(track).toPath()), 11, 14));
	}
}
