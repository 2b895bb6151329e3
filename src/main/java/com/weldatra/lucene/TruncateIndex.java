/*
 * Command-line tool that empties the Lucene index named by one section of an XML config file. main
 * parses the config, collects each Section's name attribute, and calls truncateIndex for every
 * section whose name matches the requested one, ignoring case. truncateIndex deletes documents
 * term by term and reports the total count.
 */
package com.weldatra.lucene;

import com.weldatra.db.ResourceManager;
import com.weldatra.util.XMLUtil;

import java.util.Date;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.FSDirectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TruncateIndex {
	// Write to STDOUT
	public static void logOut(String str) {
		// Prefixes each message with the current Date.toString() and a closing bracket.
		System.out.println((new Date().toString()) + "]" + str);
	}

	public static void main(String[] args) {
		ResourceManager resMgmt = null;
		try {
			// Usage
			String usage = "java " + TruncateIndex.class + " configxml sectionName";
			String strSectionName = "";
			String strMilliSec = "0";

			// Validation of input arguments
			if (args.length < 2) {
				// Two arguments are required: the config file path, then the section name.
				System.err.println("Usage: " + usage);
				System.exit(1);
			}

			strSectionName = args[1];

			// Parse Config XML
			logOut("Parsing config xml : " + args[0]);
			Document xmldoc = XMLUtil.parseFromFile(args[0]);

			// Find Root Element
			Element rootNode = xmldoc.getDocumentElement();

			// Select Section Elements
			NodeList sectionNodeList = rootNode.getElementsByTagName("Section");

			// Make sections
			String[] sectionNames = new String[sectionNodeList.getLength()];
			for (int i = 0; i < sectionNames.length; i++) {
				sectionNames[i] = XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name");
			}

			// An error in one section stops the remaining sections, but "Job complete." is still
			// logged.
			try {
				// for each section
				for (int pos = 0; pos < sectionNames.length; pos++) {
					// Every section whose name matches runs, so duplicate names are each
					// processed.
					if (strSectionName.equalsIgnoreCase(sectionNames[pos])) {
						// Section Element
						logOut("Lookup " + sectionNames[pos] + "...");
						truncateIndex(sectionNodeList.item(pos));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			logOut("Job complete.");

		} catch (Exception e) {
			logOut("Stop Indexing daemon : caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			logOut("Stop Indexing daemon.");
		}
	}

	public static void truncateIndex(Node sectionNode) {
		try {
			String indexFileName = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
			XMLUtil.getTextValueOf(sectionNode, "DocumentBuilder");
			XMLUtil.getTextValueOf(sectionNode, "DocumentIndexer");

			logOut("Delete index file");
			// create=false opens the existing directory without wiping it.
			FSDirectory dir = FSDirectory.getDirectory(indexFileName, false);
			IndexReader reader = IndexReader.open(dir);
			TermEnum t_enum = reader.terms();
			int freq = 0;
			// Deletes by every term in the index; freq sums the counts each deleteDocuments call
			// returns, and the deletions are written when the reader closes.
			while (t_enum.next()) {
				freq += reader.deleteDocuments(t_enum.term());
			}
			reader.close();
			reader = null;
			logOut(freq + " documents deleted.");
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
