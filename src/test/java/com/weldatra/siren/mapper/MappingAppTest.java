/*
 * Builds the mapping and artist-map indexes in a fresh folder, runs MappingApp there as a child
 * JVM, and checks its console output for three unmapped instances: an exact match, a fuzzy artist
 * match and a failure.
 */
package com.weldatra.siren.mapper;

import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;
import com.weldatra.siren.IndexArtistMap;
import com.weldatra.siren.IndexSMD4;
import com.weldatra.siren.SirenData;

import java.io.File;

import org.junit.Test;

public class MappingAppTest {
	@Test
	public void mapsUnmappedInstancesOnTheMappingIndexes() throws Exception {
		SirenData.catalog();
		SirenData.sql("DELETE FROM QMInstance", "INSERT INTO QMInstance (instanceID, itrackNM, iartistNM, sourceCD) VALUES"
				+ " (201, 'Love Me Do', 'Beatles', 'M'), (202, 'Low', 'Flo-Rida', 'M'), (203, 'Unknown Song', 'Nobody', 'M')");
		// the indexes are fixed (C:\QBoxProject\indices\qboxindex\indicesF\..., relative names here): made and used in target/
		String dir = SirenData.dir("mappingapp");
		Programs.run(IndexSMD4.class, SirenData.conf("IndexSMD4", dir), "mapping", "batch");
		Programs.run(IndexArtistMap.class, SirenData.conf("IndexArtistMap", dir), "artistmap", "batch");
		String out = Programs.runChildIn(new File(dir), null, 60, MappingApp.class.getName());

		// Each success line shows the instance's track, artist and ID, then the matched track and
		// artist with their IDs in parentheses.
		assertTrue(out, out.contains("SUCCESS:B> [Love Me Do | Beatles | 201 ] Love Me Do(11) The Beatles(1)"));
		assertTrue(out, out.contains("SUCCESS:C> [Low | Flo-Rida | 202 ] Low(12) Flo Rida(2)"));
		assertTrue(out, out.contains("실패M)Unknown Song/Nobody"));
		assertTrue(out, out.contains("Mapping result : 1,1/3"));
	}
}
