package com.weldatra.siren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldatra.Programs;

import org.junit.Test;

public class MapperSMD1Test {
	@Test
	public void mapsChartRowsExactlyOrThroughTheFuzzyArtistMap() throws Exception {
		SirenData.catalog();
		SirenData.sql("DELETE FROM qmchartrack", "INSERT INTO qmchartrack (charttrackID, artistnm, tracknm, sourceCD) VALUES"
				+ " (101, 'Beatles', 'Love Me Do', 'M'), (102, 'Flo-Rida', 'Low', 'M'), (103, 'Nobody', 'Unknown Song', 'M'),"
				+ " (104, 'Flo-Rida', 'Unknown Song', 'M')");
		String dir = SirenData.dir("mapper1");
		Programs.run(IndexSMD3.class, SirenData.conf("IndexSMD3", dir), "all", "batch");
		Programs.run(IndexArtistMap.class, SirenData.conf("IndexArtistMap", dir), "qmartistmap", "batch");
		String out = Programs.run(MapperSMD1.class, SirenData.conf("MapperSMD1", dir), "batch");

		assertTrue(out, out.contains("Mapping result : 1,1/4"));
		// B: artist and track found as they are; C: the artist found by the fuzzy lookup ("Flo-Rida" ~ "Flo Rida")
		// a fuzzy artist without the track: the row keeps its own artist
		assertTrue(out, out.contains("[Unknown Song | Flo-Rida | null ] Unknown Song(null) Flo-Rida(null)"));
		assertEquals("101|1|11|The Beatles|B|2|Y\n102|2|12|Flo Rida|C|2|Y\n103|null|null|Nobody|null|null|N\n104|null|null|Flo-Rida|null|null|N\n",
			SirenData.rows("SELECT charttrackID, artistid, trackID, artistnm, mappingCD, mapperkind, ismap FROM qmchartrack ORDER BY 1"));
	}
}
