/*
 * Indexed list of IBgm entries, with getLength bounding the index passed to getItem.
 */
package com.weldatra.meta;

public interface IBgmList extends IXMLObject {
	int getLength() throws XMLObjectException;
	IBgm getItem(int nIndex) throws XMLObjectException;
}
