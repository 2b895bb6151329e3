/*
 * Yes-or-no check of an id against an external source, which must be released with close.
 */
package com.weldatra.lucene;

interface IExternalAccessor {
	public boolean isPass(String id) throws Exception;

	public void close() throws Exception;
}
