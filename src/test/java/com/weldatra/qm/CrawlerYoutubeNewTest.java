package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * CrawlerYoutubeNew (WorkerYoutubeNew): each qmartist's YouTube search into Y_music and qminstance (titles that start
 * or end with the artist only); the artist is marked crawled. Fewer than 100 videos still make one page. An artist whose
 * search fails (Artist Nobody) is passed over.
 */
public class CrawlerYoutubeNewTest {
	@Test
	public void storesTheArtistsVideos() throws Exception {
		// Both artists share the same old updatedt, so only the search result tells them apart.
		Programs.sql(Programs.sqlserver("Siren"), "DELETE FROM QMArtist WHERE artistID BETWEEN 2101 AND 2199",
				"DELETE FROM Y_music WHERE artistID BETWEEN 2101 AND 2199", "DELETE FROM QMInstance WHERE iartistID BETWEEN 2101 AND 2199",
				"INSERT INTO QMArtist(artistID, artistNM, updatedt) VALUES (2101, 'Artist Nobody', '2008-01-01'), (2102, 'Artist Yn', '2008-01-01')");
		Child.run("Siren", null, CrawlerYoutubeNew.class, "conf/CrawlerYoutubeNew.xml", "batch");
		// Both title shapes are kept: the artist at the start ("Artist Yn - Song 1") and at the
		// end ("Song 2 by Artist Yn").
		assertEquals("Artist Yn - Song 1|yn1|http://www.youtube.com/?v=yn1\nSong 2 by Artist Yn|yn2|http://www.youtube.com/?v=yn2\n",
				Programs.rows(Programs.sqlserver("Siren"), "SELECT title, videoid, playURL FROM Y_music WHERE artistID=2102 ORDER BY videoid"));
		// Each QMInstance row is joined to its Y_music row through musicid = itrackID.
		assertEquals("Artist Yn - Song 1|Y|Artist Yn\nSong 2 by Artist Yn|Y|Artist Yn\n", Programs.rows(Programs.sqlserver("Siren"),
				"SELECT i.itrackNM, i.sourceCD, i.iartistNM FROM QMInstance i, Y_music y WHERE i.iartistID=2102 AND y.musicid=i.itrackID ORDER BY 1"));
		// Only 2102 is checked, because 2101's search fails.
		assertEquals("Y\n", Programs.rows(Programs.sqlserver("Siren"), "SELECT iscrawl FROM QMArtist WHERE artistID=2102"));
	}
}
