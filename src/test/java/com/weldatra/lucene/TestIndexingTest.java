/*
 * Rebuilds the mlogindex from eleven trackback rows with Indexd, then starts TestIndexing in a
 * child JVM whose working folder is target/testindexing. The test expects its printout to report
 * eleven hits.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Test;

import com.weldatra.Programs;

public class TestIndexingTest {
	/** TestIndexing reads the mlogindex at a fixed relative path: it is built there by Indexd, then read from target/testindexing. */
	@Test
	public void findsTheMusicLogsOfTheMlogIndex() throws Exception {
		Indexes.delete(new File("target/testindexing"));
		String xml = new String(Files.readAllBytes(Paths.get("conf/TestIndexing.xml")), "UTF-8");
		// Prefixing each IndexFile makes Indexd write under target/testindexing, where the child
		// reads with its working folder set there.
		String conf = Programs.write("target/conf/TestIndexing.xml", xml.replace("<IndexFile>", "<IndexFile>target/testindexing/")).getPath();
		// One trackback per seq value from 1 to 11, each with its own title, url and a date one
		// day later: seq 1 gives "김종국 노래 1" on 2007-01-02.
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_trackback",
				"INSERT INTO t_trackback (title, url, songtitle, artistname, excerpt, vendor, blogid, blogname, musicid, id2, dt) "
						+ "SELECT concat('김종국 노래 ', seq), concat('http://blog.naver.com/b/', seq), '한 남자', '김종국', '', 'naver', 'b', "
						+ "'블로그', 3, 7, '2007-01-01' + interval seq day FROM seq_1_to_11");
		Programs.run(Indexd.class, conf, "all", "batch");

		// Class path entries are made absolute because the child runs in another folder, where a
		// relative entry such as target/classes would not resolve.
		StringBuilder cp = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(new File(entry).getAbsolutePath()).append(File.pathSeparator);
		// The child encodes its output in UTF-8, matching the Scanner below, and its stderr is
		// merged into stdout.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
				cp.toString(), TestIndexing.class.getName()).directory(new File("target/testindexing")).redirectErrorStream(true).start();
		// The \A delimiter reads the whole stream as one token, and reading before waitFor keeps a
		// full pipe from blocking the child. If the child prints nothing, next() throws
		// NoSuchElementException.
		String out = new Scanner(child.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		child.waitFor();
		System.out.print(out);

		assertTrue(out, out.contains("Hit Count = 11"));
		// Besides the hit count, the printout must hold a Music Log heading with 10 and the first
		// trackback's title.
		assertTrue(out, out.contains("==Music Log (10)") && out.contains("titlex= [김종국 노래 1]"));
	}
}
