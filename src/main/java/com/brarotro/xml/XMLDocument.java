/*
 * Builds an empty DOM document through the Xerces DOM implementation, optionally with a DOCTYPE,
 * exposes its root as a lazily created XMLNode and serializes the whole tree to indented text.
 * Callers edit the tree through getTopNode or the public doc field, then call getFormattedXml.
 */
package com.brarotro.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public final class	XMLDocument
{

	// -------------------------------------------------------------------
	// Data and initialization
	// -------------------------------------------------------------------

	private XMLNode					top;
	public Document					doc;


	// -------------------------------------------------------------------
	// Public method
	// -------------------------------------------------------------------

	public XMLDocument(String dtd, String description, String topNodeType)
	{
		DOMImplementation dom = DOMImplementationImpl.getDOMImplementation();
		DocumentType dt = null;

    	// The DOCTYPE is added only when both dtd and description are non-null. dtd becomes the
    	// system id and description the public id, and the name is the text after the last '/', so
    	// ".../dtd/test.dtd" gives "test.dtd".
    	if (dtd != null && description != null) {
			dt = dom.createDocumentType(dtd.substring(dtd.lastIndexOf('/') + 1,
				dtd.length()), description, dtd);
		}

		doc = dom.createDocument("http://www.w3.org/XML/1998/namespace",
			topNodeType, dt);
	}


	public String getFormattedXml(String encoding) throws IOException {
		if (encoding == null) {
			// A null encoding falls back to US-ASCII.
			encoding = "US-ASCII";
		}

		StringWriter wr  = new StringWriter();
		OutputFormat fmt = new OutputFormat(doc, encoding, true);

		// Indenting is on, and lines wrap at 255 characters.
		fmt.setLineWidth(255);
		XMLSerializer out = new XMLSerializer(wr, fmt);
		out.serialize(doc);

		return wr.toString();
	}


	public XMLNode getTopNode()
	{
		// Created once from the document element and then cached; reassigning doc afterwards
		// leaves it wrapping the old root.
		if (top == null) {
			top = new XMLNode(doc.getDocumentElement());
		}
		return top;
	}
}
