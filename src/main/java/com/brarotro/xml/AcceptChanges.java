package com.brarotro.xml;

import com.brarotro.tools.io.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Category;

/**
 * The Class AcceptChanges produces a version of a WordML document in which the tracked changes
 * are accepted, by transforming the document with the acceptChanges.xsl stylesheet.
 */
public final class AcceptChanges {
    
    /**private category object for logging purposes*/
    private static Category log = Category.getInstance(AcceptChanges.class);
    
    /**TransformerFactory object necessary to create transformer instances*/
    private static TransformerFactory m_tf = null;

    /**
     * Creates a Transformer object built from the acceptChanges.xsl stylesheet, which is read
     * from the classpath into a StringReader and used as the StreamSource of the Transformer.
     * 
     * @return Transformer
     * @throws TransformerConfigurationException
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public static synchronized Transformer getInstance() throws TransformerConfigurationException, ClassNotFoundException,IOException {
	if (m_tf == null) {
	    m_tf = TransformerFactory.newInstance();
	}
	InputStream is = WordMLToHtml.class.getResourceAsStream("/acceptChanges.xsl");
	StringReader sr = null;
	if (is != null) {
	    log.debug("acceptChanges.xsl found");
	} else {
	    log.error("acceptChanges.xsl not found");

	}
	try (is) {
		byte ba[] = is.readAllBytes();
		sr = new StringReader(new String(ba, "UTF-8"));
	} catch (Exception ex) {
		log.error("Cannot access acceptChanges.xsl", ex);
		throw new RuntimeException("Cannot access acceptChanges.xsl");
	}
	
	return m_tf.newTransformer(new StreamSource(sr));
    }
    
    /**
     * Transforms the WordML file given as first argument and prints the length of the result.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

	    WordMLDocument doc = new WordMLDocument(new String(FileUtil.readFully(args[0]), "UTF-8"));
	    String wmlr = AcceptChanges.transform(doc);
	    System.err.println(wmlr.length());
    }


    /**
     * Returns the WordML document with the tracked changes accepted, given the original document
     * in input
     * 
     * @return String
     */
    public static String transform(WordMLDocument doc) {
	log.debug("Start annotation removal");
	try {
		String wml = doc.toString();
		StringWriter sw = new StringWriter();
		StringReader sr = new StringReader(wml);
		Transformer t = AcceptChanges.getInstance();
		t.transform(new StreamSource(sr), new StreamResult(sw));
		log.debug("Conversion done");
		wml = sw.toString();
		return wml;
	} catch (Exception ex) {
		log.error("Cannot remove annotation",ex);
		throw new RuntimeException();
	}
    }

}
