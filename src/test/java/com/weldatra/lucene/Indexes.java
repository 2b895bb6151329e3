package com.weldatra.lucene;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

import com.weldatra.Programs;

/** What the indexer tests share: a config of conf/ moved under target/, the documents of an index. */
public class Indexes {
	/** Writes conf/name with its indices/ folders moved to target/folder/, and returns the copy's path. */
	public static String conf(String name, String folder) throws Exception {
		// Read as UTF-8 so that non-ASCII text in the config survives the rewrite.
		String xml = new String(Files.readAllBytes(Paths.get("conf", name)), "UTF-8");
		// Only paths right after a '>' are moved, so "indices/artistindex" becomes
		// "target/indexd/artistindex". The copy's name starts with the folder, so two tests that
		// copy one config keep separate files.
		return Programs.write("target/conf/" + folder + "-" + name, xml.replace(">indices/", ">target/" + folder + "/")).getPath();
	}

	/**
	 * Deletes depth first. listFiles gives null for a plain file or a missing path, so only that
	 * path itself is deleted, and a missing one is ignored.
	 */
	static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File f : files) delete(f);
		file.delete();
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** Writes a new index of documents that hold only their dockey. */
	static void write(String dir, String... dockeys) throws Exception {
		// true creates the index anew and drops any index already at dir.
		IndexWriter writer = new IndexWriter(dir, new StandardAnalyzer(), true);
		for (String dockey : dockeys) {
			Document doc = new Document();
			// UN_TOKENIZED keeps the whole dockey as one term, so it can be matched by its exact
			// value.
			doc.add(new Field("dockey", dockey, Field.Store.YES, Field.Index.UN_TOKENIZED));
			writer.addDocument(doc);
		}
		writer.close();
	}

	/** The documents of an index that are not deleted. */
	static List<Document> docs(String dir) throws Exception {
		IndexReader reader = IndexReader.open(dir);
		List<Document> docs = new ArrayList<Document>();
		// maxDoc also counts deleted documents, so each slot is checked with isDeleted.
		for (int i = 0; i < reader.maxDoc(); i++)
			if (!reader.isDeleted(i)) docs.add(reader.document(i));
		reader.close();
		return docs;
	}

	static Document find(List<Document> docs, String field, String value) {
		for (Document doc : docs)
			if (value.equals(doc.get(field))) return doc;
		// Fails the test with the documents listed instead of returning null.
		throw new AssertionError("no document with " + field + "=" + value + " in " + docs);
	}
}
