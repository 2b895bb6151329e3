/*
 * Anything that can report how many elements it holds.
 */
package com.weldatra.meta;

public interface IList {
	public int getLength();
}
