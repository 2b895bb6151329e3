/*
 * Implements IWriter by appending text to a file, flushing after every write.
 */
package com.weldatra.net.crawl;

public class FileWriter implements IWriter {

	java.io.FileWriter bw;

	public FileWriter(String filename) throws Exception{
		bw = new java.io.FileWriter(filename, true);
	}
	
	@Override
	public void write(String text) throws Exception{
		bw.write(text);
		bw.flush();
	}
	@Override
	public void close() throws Exception{
		bw.close();		
	}
}
