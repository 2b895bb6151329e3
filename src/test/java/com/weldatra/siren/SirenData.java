package com.weldatra.siren;

import com.weldatra.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.IndexReader;

/** What the siren tests share: the Siren rows, the shipped configs moved under target/, the stored fields of an index. */
public class SirenData {

	/**
	 * All siren tests share the Siren database.
	 */
	public static void sql(String... statements) throws Exception {
		Programs.sql(Programs.sqlserver("Siren"), statements);
	}

	public static String rows(String query) throws Exception {
		return Programs.rows(Programs.sqlserver("Siren"), query);
	}

	/** Four artists with a track each (idxClass 1..4), new to the indexers; identities go on from 1000. */
	public static void catalog() throws Exception {
		// Deleting then inserting gives every test the same four rows. The restarts make the next
		// generated ID 1000, which tests assert.
		sql("DELETE FROM QMArtist", "DELETE FROM QMTrack",
			"INSERT INTO QMArtist (artistID, artistNM, artistNMs, resolution, imageURL) VALUES (1, 'The Beatles', 'the beatles',"
				+ " 'clipping', 'a1.jpg'), (2, 'Flo Rida', 'flo rida', 'clipping', ''), (3, 'David Bowie', 'david bowie', 'clipping', ''),"
				+ " (4, 'The Modern Day Saint', 'the modern day saint', 'clipping', '')",
			"INSERT INTO QMTrack (trackID, trackNM, trackNMs, artistID, artistNM, artistNMs, idxClass, sourceCD) VALUES"
				+ " (11, 'Love Me Do', 'love me do', 1, 'The Beatles', 'the beatles', 1, 'M'), (12, 'Low', 'low', 2, 'Flo Rida', 'flo rida', 2, 'M'),"
				+ " (13, 'Space Oddity', 'space oddity', 3, 'David Bowie', 'david bowie', 3, 'M'),"
				+ " (14, 'Reverse Alchemy', 'reverse alchemy', 4, 'The Modern Day Saint', 'the modern day saint', 4, 'M')",
			"ALTER TABLE QMArtist ALTER COLUMN artistID RESTART WITH 1000", "ALTER TABLE QMTrack ALTER COLUMN trackID RESTART WITH 1000");
	}

	/** An emptied folder under target/siren. */
	public static String dir(String name) throws Exception {
		File dir = new File("target/siren/" + name);
		// Reverse order puts each child path before its folder, so folders are already empty when
		// they are deleted.
		if (dir.exists()) Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).sorted(Collections.reverseOrder()).forEach(File::delete);
		dir.mkdirs();
		return dir.getPath();
	}

	/** conf/name.xml with its folders (the project root, indices/ and charts/ but in an IndexFile) moved to dir and the replacements (regex, text) made. */
	public static String conf(String name, String dir, String... replacements) throws Exception {
		// The lookbehind leaves IndexFile values as they are. Every other indices/ or charts/ path
		// is moved under dir.
		String xml = new String(Files.readAllBytes(Paths.get("conf/" + name + ".xml")), "UTF-8")
				.replace("<IndexBaseDir>.</IndexBaseDir>", "<IndexBaseDir>" + dir + "</IndexBaseDir>")
				.replaceAll("(?<!<IndexFile)>(indices|charts)/", ">" + dir + "/$1/");
		// Replacements come in pairs: regex at the even index, replacement text after it. An odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) xml = xml.replaceAll(replacements[i], replacements[i + 1]);
		return Programs.write(dir + "/" + name + ".xml", xml).getPath();
	}

	/** The stored values of field in the index at path, sorted and joined by ','. */
	public static String docs(String path, String field) throws Exception {
		IndexReader reader = IndexReader.open(path);
		List<String> values = new ArrayList<String>();
		// Deleted documents are skipped. An index with no live document gives "", which tests use
		// to assert an empty part.
		for (int i = 0; i < reader.maxDoc(); i++) if (!reader.isDeleted(i)) values.add(reader.document(i).get(field));
		reader.close();
		// Sorted, so results do not depend on the order the documents were added in.
		Collections.sort(values);
		return String.join(",", values);
	}
}
