/*
 * Writes typed Java values into DOM elements and reads them back, so archive XML can round-trip
 * strings, numbers, booleans, dates and string arrays. Each add method creates a child element
 * named by the caller under the given parent, using the parent's owner document, and stores the
 * value as a text or CDATA node or, for a null value, as an empty TAG_NULL marker element. The
 * matching read method takes that child element and inspects its content to undo the encoding.
 * addObject and readObject add a typed inner tag so the reader can pick the right decoder without
 * knowing the type in advance.
 */
package com.brarotro.xml;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Utility file to write and read typed values to and from a DOM structure.
 */
public class ArchiveXMLHelper implements ArchivingConstants {
	
	/**
	 * Stores the value in a CDATA section, so markup characters in it need no escaping; a null
	 * value becomes a TAG_NULL child instead.
	 */
	public static void addText(Element e, String tagname, String value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		if (value != null) {
			self.appendChild(e.getOwnerDocument().createCDATASection(value));
		} else {
			addNull(self);
		}
		e.appendChild(self);
	}

	/**
	 * Skips leading text nodes and returns the first CDATA section among them, so plain character
	 * data such as whitespace before it is ignored. If the children run out first, the element
	 * counts as empty and "" is returned; otherwise the first non-text child must be the TAG_NULL
	 * marker, giving null, and any other element raises an IOException.
	 */
	public static String readText(Element e) throws IOException {

		Node f;
		for (f = e.getFirstChild(); f instanceof Text; f = f.getNextSibling()) {
			if (f instanceof CDATASection) {
				return ((CDATASection) f).getData();
			}
		}
		if (f == null) {
			return "";
		}
		Element c = (Element) f;

		if (!c.getTagName().equals(TAG_NULL))
			throw new IOException("Tag is not valid: " + c);
		return null;
	}
	
	/**
	 * Builds tagname, then a String-array element, then one string element per entry, each written
	 * by addText, so null entries survive as TAG_NULL markers.
	 */
	public static void addTextArray(Element e, String tagname, String []value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		
		Element sa = e.getOwnerDocument().createElement(TAG_STRINGARRAY);
		self.appendChild(sa);
		for (int i=0;i<value.length;i++) {
			addText(sa,TAG_STRING, value[i]);
		}
		e.appendChild(self);
	}
	
	/**
	 * Only the first element child is examined and it must be the String-array wrapper; its string
	 * children are decoded in document order, so the result keeps the written order and any nulls,
	 * e.g. {"a", null} comes back as {"a", null}.
	 */
	public static String[] readTextArray(Element e) throws IOException {
		NodeList nl0 = e.getChildNodes();
		for (int i=0;i<nl0.getLength();i++) {
			if (nl0.item(i) instanceof Element) {
				Element a = (Element) nl0.item(i);
				if (!a.getTagName().equals(TAG_STRINGARRAY)) {
					throw new IOException(TAG_STRINGARRAY+" expected, found:"+a.getTagName());
				}
				NodeList nl = a.getChildNodes();
				Vector v  = new Vector(nl.getLength());
				for (int j=0;j<nl.getLength();j++) {
					if (nl.item(j) instanceof Element) {
						Element s = (Element) nl.item(j);
						if (s.getTagName().equals(TAG_STRING)) { 
							v.add(ArchiveXMLHelper.readText(s));
						}
					}
				}
				return (String []) v.toArray(new String[v.size()]);
			}
		}
		throw new IOException("Cannot read object!: "+e.getTagName());
	}
	
	public static void addCData(Element e, String tagname, String value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		if (value != null) {
			self.appendChild(e.getOwnerDocument().createCDATASection(value));
		} else {
			addNull(self);
		}
		e.appendChild(self);
	}

	/**
	 * Unlike readText, only the first child is looked at: a CDATA section gives its data, no child
	 * gives "", and a TAG_NULL element gives null.
	 */
	public static String readCData(Element e) throws IOException {

		if (e.getFirstChild() instanceof CDATASection) {
			return ((CDATASection) e.getFirstChild())
					.getData();
		}
		Element c = (Element) e.getFirstChild();
        if (c == null) {
            return "";
        }
		if (!c.getTagName().equals(TAG_NULL))
			throw new IOException("Tag is not valid: " + c);
		return null;
	}

	public static void addInteger(Element e, String tagname, Integer value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		if (value != null) {
			self.appendChild(e.getOwnerDocument()
					.createTextNode(value.toString()));
		} else {
			addNull(self);
		}
		e.appendChild(self);
	}

	/**
	 * Any Text first child, including a CDATA section, is parsed as a decimal integer, so "42"
	 * yields 42 and non-numeric text throws NumberFormatException.
	 */
	public static Integer readInt(Element e) throws IOException {

		if (e.getFirstChild() instanceof Text) {
			return new Integer(((Text) e.getFirstChild()).getData());
		}
		Element c = (Element) e.getFirstChild();
		if (!c.getTagName().equals(TAG_NULL))
			throw new IOException("Tag is not valid: " + c);
		return null;
	}

	/**
	 * Primitive variant: always writes the digits and never a null marker.
	 */
	public static void addInteger(Element e, String tagname, int value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		self.appendChild(e.getOwnerDocument().createTextNode("" + value));
		e.appendChild(self);
	}

