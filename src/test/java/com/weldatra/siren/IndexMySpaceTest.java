/*
 * Runs IndexMySpace as a child JVM inside a fresh target folder and checks that, of two m_artist
 * rows, only the one with a name is indexed, with its key padded to ten digits and isEML stored in
 * lower case.
 */
package com.weldatra.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;

import java.io.File;

import org.junit.Test;

public class IndexMySpaceTest {
	@Test
	public void indexesTheNamedMySpaceArtists() throws Exception {
		SirenData.sql("DELETE FROM m_artist",
			"INSERT INTO m_artist (artist_id, artist_nm, picture_url, isEML) VALUES (501, 'Myspace Band', '/p/501.jpg', 'Y'),"
				+ " (502, NULL, '/p/502.jpg', 'N')");
		// the index folder is fixed (D:\Siren\indicesQM\msartistindex, a relative name here): run in a folder of target/
		String dir = SirenData.dir("myspace");
		String out = Programs.runChildIn(new File(dir), null, 60, IndexMySpace.class.getName());

		assertTrue(out, out.contains("1 documents added"));
		String index = dir + "/D:\\Siren\\indicesQM\\msartistindex";
		assertEquals("0000000501", SirenData.docs(index, "dockey"));
		assertEquals("y", SirenData.docs(index, "iseml"));
	}
}
