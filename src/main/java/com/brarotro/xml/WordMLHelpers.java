package com.brarotro.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marks the values of variables in the editable copy of a document: when the system property
 * wordml.markupValueTagsOnEdit is true, each run of a value gets a border (the edit bracket) that
 * the upload removes again.
 */
public final class WordMLHelpers {

	public static boolean markupValueTagsOnEdit = "true".equals(System.getProperty("wordml.markupValueTagsOnEdit"));

	/** Colour that tells the edit bracket apart from a border of the document's own. */
	private static final String BRACKET_COLOR = "C0C0C1";

	/** Adds the edit bracket to a run's w:rPr. */
	public static final WordMLFactory.Action addValueEditBracket = new WordMLFactory.Action() {
		public void apply(Element rPr) {
			Element bdr = rPr.getOwnerDocument().createElement("w:bdr");
			bdr.setAttribute("w:val", "single");
			bdr.setAttribute("w:sz", "4");
			bdr.setAttribute("w:space", "0");
			bdr.setAttribute("w:color", BRACKET_COLOR);
			rPr.appendChild(bdr);
		}
	};

	/** Removes the edit bracket from a run's w:rPr, leaving its other properties. */
	public static final WordMLFactory.Action removeValueEditBracket = new WordMLFactory.Action() {
		public void apply(Element rPr) {
			Node child = rPr.getFirstChild();
			while (child != null) {
				Node next = child.getNextSibling();
				if (child.getNodeName().equals("w:bdr") && BRACKET_COLOR.equals(((Element) child).getAttribute("w:color"))) {
					rPr.removeChild(child);
				}
				child = next;
			}
		}
	};

	private WordMLHelpers() {
	}
}
