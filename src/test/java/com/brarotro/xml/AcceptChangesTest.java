/*
 * Builds one paragraph with a bookmark pair and insertion, deletion and formatting annotations,
 * runs AcceptChanges.transform on it and searches the result as text. Inserted content must stay,
 * deleted text must vanish, the formatting annotation must go while its run stays, and the
 * bookmarks, which are not changes, must survive.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AcceptChangesTest {

	@Test
	public void acceptsTrackedChanges() {
		WordMLDocument doc = new WordMLDocument(TestDocs.doc("<w:p>"
			+ "<aml:annotation aml:id=\"0\" w:type=\"Word.Bookmark.Start\" w:name=\"mark\"/>"
			+ "<aml:annotation aml:id=\"1\" w:type=\"Word.Insertion\" aml:author=\"a\"><aml:content><w:r><w:t>Inserted</w:t></w:r></aml:content></aml:annotation>"
			+ "<aml:annotation aml:id=\"2\" w:type=\"Word.Deletion\" aml:author=\"a\"><aml:content><w:r><w:delText>Deleted</w:delText></w:r></aml:content></aml:annotation>"
			+ "<w:r><w:rPr><w:b/><aml:annotation aml:id=\"3\" w:type=\"Word.Formatting\" aml:author=\"a\"/></w:rPr><w:t>Kept</w:t></w:r>"
			+ "<aml:annotation aml:id=\"0\" w:type=\"Word.Bookmark.End\"/></w:p>"));
		// The transformed DOM is wrapped again in WordMLDocument so that toString gives the XML
		// the assertions search.
		String wml = new WordMLDocument(AcceptChanges.transform(doc)).toString();
		assertTrue(wml, wml.contains("<w:t>Inserted</w:t>") && wml.contains("<w:t>Kept</w:t>"));
		// Neither the deleted text nor the annotation types of the accepted changes may remain
		// anywhere in the output.
		assertFalse(wml, wml.contains("Deleted") || wml.contains("Word.Insertion") || wml.contains("Word.Formatting"));
		assertTrue(wml, wml.contains("Word.Bookmark.Start") && wml.contains("Word.Bookmark.End"));
	}
}
