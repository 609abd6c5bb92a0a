/*
 * Runs WordMLToJSP.main on one input and output file, then on a folder, and compares the JSP text
 * it writes. The tests also check that it rejects a non-WordML input and an empty argument list.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WordMLToJSPTest {

	/**
	 * Covers three placements: a value tag inside a paragraph, a barcode as the direct child of a
	 * paragraph, and an insert tag at body level.
	 */
	private static final String TEMPLATE = TestDocs.doc("<w:p><w:r><w:t>Dear </w:t></w:r><ns0:value name=\"client\"><w:r><w:t>X</w:t></w:r></ns0:value></w:p>"
		+ "<w:p><ns0:barcode code=\"128\" value=\"1\"></ns0:barcode></w:p><ns0:insert path=\"sub.xml\"></ns0:insert>");

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void convertsFileAndFolder() throws Exception {
		File dir = Files.createTempDirectory("jsp").toFile();
		File in = new File(dir, "t.xml");
		Files.write(in.toPath(), TEMPLATE.getBytes("UTF-8"));
		File out = new File(dir, "t.jsp");
		WordMLToJSP.main(new String[] {in.getPath(), out.getPath()});
		String jsp = read(out);
		assertTrue(jsp.indexOf("<%@ taglib uri=\"/WEB-INF/scrittura3.tld\" prefix=\"ns0\" %>") != -1);
		// A comment element must follow the opening value tag.
		assertTrue(jsp.indexOf("<ns0:value name=\"client\"><comment><w:r><w:t>X</w:t></w:r></ns0:value>") != -1);
		// The barcode, which stood directly in the paragraph, must come back wrapped in a run and
		// a text element.
		assertTrue(jsp.indexOf("<w:r><w:t><ns0:barcode code=\"128\" value=\"1\"></ns0:barcode></w:t></w:r>") != -1);
		assertTrue(jsp.indexOf("<o:wordedit dt:dt=\"string\"><%= request.getAttribute(\"WordMetaData\")%></o:wordedit>") != -1);

		File sub = new File(dir, "sub");
		sub.mkdir();
		Files.write(new File(sub, "a.xml").toPath(), TEMPLATE.getBytes("UTF-8"));
		Files.write(new File(sub, "~b.xml").toPath(), TEMPLATE.getBytes("UTF-8"));
		// With a single folder argument, sub/a.xml must give the same JSP as the file call, and a
		// name starting with ~ must produce no output.
		WordMLToJSP.main(new String[] {dir.getPath()});
		assertEquals(jsp, read(new File(sub, "a.jsp")));
		assertFalse(new File(sub, "~b.jsp").exists());
	}

	@Test
	public void wrapsTagsAfterParagraphsWithAttributesOnceAndWritesUtf8() throws Exception {
		File in = File.createTempFile("attrs", ".xml");
		// Paragraphs carry attributes and the text has xml:space, so the rewriting must match tags
		// that have attributes; "città" tests non-ASCII text.
		Files.write(in.toPath(), TestDocs.doc("<w:p w:rsidR=\"00A1\"><w:r><w:t xml:space=\"preserve\">Dear </w:t></w:r>"
			+ "<ns0:value name=\"città\"><w:r><w:t>X</w:t></w:r></ns0:value></w:p>"
			+ "<w:p w:rsidR=\"00A2\"><ns0:barcode code=\"128\" value=\"1\"></ns0:barcode></w:p>").getBytes("UTF-8"));
		File out = new File(in.getPath() + ".jsp");
		WordMLToJSP.main(new String[] {in.getPath(), out.getPath()});
		String jsp = read(out);
		// Reading the output as UTF-8 and finding "città" intact shows the JSP was written in
		// UTF-8.
		assertTrue(jsp, jsp.contains("</w:r><ns0:value name=\"città\"><comment>"));
		assertTrue(jsp, jsp.contains("<w:p w:rsidR=\"00A2\"><w:r><w:t><ns0:barcode code=\"128\" value=\"1\"></ns0:barcode></w:t></w:r></w:p>"));
	}

	@Test
	public void refusesOtherFilesAndWrongArguments() throws Exception {
		File in = File.createTempFile("plain", ".xml");
		Files.write(in.toPath(), "<x/>".getBytes("UTF-8"));
		try {
			WordMLToJSP.main(new String[] {in.getPath(), in.getPath() + ".jsp"});
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Not a wordML file!"));
		}
		try {
			// An empty argument list must fail with IllegalArgumentException before any file is
			// read.
			WordMLToJSP.main(new String[0]);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Wrong number of arguments", e.getMessage());
		}
	}
}
