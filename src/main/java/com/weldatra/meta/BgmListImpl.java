/*
 * Wraps a DOM element that holds a song list. loadFromDOMNode collects every descendant "Song"
 * element, getLength counts them, and getItem wraps one of them in a new BgmImpl. Before loading,
 * the node list is null, so getLength fails with an XMLObjectException.
 */
package com.weldatra.meta;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BgmListImpl implements IBgmList {
	protected Node m_node=null;
	protected NodeList m_nodeList=null;

	public BgmListImpl() {
	}

	public boolean IsNull() {
		if (m_node == null)	return true;
		return false;
	}

	public int getLength() throws XMLObjectException {
		try {
			return m_nodeList.getLength();
		} catch (Exception e) {
			throw new XMLObjectException("BgmListImpl.getLength():" + e.getMessage());
		}
	}

	public IBgm getItem(int idx) throws XMLObjectException {
		try {
			BgmImpl impl = new BgmImpl();
			// For an out-of-range index, NodeList.item returns null, so the returned BgmImpl
			// reports IsNull as true.
			impl.loadFromDOMNode(m_nodeList.item(idx));
			return impl;
		} catch (Exception e) {
			throw new XMLObjectException("BgmListImpl.getItem():" + e.getMessage());
		}
	}

	public boolean loadFromDOMNode(Node node) throws XMLObjectException {
		m_node = node;
		
		// A node that is not an Element throws ClassCastException, which is not wrapped in
		// XMLObjectException.
		Element ele = (Element)m_node;
		m_nodeList = ele.getElementsByTagName("Song");

		return true;
	}

	public boolean loadFromString(String strXml) {
		return false;
	}

	public boolean saveToString() {
		return false;
	}
}
