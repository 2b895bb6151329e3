/*
 * Extends IList with indexed access that returns ISong items.
 */
package com.weldatra.meta;

public interface ISongList extends IList {
	public ISong getItem(int index);
}
