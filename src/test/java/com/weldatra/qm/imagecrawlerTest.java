package com.weldatra.qm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * imagecrawler (crawlerrhapsody): the artist's Rhapsody album list, the album whose name matches the title (cut at
 * "(", spaces and case ignored), its large album-art: saved under ImgPath and recorded in qmtitle and QmtitleImageUrl.
 */
public class imagecrawlerTest {
	@Test
	public void savesAndRecordsTheLargeAlbumArt() throws Exception {
		// The image root is redirected to target/qm-jacket/, so the saved jacket lands where it is
		// read below.
		String conf = new String(Files.readAllBytes(Paths.get("conf/imagecrawler.xml")), "UTF-8").replace("output/img/", "target/qm-jacket/");
		Programs.write("target/qm-jacket/imagecrawler.xml", conf);
		File jacket = new File("target/qm-jacket/010000/12345.jpg");
		// It is deleted first, so the bytes compared below come from this run.
		jacket.delete();
		// Every title with imagechk 'N' is deleted, so 12345 is the only unchecked title. The
		// "(Deluxe)" suffix must be cut off before matching.
		Programs.sql(Programs.sqlserver("AppDb"), "DELETE FROM qmtitle WHERE titleID=12345 OR imagechk='N'",
				"DELETE FROM QmtitleImageUrl WHERE titleID=12345",
				"INSERT INTO qmtitle(titleID, titlenm, artistnm, imagechk) VALUES (12345, 'Album One (Deluxe)', 'The Band', 'N')",
				"INSERT INTO QmtitleImageUrl VALUES (12345, NULL)");
		Programs.run(imagecrawler.class, "target/qm-jacket/imagecrawler.xml", "batch");
		// The saved file must equal the large album art byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get(Programs.WEB, "www.rhapsody.com/a1/large.jpg")), Files.readAllBytes(jacket.toPath()));
		// The path comes from 12345 / 10000 = 1, so "010000", and imagechk turns to 'Y'.
		assertEquals("/images/title/010000/12345.jpg|Y\n", Programs.rows(Programs.sqlserver("AppDb"),
				"SELECT jacketURL, imagechk FROM qmtitle WHERE titleID=12345"));
		assertEquals("http://www.rhapsody.com/a1/large.jpg\n", Programs.rows(Programs.sqlserver("AppDb"),
				"SELECT jacketURL FROM QmtitleImageUrl WHERE titleID=12345"));
	}
}
