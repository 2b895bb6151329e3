package com.weldatra.siren;

import static org.junit.Assert.assertEquals;

import com.weldatra.Programs;

import org.junit.Test;

/** IndexArtistMap through its main (IndexArtistMapTest of src/main is the code's own JUnit class). */
public class IndexArtistMapMainTest {
	@Test
	public void indexesTheArtistMapsWhoseNamesTheFuzzyLookupSearches() throws Exception {
		SirenData.catalog();
		String dir = SirenData.dir("artistmap");
		// The artist rows come from catalog(). "all" builds both the fuzzy map under the fixed
		// folder name and the indicesQM map.
		Programs.run(IndexArtistMap.class, SirenData.conf("IndexArtistMap", dir), "all", "batch");

		// LowercaseAnalyzer keeps the name whole: one term a name
		String fmap = dir + "/C:\\QBoxProject\\indices\\qboxindex\\indicesF\\artistmap";
		assertEquals("david bowie,flo rida,the beatles,the modern day saint", SirenData.docs(fmap, "contents"));
		// Only The Beatles has an image. The other three stored values are empty, so only their
		// commas are left, and they are dropped.
		assertEquals("a1.jpg", SirenData.docs(fmap, "imageurl").replace(",", ""));
		assertEquals("1,2,3,4", SirenData.docs(dir + "/indices/indicesQM/artistmap", "artistid"));
	}
}
