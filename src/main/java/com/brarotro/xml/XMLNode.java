/*
 * Wraps a DOM element and builds XML by appending to it: text, CDATA and new child elements are
 * created from the element's owner document.
 */
package com.brarotro.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps one DOM element of an XMLDocument.
 */
public final class XMLNode {

	private Element element;

	public XMLNode(Element element) {
		this.element = element;
	}

	public String getNodeName() {
		return element.getNodeName();
	}

	public void setAttribute(String name, String value) {
		element.setAttribute(name, value);
	}

	public void setText(String text) {
		// Appends rather than replaces, so repeated calls add further text nodes.
		element.appendChild(element.getOwnerDocument().createTextNode(text));
	}

	public void setCDATA(String text) {
		element.appendChild(element.getOwnerDocument().createCDATASection(text));
	}

	/**
	 * Returns a wrapper on the new child, so nested elements can be built by chaining.
	 */
	public XMLNode addChild(String name) {
		Node child = element.appendChild(element.getOwnerDocument().createElement(name));
		return new XMLNode((Element) child);
	}
}
