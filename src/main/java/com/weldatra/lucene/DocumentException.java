/*
 * Checked exception type for document handling that adds nothing to Exception.
 */
package com.weldatra.lucene;

public class DocumentException extends Exception {
	
}
