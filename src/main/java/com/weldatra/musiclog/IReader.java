/*
 * Declares opening an input stream for an address string.
 */
package com.weldatra.musiclog;

import java.io.IOException;
import java.io.InputStream;

public interface IReader {
	public InputStream readStream(String address) throws IOException;
}
