/*
 * Writes a zip in memory with two documents and two meta-data entries, feeds it to ArchiveFile
 * through a stream split in two, and checks the parsed meta-data documents, the common reference
 * id taken from the product instance entry, and document lookup by name and by position.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ArchiveFileTest {

	/**
	 * Each entry is written as UTF-8 and closed before the next is opened, the order
	 * ZipOutputStream expects.
	 */
	private static void put(ZipOutputStream zip, String name, String content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes("UTF-8"));
		zip.closeEntry();
	}

	@Test
	public void readsMetaDataAndDocuments() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		put(zip, "contract.xml", "<doc>one</doc>");
		put(zip, "DocMgrInfo.xml", "<docmgr-folder><id>9</id></docmgr-folder>");
		put(zip, "ProductInstance.xml", "<product-instance-bean><piid>1</piid><crid>CR-42</crid></product-instance-bean>");
		put(zip, "letter.txt", "two");
		zip.close();

		// the archive arrives in two parts, as over a network: available() tells only of the first
		byte[] all = bytes.toByteArray();
		// Splitting at all.length / 2 means the archive is only read whole if ArchiveFile keeps
		// reading past the end of the first part.
		ArchiveFile archive = new ArchiveFile(new SequenceInputStream(new ByteArrayInputStream(all, 0, all.length / 2),
			new ByteArrayInputStream(all, all.length / 2, all.length - all.length / 2)));
		// The id is the text of the crid element in ProductInstance.xml, here CR-42.
		assertEquals("CR-42", archive.getCommonReferenceID());
		assertEquals("docmgr-folder", archive.getDocMgrMetaData().getDocumentElement().getTagName());
		assertEquals("product-instance-bean", archive.getPIMetaData().getDocumentElement().getTagName());
		// Of the four entries only contract.xml and letter.txt are documents; the two meta-data
		// entries are kept apart from the list.
		assertEquals(2, archive.getDocuments().size());
		assertEquals("letter.txt", ((ArchiveFile.DocumentData) archive.getDocuments().get(1)).name);
		assertEquals("<doc>one</doc>", new String(archive.getDocument("contract.xml").bytes, "UTF-8"));
		// positions skip the meta data entries
		assertEquals("contract.xml", archive.getDocument(0).name);
		ArchiveFile.DocumentData second = archive.getDocument(1);
		assertEquals("letter.txt", second.name);
		assertEquals("two", new String(second.bytes, "UTF-8"));
		// getScritturaDocument gives bytes that hold the product instance XML, checked here by its
		// crid element alone.
		assertEquals(true, new String(archive.getScritturaDocument().bytes, "UTF-8").indexOf("<crid>CR-42</crid>") != -1);
	}
}
