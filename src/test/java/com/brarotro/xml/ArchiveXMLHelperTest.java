/*
 * Checks that ArchiveXMLHelper writes typed values as child elements and reads each back to an
 * equal value, with null round-tripping as null for every pair tried. Each test instance gets a
 * fresh document with an empty root, and last() returns the element the latest add call appended.
 * Unsupported types fail in both directions with fixed messages.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArchiveXMLHelperTest {

	private final Document doc;
	private final Element root;

	/**
	 * JUnit creates a new instance for every test method, so each test starts from its own empty
	 * root.
	 */
	public ArchiveXMLHelperTest() throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		root = doc.createElement("root");
		doc.appendChild(root);
	}

	private Element last() {
		// Relies on each add call appending its element at the end of root; the cast fails if
		// anything but an element comes last.
		return (Element) root.getLastChild();
	}

	@Test
	public void typedValuesRoundTrip() throws Exception {
		ArchiveXMLHelper.addText(root, "t", "text");
		assertEquals("text", ArchiveXMLHelper.readText(last()));
		ArchiveXMLHelper.addText(root, "t", null);
		assertNull(ArchiveXMLHelper.readText(last()));
		ArchiveXMLHelper.addCData(root, "c", "<a&b>");
		assertEquals("<a&b>", ArchiveXMLHelper.readCData(last()));
		ArchiveXMLHelper.addCData(root, "c", null);
		assertNull(ArchiveXMLHelper.readCData(last()));
		ArchiveXMLHelper.addInteger(root, "i", new Integer(7));
		assertEquals(new Integer(7), ArchiveXMLHelper.readInt(last()));
		ArchiveXMLHelper.addInteger(root, "i", (Integer) null);
		assertNull(ArchiveXMLHelper.readInt(last()));
		// The null in the middle must come back as null at the same index, so positions are kept,
		// not just the non-null values.
		ArchiveXMLHelper.addTextArray(root, "a", new String[] {"x", null, "z"});
		assertArrayEquals(new String[] {"x", null, "z"}, ArchiveXMLHelper.readTextArray(last()));
		ArchiveXMLHelper.addDouble(root, "d", 1.5);
		// A delta of 0 demands the exact double back, which 1.5 allows since it is exactly
		// representable in binary.
		assertEquals(1.5, ArchiveXMLHelper.readDouble(last()), 0);
		ArchiveXMLHelper.addBoolean(root, "b", true);
		assertEquals(Boolean.TRUE, ArchiveXMLHelper.readBoolean(last()));
		ArchiveXMLHelper.addDate(root, "dt", null);
		assertNull(ArchiveXMLHelper.readDate(last()));
		ArchiveXMLHelper.addBigDecimal(root, "bd", null);
		assertNull(ArchiveXMLHelper.readBigDecimal(last()));

		// addObject has to record each value's type so readObject can rebuild the same class;
		// equals then compares exactly, including the BigDecimal's scale in 10.25 and the Date's
		// milliseconds.
		Object[] objects = {"s", new Integer(3), Boolean.FALSE, new Double(2.5), new BigDecimal("10.25"), new Date(1000), null};
		for (int i = 0; i < objects.length; i++) {
			ArchiveXMLHelper.addObject(root, "o", objects[i]);
			assertEquals(objects[i], ArchiveXMLHelper.readObject(last()));
		}
	}

	@Test
	public void unknownTypesAreRefused() throws Exception {
		try {
			// StringBuffer is not a supported type, so addObject throws a RuntimeException naming
			// the class.
			ArchiveXMLHelper.addObject(root, "o", new StringBuffer());
			fail();
		} catch (RuntimeException e) {
			assertEquals("Object type: class java.lang.StringBuffer not supported!", e.getMessage());
		}
		Element o = doc.createElement("o");
		// The child element's name tells readObject the type; "long" is not recognised, and the
		// message joins parent and child names as o:long.
		o.appendChild(doc.createElement("long"));
		try {
			ArchiveXMLHelper.readObject(o);
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Unknown type: o:long", e.getMessage());
		}
	}
}
