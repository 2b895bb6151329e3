/*
 * Extracts a post's text and image sources from an HTML page by locating the single element that
 * matches a given start tag. parse reads the page and the tag markup into two fragments. It
 * searches the page tree for elements whose name, value and attributes equal the tag's first node,
 * and requires exactly one hit. It then joins all text beneath that element and collects each IMG
 * src under it into a MusiclogData. The parser, page fragment and tag node are instance fields
 * rebuilt by every parse call, so concurrent calls on one instance would overwrite each other's
 * state.
 */
package com.weldatra.musiclog;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import org.apache.html.dom.HTMLDocumentImpl;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * 1st . find the node that's including starting tag from mother node(it's get by string)
 * 2nd . find the nodes that are similar with starting tag from mother node
 * 3rd . if there isn't exactly one similar node, fail.
 * 4th . get the text in the result node.
 */
public class NekoHTMLHandler implements IParserHandler {

	private DOMFragmentParser parser;
	private DocumentFragment htmlNode = null;
	/**
	 * First node of the parsed start-tag markup; it is the template compared against page
	 * elements.
	 */
	private Node tagNode;

	public MusiclogData parse(InputStream is, String tag) throws Exception {

		parser = new DOMFragmentParser();
		
		// set properties of parser
		parser.setProperty("http://cyberneko.org/html/properties/default-encoding", "EUC-KR");
		parser.setFeature("http://apache.org/xml/features/scanner/notify-builtin-refs", false);
		
		// parse
		makeDocumentFragment(is, tag);
		
		Vector vNode = new Vector();
		
		// findSameNodes returns false only when the page fragment has no child list; parse then
		// returns null instead of throwing.
		if (!findSameNodes(vNode, htmlNode, tagNode)) return null;
		
		// Exactly one match is required: zero matches and several matches both throw.
		if (vNode.size() > 1 || vNode.size() == 0) {
			throw new Exception("NekoHTMLHandler.parse:  Use other tag(etc:maybe removed post, private post)" );
		}
		
		MusiclogData data = new MusiclogData();
		
		// get text in the node
		StringBuffer sb = new StringBuffer();
		// Text and images both come only from the matched element, so content outside it is left
		// out.
		getText( sb, (Node) vNode.get(0));
		
		// get link of image in the node
		Vector vImg = new Vector();
		findImageSrcs(vImg, (Node) vNode.get(0));
		
		data.addText(sb.toString());
		
		int len = vImg.size();
		for (int i=0; i<len; i++)
			data.addImageSrc((String)vImg.get(i));

		return data;
	}
	
	/**
	 * Looks up an attribute by name, ignoring case. It returns the first hit's value, or null when
	 * the map is null or the name is absent.
	 */
	public String getValueOfAttr(NamedNodeMap nodeMap, String name) throws Exception {
		
		if (nodeMap == null) return null;
		int len = nodeMap.getLength();
		for (int i=0; i<len; i++) {
			if (nodeMap.item(i).getNodeName().equalsIgnoreCase(name)) 
				return nodeMap.item(i).getNodeValue();
		}
		return null;
	}
	
	/**
	 * Adds src values in document order; an IMG without a src attribute is skipped.
	 */
	public void findImageSrcs(Vector vImg, Node node) throws Exception {
		Vector v = new Vector();
		
		findNodes(v, node , "IMG");
		
		int len = v.size();
		for (int i=0; i<len; i++) {
			Node cn = (Node)v.get(i);
			String src = getValueOfAttr(cn.getAttributes(), "src");
			if (src != null) vImg.add(src);
		}
	}
	
	/**
	 * For markup such as "<div id='x'>", the tag parse yields a childless element that becomes the
	 * comparison template. If the tag string yields no nodes, tagNode is null and no page element
	 * can match, so parse throws.
	 */
	private void makeDocumentFragment(InputStream is, String tag) throws Exception {
		htmlNode = new HTMLDocumentImpl().createDocumentFragment();
		DocumentFragment tempNode = new HTMLDocumentImpl().createDocumentFragment();
		
		parser.parse(new InputSource(is), htmlNode);
		parser.parse(new InputSource(new StringReader(tag)), tempNode);
		
		NodeList children = tempNode.getChildNodes();  // starttag
		
		if(children != null)
			tagNode = children.item(0);
	}

	/**
	 * Compares node type and name by exact case; both sides come from the same parser, so names
	 * share one case form.
	 */
	public boolean isEqualTagName(Node node1, Node node2) {
		if(node1 == null || node2 == null)
			return false;
		if(node2 == this)
			return true;
		if(node1.getNodeType() != node2.getNodeType())
			return false;
		if(node1.getNodeName() == null) {
			if(node2.getNodeName() != null)
				return false;
		}else if(!node1.getNodeName().equals(node2.getNodeName()))
			return false;
		return true;
	}

