/*
 * Shared lifecycle for XML-backed objects: load from a string or a DOM node, check whether
 * anything was loaded, and save.
 */
package com.weldatra.meta;

import org.w3c.dom.Node;

public interface IXMLObject{
	boolean loadFromString(String strXml);
	boolean loadFromDOMNode(Node node) throws XMLObjectException;
	boolean IsNull();
	boolean saveToString();
}
