/*
 * Copies the imagecheck config with its image root moved into target/, creates the jacket file for
 * one title and removes it for another, runs imagecheck, and expects only the title with a file to
 * be marked Y.
 */
package com.weldatra.qm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.weldatra.Programs;

/** imagecheck: qmtitle.imagechk becomes 'Y' when the jacket <ImgPath>/<titleID/10000>0000/<titleID>.jpg exists. */
public class imagecheckTest {
	@Test
	public void marksTitlesWhoseJacketFileExists() throws Exception {
		String conf = new String(Files.readAllBytes(Paths.get("conf/imagecheck.xml")), "UTF-8").replace("output/img/", "target/qm-img/");
		Programs.write("target/qm-img/imagecheck.xml", conf);
		// Title 12345 maps to folder 010000 because 12345/10000 is 1; title 77 maps to 000000.
		Programs.write("target/qm-img/010000/12345.jpg", "jpeg");
		// Deleting first makes sure that 77's jacket is absent even after an earlier run.
		new File("target/qm-img/000000/77.jpg").delete();
		Programs.sql(Programs.sqlserver("AppDb"), "DELETE FROM qmtitle WHERE titleID IN (12345, 77)",
				"INSERT INTO qmtitle(titleID, titlenm, artistnm, imagechk) VALUES (12345, 'With Jacket', 'A', 'N'),"
						+ "(77, 'Without', 'B', 'N')");
		Programs.run(imagecheck.class, "target/qm-img/imagecheck.xml", "batch");
		assertEquals("77|N\n12345|Y\n", Programs.rows(Programs.sqlserver("AppDb"),
				"SELECT titleID, imagechk FROM qmtitle WHERE titleID IN (12345, 77) ORDER BY 1"));
	}
}
