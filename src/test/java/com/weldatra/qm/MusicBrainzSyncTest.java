/*
 * Seeds three MBTrack rows, two with weedNM left NULL and one already set, runs MusicBrainzSync,
 * and expects only the NULL ones to be derived from their names.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** MusicBrainzSync: MBTrack.weedNM, where still NULL, becomes the name without spaces and punctuation. */
public class MusicBrainzSyncTest {
	@Test
	public void stripsSpacesAndPunctuation() throws Exception {
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM MBTrack WHERE id IN (1, 2, 3)",
				"INSERT INTO MBTrack(id, name) VALUES (1, 'Don''t Stop Me Now'), (2, 'Hey, Jude!')",
				"INSERT INTO MBTrack VALUES (3, 'Kept As Is', 'KEPT')");
		Programs.run(MusicBrainzSync.class);
		// For example, Hey, Jude! loses the comma, the space and the bang and becomes HeyJude; row
		// 3 keeps KEPT even though its name differs.
		assertEquals("1|DontStopMeNow\n2|HeyJude\n3|KEPT\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT id, weedNM FROM MBTrack WHERE id IN (1, 2, 3) ORDER BY id"));
	}
}
