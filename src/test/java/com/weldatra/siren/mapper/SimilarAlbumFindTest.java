package com.weldatra.siren.mapper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SimilarAlbum: finds an album of several words in its list by the whole name, also when it is spelt a little otherwise. */
public class SimilarAlbumFindTest {
	@Test
	public void findsTitleOfSeveralWords() throws Exception {
		SimilarAlbum albums = new SimilarAlbum(new String[][] { { "Greatest Hits (disc 1)", "20823" }, { "Greatest Love of All", "321020" },
			{ "For the Children of Guatemala and Kosovo", "169704" }, { "#1's", "10354" } });
		assertEquals("169704", albums.find("For the Children of Guatemala and Kosovo"));
		// The leading "The" and the different case still find Greatest Love of All, not Greatest
		// Hits.
		assertEquals("321020", albums.find("The Greatest Love Of All"));
	}
}
