/*
 * Declares turning an input stream in a named charset into a MusiclogData.
 */
package com.weldatra.musiclog;

import java.io.InputStream;

public interface IParserHandler {
	public MusiclogData parse(InputStream is, String charset) throws Exception;
}