	public static void addBoolean(Element e, String tagname, boolean value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		self.appendChild(e.getOwnerDocument().createTextNode("" + value));
		e.appendChild(self);
	}

	/**
	 * The text parses as true only for "true" in any letter case, and any other text gives false;
	 * an element with no children raises an IOException.
	 */
	public static Boolean readBoolean(Element e) throws IOException {

		if (e.getFirstChild() instanceof Text) {
			return new Boolean(((Text) e.getFirstChild()).getData());
		}
		Element c = (Element) e.getFirstChild();
		if (c == null)
			throw new IOException("Tag is not valid: " + e);
		if (!c.getTagName().equals(TAG_NULL))
			throw new IOException("Tag is not valid: " + c);
		return null;
	}

	/**
	 * Stored as milliseconds since the epoch, so the instant survives but no time zone does; the
	 * epoch itself is written as 0.
	 */
	public static void addDate(Element e, String tagname, Date value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		if (value != null) {
			self.appendChild(e.getOwnerDocument().createTextNode(
					"" + value.getTime()));
		} else {
			addNull(self);
		}
		e.appendChild(self);
	}

	public static Date readDate(Element e) throws IOException {

		if (e.getFirstChild() instanceof Text) {
			return new Date(new Long(((Text) e.getFirstChild())
					.getData()).longValue());
		}
		Element c = (Element) e.getFirstChild();
		if (c == null)
			throw new IOException("Tag is not valid: " + e);
		if (!c.getTagName().equals(TAG_NULL))
			throw new IOException("Tag is not valid: " + c);
		return null;
	}

	public static void addDouble(Element e, String tagname, double value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		self.appendChild(e.getOwnerDocument().createTextNode("" + value));
		e.appendChild(self);
	}

	/**
	 * Reads the first child as text with no null handling, matching addDouble, which never writes
	 * a null marker; "1.5" gives 1.5.
	 */
	public static double readDouble(Element e) throws IOException {
		return new Double(((Text) e.getFirstChild()).getData()).doubleValue();
	}

	/**
	 * Uses BigDecimal.toString, which may give scientific notation such as 1E+3; the BigDecimal
	 * string constructor in readBigDecimal accepts that form, so the scale is kept.
	 */
	public static void addBigDecimal(Element e, String tagname,
			BigDecimal value) {
		Element self = e.getOwnerDocument().createElement(tagname);
		if (value != null) {
			self.appendChild(e.getOwnerDocument().createTextNode("" + value));
		} else {
			addNull(self);
		}
		e.appendChild(self);
	}

	public static BigDecimal readBigDecimal(Element e) throws IOException {
		if (e.getFirstChild() instanceof Element && ((Element) e.getFirstChild()).getTagName().equals(TAG_NULL))
			return null;
		return new BigDecimal(((Text) e.getFirstChild()).getData());
	}

	private static void addNull(Element e) {
		e.appendChild(e.getOwnerDocument().createElement(TAG_NULL));
	}

	/**
	 * Decodes the first element child of e by its tag name, the inverse of addObject; a Double is
	 * boxed because readDouble returns a primitive, and an unknown tag or a missing element child
	 * raises an IOException.
	 */
	public static Object readObject(Element e) throws IOException {
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element) {
				Element c = (Element) nl.item(i);
				if (c.getTagName().equals(TAG_NULL))
					return null;
				if (c.getTagName().equals(TAG_STRING))
					return readText(c);
				if (c.getTagName().equals(TAG_INTEGER))
					return readInt(c);
				if (c.getTagName().equals(TAG_BOOLEAN))
					return readBoolean(c);
				if (c.getTagName().equals(TAG_DOUBLE))
					return new Double(readDouble(c));
				if (c.getTagName().equals(TAG_BIGDECIMAL))
					return readBigDecimal(c);
				if (c.getTagName().equals(TAG_DATE))
					return readDate(c);
				throw new IOException("Unknown type: " + e.getTagName() + ":"
						+ c.getTagName());

			}
		}
		throw new IOException("Cannot read object!: " + e.getTagName());
	}
	
	/**
	 * Wraps the value in a typed inner element under tagname, e.g. Integer 5 under "x" becomes
	 * <x><integer>5</integer></x> and null becomes <x><null/></x>. Types other than the six
	 * handled ones are rejected with a RuntimeException rather than stored.
	 */
	public static void addObject(Element e, String tagname, Object o) {
		Element self = e.getOwnerDocument().createElement(tagname);

		if (o == null) {
			addNull(self);
		} else if (o instanceof String) {
			addText(self, TAG_STRING, (String) o);
		} else if (o instanceof Integer) {
			addInteger(self, TAG_INTEGER, ((Integer) o).intValue());
		} else if (o instanceof Boolean) {
			addBoolean(self, TAG_BOOLEAN, ((Boolean) o).booleanValue());
		} else if (o instanceof Double) {
			addDouble(self, TAG_DOUBLE, ((Double) o).doubleValue());
		} else if (o instanceof BigDecimal) {
			addBigDecimal(self, TAG_BIGDECIMAL, (BigDecimal) o);
		} else if (o instanceof Date) {
			addDate(self, TAG_DATE, (Date) o);
		} else {
			throw new RuntimeException("Object type: " + o.getClass()
					+ " not supported!");
		}
		e.appendChild(self);
	}
}
