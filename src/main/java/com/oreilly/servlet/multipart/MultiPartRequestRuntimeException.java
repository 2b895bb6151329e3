/*
 * Unchecked exception with an optional message; the rename policy throws it to refuse an upload.
 */
package com.oreilly.servlet.multipart;

public class MultiPartRequestRuntimeException extends RuntimeException {

	public MultiPartRequestRuntimeException() {
		super();
	}
	
	public MultiPartRequestRuntimeException(String msg) {
		super(msg);
	}
	
	
}
