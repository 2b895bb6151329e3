/*
 * Loads one or more on-disk Lucene indexes into a single in-memory RAMDirectory, which callers get
 * from getDirectory. loadAny splits a comma-separated list and picks the single-path or multi-path
 * load. Each load closes any previous directory first and prints a status banner. A missing path
 * gives an empty RAMDirectory rather than an error.
 */
package com.weldatra.lucene;

import com.weldatra.siren.analysis.SirenAnalyzer;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

public class RamIndex {

	/**
	 * Null before the first load, after close, and possibly after a failed single-path load.
	 */
	RAMDirectory ramDirectory = null;

	public void loadAny(String indexDirs) {
		// Needs at least one entry: with none, nextToken throws NoSuchElementException. "a, b"
		// loads the trimmed paths a and b.
		StringTokenizer st = new StringTokenizer(indexDirs, ",");
		if (st.countTokens() > 1) {
			// read multiple indices
			String[] indices = new String[st.countTokens()];
			int index = 0;
			while (st.hasMoreTokens()) {
				indices[index++] = st.nextToken().trim();
			}
			load(indices);
		} else {
			// read single index
			String indexDir = st.nextToken().trim();
			load(indexDir);
		}
	}

	public void load(String indexDir) {
		// emtpy ramDirectory
		if (ramDirectory != null) {
			ramDirectory.close();
		}
		ramDirectory = null;

		// read disk index
		boolean isSucceed = true;
		// A path that does not exist is not an error; it leaves an empty RAMDirectory and reports
		// NOT FOUNDED.
		boolean exists = new File(indexDir).exists();
		if (!exists) {
			ramDirectory = new RAMDirectory();
		} else {
			// read index
			try {
				FSDirectory fsDirectory = FSDirectory.getDirectory(indexDir);
				// Copies the whole disk index into memory, so the disk directory can be closed
				// right after.
				ramDirectory = new RAMDirectory(fsDirectory);
				fsDirectory.close();
			} catch (Exception e) {
				System.out.println("== RamIndex.load1 Excetpion == ");
				e.printStackTrace();
				isSucceed = false;
			}
		}
		// result print
		System.out.println("======================================================================");
		if (!isSucceed) {
			System.out.println("== RamIndex <" + indexDir + "> LOAD FAILURE ==");
		} else {
			if (exists) {
				System.out.println("== RamIndex <" + indexDir + "> LOADED ==");
			} else {
				System.out.println("== RamIndex <" + indexDir + "> NOT FOUNDED ==");
			}
		}
		System.out.println("======================================================================");
	}

	public void load(String[] indexDirs) {
		// emtpy ramDirectory
		if (ramDirectory != null) {
			ramDirectory.close();
		}
		ramDirectory = null;

		// read disk indecies
		boolean isSucceed = true;
		boolean exists = false;
		// Stops at the first existing path. If any one path exists, every listed path is opened
		// and merged below.
		for (int i = 0; i < indexDirs.length && !exists; i++) {
			if (new File(indexDirs[i]).exists()) {
				exists = true;
			}
		}

		try {
			// Assigned before the merge, so after a failure getDirectory returns an empty or
			// partly written directory rather than null.
			ramDirectory = new RAMDirectory();
			if (exists) {
				// The true flag creates a fresh index in memory; optimize then merges the added
				// segments.
				IndexWriter writer = new IndexWriter(ramDirectory, new SirenAnalyzer(), true);

				Directory[] indexes = new Directory[indexDirs.length];
				for (int i = 0; i < indexDirs.length; i++) {
					indexes[i] = FSDirectory.getDirectory(indexDirs[i]);
				}

				writer.addIndexes(indexes);
				writer.optimize();
				writer.close();
			}
		} catch (Exception e) {
			System.out.println("== RamIndex.load2 Excetpion == ");
			e.printStackTrace();
			isSucceed = false;
		}

		// result print
		System.out.println("======================================================================");
		if (!isSucceed) {
			String indexDir = "INDEX(NO_NAME)";
			if (indexDirs.length > 0) {
				indexDir = indexDirs[0] + "(" + indexDirs.length + ")";
			}
			System.out.println("== RamIndex <" + indexDir + "> LOAD FAILURE ==");
		} else {
			if (exists) {
				for (int i = 0; i < indexDirs.length; i++) {
					System.out.println("== RamIndex <" + indexDirs[i] + "> LOADED ==");
				}
			} else {
				String indexDir = "INDEX(NO_NAME)";
				if (indexDirs.length > 0) {
					indexDir = indexDirs[0] + "(" + indexDirs.length + ")";
				}
				System.out.println("== RamIndex <" + indexDir + "> Files NOT FOUNDED ==");
			}
		}
		System.out.println("======================================================================");
	}

	public Directory getDirectory() {
		return ramDirectory;
	}

	public void close() {
		// Repeated calls only log NULL after the first.
		System.out.println(new Date().toString() + "] RamIndex close() : " + ((ramDirectory == null) ? "NULL" : "NOT NULL"));
		if (ramDirectory != null) {
			ramDirectory.close();
		}
		ramDirectory = null;
	}

}
