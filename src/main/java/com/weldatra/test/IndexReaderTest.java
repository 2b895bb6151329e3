/*
 * Prints how many documents in an existing Lucene index hold the first command-line argument as a
 * term in field key; without an argument the access throws and is printed.
 */
package com.weldatra.test;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

public class IndexReaderTest {
	public static void main(String[] args) {
		try {
			IndexReader ir = IndexReader.open(FSDirectory.getDirectory("d:/qbox/indices/channelindex", false)); 
			
			int selected = ir.docFreq(new Term("key",args[0]));
			System.out.println("Selected : "+selected);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
