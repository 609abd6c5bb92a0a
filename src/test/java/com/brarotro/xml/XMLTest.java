package com.brarotro.xml;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * XMLTest class, to test XML operations
 *
 */
public class XMLTest extends TestCase
{

	private String emptyResult = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE root-node PUBLIC \"Sample Test DTD\"\n" +
		"                           \"http://www.dtd-host.example/dtd/test.dtd\">\n" +
		"<root-node/>\n";

	private String oneNodeResult = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE root-node PUBLIC \"Sample Test DTD\"\n" +
		"                           \"http://www.dtd-host.example/dtd/test.dtd\">\n" +
		"<root-node att1=\"val1\" att2=\"val2\"/>\n";

	private String textBodyResult =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE root-node PUBLIC \"Sample Test DTD\"\n" +
		"                           \"http://www.dtd-host.example/dtd/test.dtd\">\n" +
		"<root-node>This is a test</root-node>\n";

	private String cdataBodyResult =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE root-node PUBLIC \"Sample Test DTD\"\n" +
		"                           \"http://www.dtd-host.example/dtd/test.dtd\">\n" +
		"<root-node><![CDATA[This is \"a\" >test<]]></root-node>\n";

	private String childResult = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!DOCTYPE root-node PUBLIC \"Sample Test DTD\"\n" +
		"                           \"http://www.dtd-host.example/dtd/test.dtd\">\n" +
		"<root-node>\n" +
		"    <sub-node val=\"data\">Text</sub-node>\n" +
		"</root-node>\n";


	// -----------------------------------------------------------------------
	// Test main methods, per test TestCase
	// -----------------------------------------------------------------------


	/**
	 * Creates the test case
	 *
	 * @param name 		Test case name
	 */
	public XMLTest(String name)
	{
		super(name);
	}

	/**
	 * Sets the fixtures
	 */
	public void setUp()
	{
	}

	/**
	 * Return test suite of all tests cases
	 */
	public static Test suite()
	{
		TestSuite suite = new TestSuite(XMLTest.class);
		return suite;
	}

	/**
	 * Test for simple empty XML document
	 */
	public void testEmptyDoc() throws Exception
	{
		XMLDocument doc = new XMLDocument("http://www.dtd-host.example/dtd/test.dtd",
										  "Sample Test DTD", "root-node");
		String      docText    = doc.getFormattedXml("UTF-8");

		assertEquals("root-node", doc.getTopNode().getNodeName());
		assertEquals(emptyResult, docText);
	}


	/**
	 * Test for simple XML document with just one node and two attributes
	 */
	public void testOneNode() throws Exception
	{
		XMLDocument doc = new XMLDocument("http://www.dtd-host.example/dtd/test.dtd",
										  "Sample Test DTD", "root-node");
		doc.getTopNode().setAttribute("att1", "val1");
		doc.getTopNode().setAttribute("att2", "val2");

		String docText = doc.getFormattedXml("UTF-8");
		assertEquals(oneNodeResult, docText);
	}


	/**
	 * Test for one node with text body
	 */
	public void testTextBody() throws Exception
	{
		XMLDocument doc = new XMLDocument("http://www.dtd-host.example/dtd/test.dtd",
										  "Sample Test DTD", "root-node");
		doc.getTopNode().setText("This is a test");

		String docText = doc.getFormattedXml("UTF-8");
		assertEquals(textBodyResult, docText);
	}


	/**
	 * Test for one node with CDATA body
	 */
	public void testCdataBody() throws Exception
	{
		XMLDocument doc = new XMLDocument("http://www.dtd-host.example/dtd/test.dtd",
										  "Sample Test DTD", "root-node");
		doc.getTopNode().setCDATA("This is \"a\" >test<");

		String docText = doc.getFormattedXml("UTF-8");

		assertEquals(cdataBodyResult, docText);
	}


	/**
	 * Test for one node with a child node having an attribute and a text body
	 */
	public void testChild() throws Exception
	{
		XMLDocument doc = new XMLDocument("http://www.dtd-host.example/dtd/test.dtd",
										  "Sample Test DTD", "root-node");
		XMLNode		top = doc.getTopNode();
		XMLNode		child = top.addChild("sub-node");

		child.setAttribute("val", "data");
		child.setText("Text");

		String docText = doc.getFormattedXml("UTF-8");

		assertEquals("sub-node", child.getNodeName());
		assertEquals(childResult, docText);
	}


}
