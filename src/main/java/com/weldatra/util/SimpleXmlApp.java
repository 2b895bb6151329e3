/*
 * Gives subclasses a static way to parse an XML file into a DOM Document.
 */
package com.weldatra.util;

import org.w3c.dom.Document;

public class SimpleXmlApp {
	protected static Document parse(String file) throws Exception {
		return XMLUtil.parseFromFile(file);
	}
}
