/*
 * Builds a WordMLDocument with plain and bold runs, a line break, a one-cell table and a picture
 * whose binary data the shape references by name. It transforms the document to UTF-8 HTML and
 * checks the spans, break, table, image URL and pixel size.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordMLToHtmlTest {

	@Test
	public void transformsBodyToHtml() throws Exception {
		WordMLDocument doc = new WordMLDocument(TestDocs.doc(
			"<w:p><w:r><w:t>Plain </w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>Bold</w:t></w:r><w:r><w:br/><w:t>next</w:t></w:r></w:p>"
			+ "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>Cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
			+ "<w:p><w:r><w:pict><w:binData w:name=\"wordml://x.png\">AAAA</w:binData>"
			+ "<v:shape style=\"width:20pt;height:10pt\"><v:imagedata src=\"wordml://x.png\"/></v:shape></w:pict></w:r></w:p>"));
		String html = new String(WordMLToHtml.transform(doc, 1, 1), "UTF-8");
		assertTrue(html, html.contains("<span>Plain </span><span style=\"font-weight:bold;\">Bold</span>"));
		assertTrue(html, html.contains("<br>next"));
		assertTrue(html, html.contains("<table>") && html.contains("<td>") && html.contains("Cell"));
		assertTrue(html, html.contains("src=\"/docmgr/controller?e=wordmlImage&v=1&r=1&img=0\""));
		// The expected sizes are the point values times 4/3, rounded down: 20pt gives 26 and 10pt
		// gives 13.
		assertTrue(html, html.contains("width=\"26\"") && html.contains("height=\"13\""));
		// Only w:t gives text: no document properties, binary data or whitespace between runs
		assertFalse(html, html.contains("Test") || html.contains("AAAA"));
	}
}
