/*
 * Static helpers that parse XML into a DOM Document and read text or attributes from it. Both
 * parse methods get their parser from newBuilder, which turns off validation, entity-reference
 * expansion and the loading of external DTDs. The readers chain together: getTextValueOf finds the
 * first matching descendant through getFirstElementByTagName and returns its text through
 * getTextValue. A null node or a missing tag gives null.
 */
package com.weldatra.util;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtil {
	/**
	 * A new factory and builder are made on each call, so no builder is shared between callers.
	 * setFeature throws if the parser in use does not support this Apache feature name.
	 */
	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}

	public static Document parseFromFile(String path) throws Exception {
		return newBuilder().parse(new File(path));
	}

	public static Document parseFromXMLString(String xml) throws Exception {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * getElementsByTagName searches all descendants in document order, so a nested element is
	 * returned if it comes first. A node that is neither a Document nor an Element, such as a text
	 * node, gives null.
	 */
	public static Node getFirstElementByTagName(Node node, String tagName) {
		if (node == null) return null;
		NodeList list;
		if (node instanceof Document)
			list = ((Document) node).getElementsByTagName(tagName);
		else if (node instanceof Element)
			list = ((Element) node).getElementsByTagName(tagName);
		else
			return null;
		return list.getLength() > 0 ? list.item(0) : null;
	}

	public static String getTextValueOf(Node node, String tagName) {
		Node element = getFirstElementByTagName(node, tagName);
		if (element == null) return null;
		return getTextValue(element);
	}

	public static String getAttrTextValueOf(Node node, String attrName) {
		// Gives an empty string, not null, for a non-element. DOM getAttribute also gives an empty
		// string for a missing attribute, so the two cases look the same to callers.
		if (!(node instanceof Element)) return "";
		return ((Element) node).getAttribute(attrName);
	}

	public static String getTextValue(Node node) {
		if (node == null) return null;
		// getTextContent joins the text of every descendant, so markup inside the element adds its
		// text to the result.
		return node.getTextContent();
	}
}