	/**
	 * For attribute nodes the value is the attribute text. A template value ending in __dummy__
	 * matches any non-null page value. This lets a start tag such as the one with
	 * onactivate='__dummy__' match whatever content that attribute has on the page.
	 */
	public boolean isEqualNodeValue(Node node1, Node node2) {
		if(!isEqualTagName(node1, node2))
			return false;
		if(node1.getNodeValue() == null) {
			if(node2.getNodeValue() != null)
				return false;
		}
		else if (node2.getNodeValue().endsWith("__dummy__")) {
			return true;
		}
		else if(!node1.getNodeValue().equals(node2.getNodeValue()))
			return false;
		return true;
	}
	
	/**
	 * An element matches when name, value, attribute count and every attribute value agree. Order
	 * does not matter because each page attribute is looked up by name in the template, and a
	 * missing one yields null and fails. An extra attribute fails the count check, e.g. a page div
	 * with id and class does not match a template div with only id.
	 */
	public boolean isEqualStartTag(Node node1, Node node2) {
		
		if(!isEqualTagName(node1, node2))
			return false;

		if(!isEqualNodeValue(node1, node2))
			return false;
		NamedNodeMap entities = node1.getAttributes();
		NamedNodeMap argEntities = node2.getAttributes();
		if(entities == null && argEntities != null || entities != null && argEntities == null)
			return false;
		if(entities != null && argEntities != null) {
			if(entities.getLength() != argEntities.getLength())
				return false;
			for(int index = 0; entities.item(index) != null; index++) {
				Node entNode1 = entities.item(index);
				Node entNode2 = argEntities.getNamedItem(entNode1.getNodeName());
				if(!isEqualNodeValue(entNode1, entNode2))
					return false;
			}

		}
		return true;
	}

	/**
	 * Depth-first search that adds matches in document order and does not descend into a matched
	 * element, so a match nested inside another match is not counted. Only element children are
	 * tested; text and comment nodes are skipped.
	 */
	public boolean findSameNodes(Vector v, Node node, Node tag) throws Exception {
		
		NodeList children = node.getChildNodes();

		if (children != null) {
			
			int len = children.getLength();
			for(int i=0; i <len; i++) {
				if(children.item(i).getNodeType() == node.ELEMENT_NODE) {
					if (isEqualStartTag(children.item(i), tag)) 
						v.add(children.item(i));
					else 
						findSameNodes(v, children.item(i), tag);
				}
			}
			return true;
		}
		return false;
	}
	
	// find nodes name equal with element
	public boolean findNodes(Vector v, Node node, String element) throws Exception {
		
		// Like findSameNodes, this stops descending at a match; the name test ignores case, so
		// 'img' and 'IMG' both count.
		NodeList children = node.getChildNodes();

		if (children != null) {
			
			int len = children.getLength();
			for(int i=0; i <len; i++) {
				if(children.item(i).getNodeType() == node.ELEMENT_NODE) {
					if (children.item(i).getNodeName().equalsIgnoreCase(element))
						v.add(children.item(i));
					else 
						findNodes(v, children.item(i), element);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Appends every text node's value depth-first with no separator, after turning U+00A0 no-break
	 * spaces into plain spaces and trimming. For example, the pieces 'Hello ' and 'world' become
	 * 'Helloworld'.
	 */
	private void getText(StringBuffer sb, Node node) {

		char q = (char)Integer.parseInt("A0", 16);
		
        if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue() != null) {
            sb.append(node.getNodeValue().replace(q, ' ').trim());
        }
        
        NodeList children = node.getChildNodes();
        
        if (children != null) {
            int len = children.getLength();
            for ( int i = 0; i < len; i++) {
            	getText(sb, children.item(i));
            }
        }
	}
    // element 이름이 같은 첫 node의 내용을 sb에 쓴다.
    private boolean getText(StringBuffer sb, Node node, String element) {
        if (node.getNodeType() == Node.ELEMENT_NODE && element.equalsIgnoreCase(node.getNodeName())) {
            getText(sb, node);
            return true;
        }
        NodeList children = node.getChildNodes();
        
        if (children != null) {
            int len = children.getLength();
            for ( int i = 0; i < len; i++) {
            	if (getText(sb, children.item(i), element))
            		return true;
            }
            return false;
        } else return false;
    }
    
	public static void main(String[] args) throws Exception {
	}

}
