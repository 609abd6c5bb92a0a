package com.brarotro.xml;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Utility file to extract data from a given archive file.
 * The archive is copied to a temporary file on disk, which is deleted on JVM exit.
 * The product instance and docmgr meta data are kept in memory as DOM trees, while the
 * other documents are read from the temporary file on demand using getDocument.
 */
public class ArchiveFile implements ArchivingConstants {

	/**
	 * Copies the archive in a temp area, and reads the meta data and the list of documents
	 */
	public ArchiveFile(InputStream zipFile) {
		ZipFile zip = null;
		DataInputStream dis=null;
		
		try {
			
			temp = File.createTempFile("archive_temp_fileXXX", ".zip");
			temp.deleteOnExit();
			
			dis =new DataInputStream(zipFile);
			byte []ba = dis.readAllBytes();
			
			FileOutputStream fos =  new FileOutputStream(temp);
			fos.write(ba);
			fos.close();
			
			zip = new ZipFile(temp);
			
		} 
		catch (Exception e) {
			log.error("Cannot read archive: "+e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		} finally {
			if (dis!=null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
		
		try {
			Enumeration entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipentry = (ZipEntry) entries.nextElement();
				if (zipentry.getName().equals(ZIP_PI)) {
					BufferedReader zipReader = new BufferedReader(new InputStreamReader(zip.getInputStream(zipentry)));
					piData = parseXml(zipReader);
					 
				} else if (zipentry.getName().equals(ZIP_DOCMGR)) {
					BufferedReader zipReader = new BufferedReader(new InputStreamReader(zip.getInputStream(zipentry)));
					docMgrData = parseXml(zipReader);
				} else {
					docs.add(new DocumentData(zipentry.getName(), (byte[])null));
				}
			}
		} 
		catch (Exception e) {
			log.error("Cannot read file: "+e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		} finally {
			try {
				zip.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Return the common reference id.
	 */
	public String getCommonReferenceID() {
		Element root = getPIMetaData().getDocumentElement();
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i) instanceof Element) {
				Element e = (Element)list.item(i);
				if (e.getTagName().equals(TAG_CRID)) {
					return ((Text) e.getFirstChild()).getData();
				}
			}
		}
		return "CRID not found";
	}
	
	/**
	 * Gets the product instance XML meta data.
	 */
	public Document getPIMetaData() {
		return piData;
	}
	
	/**
	 * Gets the docmgr XML meta data
	 */
	public Document getDocMgrMetaData() {
		return docMgrData;
	}
	
	/**
	 * Gets the list of documents
	 */
	public ArrayList getDocuments() {
		return docs;
	}

	///////////////
	// UTILITIES //
	///////////////
	
	private byte[] toByteArray (Document doc) {
	    StringWriter wr = new StringWriter();
	    OutputFormat fmt = new OutputFormat(doc, "UTF-8", true);
	    XMLSerializer out = new XMLSerializer(wr, fmt);
	    try {
			out.serialize(doc);
		} catch (Exception e) {
			log.error("Could not generate XML:"+e.getMessage(), e);
			throw new RuntimeException("Could not generate XML:"+e.getMessage());
		}
		return WordMLToJSP.convertWordMLToJSPEncoding(wr.toString()).getBytes();
	}
	
	/**
	 * return a Document Data that contains the scrittura file
	 * @return Document Data type
	 * @throws IOException
	 */
	public DocumentData getScritturaDocument() throws IOException {
	    DocumentData ddata = new DocumentData("scrittura", toByteArray(piData));
	    return ddata;
	}
	
	/**
	 * return a DocmentData type representing the DocMgr file
	 * @return DocumentData object
	 * @throws IOException
	 */
	public DocumentData getDocMgrDocument() throws IOException {
	    DocumentData ddata = new DocumentData("docmgr", toByteArray(docMgrData));
	    return ddata;
	}

	/**
	 * Reads the archive entry with the given name
	 */
	public DocumentData getDocument(String name) throws IOException {
		try (ZipFile zip = new ZipFile(temp)) {
			return new DocumentData(name, new DataInputStream(zip.getInputStream(zip.getEntry(name))));
		}
	}
	
	public DocumentData getDocument(int i) throws IOException {
		try (ZipFile zip = new ZipFile(temp)) {
			Enumeration enu = zip.entries();
			ZipEntry entry=null;
			// walk to the i-th entry, skipping the meta data entries
			for (;i >=0 ; i--) {
				entry = (ZipEntry) enu.nextElement();
				if (entry.getName().equals(ZIP_PI)) {
					entry = (ZipEntry) enu.nextElement();
				}
				if (entry.getName().equals(ZIP_DOCMGR)) {
					entry = (ZipEntry) enu.nextElement();
				}
				if (entry.getName().equals(ZIP_PI)) {
					entry = (ZipEntry) enu.nextElement();
				}
			}

			return new DocumentData(entry.getName(), new DataInputStream(zip.getInputStream(entry)));
		}
	}
	
	private Document parseXml(Reader reader) {
	    Document xml = null;
	    try {
		
		DOMParser parser = new DOMParser();
		// Set parser options
		parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		parser.setFeature("http://xml.org/sax/features/validation", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.setFeature("http://xml.org/sax/features/namespaces", false);
		parser.setFeature("http://apache.org/xml/features/validation/schema", false);
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		parser.parse(new InputSource(reader));
		xml = parser.getDocument();
		if (xml == null) {
		    log.error("getXml(): Cannot generate XML");
		    throw new RuntimeException("Document is not valid!");
		}
		return xml;
	    } catch (Exception ex) {
		log.error("getXml(): "+ex.getMessage(), ex);
		throw new RuntimeException("Invalid XML file");
	    }
	}
	
	public static class DocumentData {
	    public DocumentData(String name, DataInputStream is) throws IOException {
	        this.name = name;
	    	if (is!=null) {
		    	this.bytes = new byte[is.available()];
		    	is.readFully(this.bytes);
	    	}
	    }
	    public DocumentData(String name, byte array[]) throws IOException {
	        this.name = name;
	    	this.bytes=array;
	    }
	    public byte[] bytes;
	    public String name;
	}	
	
	private File temp;
	private ArrayList docs = new ArrayList();
	private Document piData;
	private Document docMgrData;
	private static final Category log = Category.getInstance(ArchiveFile.class.getName());
}
