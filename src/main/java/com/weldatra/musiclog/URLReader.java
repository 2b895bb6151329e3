/*
 * Fetches an address with a plain HTTP GET and returns the response body as a stream, throwing
 * IOException for any status other than 200.
 */
package com.weldatra.musiclog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class URLReader implements IReader {
	public URLReader() {
	}

	public InputStream readStream(String address) throws IOException {
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod(address);

		int statuscode = client.executeMethod(get);
		if (statuscode != HttpStatus.SC_OK) {
			throw new IOException("HTTP status code =" + statuscode);
		}
		// The caller reads and closes the returned stream.
		return get.getResponseBodyAsStream();
	}
}
