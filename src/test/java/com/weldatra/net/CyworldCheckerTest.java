/*
 * Runs CyworldChecker against a one-line original file and expects the differing line and a
 * summary to be printed, plus one saved copy of the page.
 */
package com.weldatra.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.weldatra.Programs;

/** CyworldChecker: saves the page as vendor(MMdd-Hmm).html and prints the lines of the original file that differ from it. */
public class CyworldCheckerTest {
	@Test
	public void savesPageAndPrintsChangedLines() throws Exception {
		File dir = new File("target/cyworldchecker");
		Programs.write(dir + "/org.html", "<b>Old Home</b>\n");
		// Arguments are the page URL, the folder with its trailing slash, the original file name
		// and the vendor.
		String out = Programs.run(CyworldChecker.class, "http://minihp.cyworld.nate.com/pims/main/pims_main4.asp?tid=21559057&urlstr=main",
			dir + "/", "org.html", "cyworld");
		// The differing line is reported with its number, 1, followed by the summary message.
		assertTrue(out, out.contains("line번호[1] :<b>Old Home</b>") && out.contains("1건이상의 다른 라인이 발견되었습니다."));
		// The saved name begins with the vendor and an opening parenthesis.
		File[] saved = dir.listFiles((d, name) -> name.startsWith("cyworld("));
		assertEquals(1, saved.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), "UTF-8").contains("<b>Cy Home</b>"));
		// Removing the copy keeps the next run's count at one.
		saved[0].delete();
	}
}
