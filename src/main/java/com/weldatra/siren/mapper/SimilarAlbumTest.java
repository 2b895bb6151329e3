/*
 * Builds a SimilarAlbum from a fixed list of name/id pairs before each test and prints what find
 * returns for three names. Nothing is asserted, so the test passes unless an exception is thrown.
 */
package com.weldatra.siren.mapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimilarAlbumTest {
	private SimilarAlbum simalbum;
	@Before
	public void setUp() throws Exception {
		// Rows are {name, id}, the order SimilarAlbum expects. Some names repeat with different
		// ids ("Music Box", "#1's", "Greatest Hits (disc 1)", "Kuschelrock 9 (disc 2)"), so find
		// on them can return only one of those ids.
		String[][] albumlist={
				{"Music Box","14616"},
        		{"Without You","18171"},
        		{"Music Box","27971"},
        		{"Hero","368846"},
        		{"Voices From the FIFA World Cup (disc 1)","407966"},

        		{"Kuschelrock 9 (disc 2)","435135"},
        		{"#1's","10354"},
        		{"#1's","14325"},
        		{"Greatest Hits (disc 1)","20823"},
        		{"Grammy Nominees 1995","14974"},

        		{"Hot 90: Internacional","31665"},
        		{"Woman IV (disc 2)","74867"},
        		{"God Bless America","75533"},
        		{"Kuschelrock 9 (disc 2)","176975"},
        		{"The All Time Greatest Love Songs (disc 1)","228719"},

        		{"Greatest Love of All","321020"},
        		{"Essential Woman (disc 2)","355499"},
        		{"Voices From the Fifa World Cup","396748"},
        		{"Millenium Hits 2000 (disc 1)","43509"},
        		{"Greatest Hits (disc 1)","48790"},

        		{"The Ones","104093"},
        		{"Eponyme","116911"},
        		{"Mariah Carey Live","232162"},
        		{"Diamonds Are a Girls Best Friend","299350"},
        		{"America: A Tribute to Heroes (disc 2)","75946"},

     
        		{"For the Children of Guatemala and Kosovo","169704"},
        		
        		{"America: A Tribute to Heroes (disc 1)","55153"}};
		
		simalbum = new SimilarAlbum(albumlist);
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSearch() throws Exception {
		System.out.println("\nFinding=====");
		System.out
				.println("[#1's]=" + simalbum.find("#1's"));
		// This query lacks the "(disc 1)" suffix of the indexed name "Millenium Hits 2000 (disc
		// 1)", so any match has to come through the fuzzy query.
		System.out
		.println("[Millenium Hits 2000]=" + simalbum.find("Millenium Hits 2000"));	
		System.out
		.println("[For the Children of Guatemala and Kosovo]=" + simalbum.find("For the Children of Guatemala and Kosovo"));
		
		
	}
	

}
