/*
 * Contract for a text sink: write strings, then close when done.
 */
package com.weldatra.net.crawl;

public interface IWriter {
	public void write(String text) throws Exception;
	public void close() throws Exception;
}
