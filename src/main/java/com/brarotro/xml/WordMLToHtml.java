package com.brarotro.xml;

import com.brarotro.tools.io.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Stack;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Category;
import org.apache.xalan.xsltc.trax.TransformerFactoryImpl;

/**
 * Library for transforming WordML to HTML
 */
public final class WordMLToHtml {

    private static Category log = Category.getInstance(WordMLToHtml.class);

    private static Stack _list = new Stack();
    private static TransformerFactory m_tf = null;


    /**
     * Obtain an instance of the Transformer
     */
    public static synchronized Transformer getInstance() throws TransformerConfigurationException, ClassNotFoundException
    {
        Transformer ins = null;

        // Get cached transformer
        synchronized(_list) {
          ins = (_list.size()>0) ? ((Transformer)_list.pop()) : null;
        }

        if(null!=ins) {
          return ins;
        }

        // Create the factory once, on first use
        if(m_tf==null) {

            log.debug("WordMLToHtml: Java version = "+System.getProperty("java.version"));

            if(System.getProperty("java.version").startsWith("1.3") && !"true".equals(System.getProperty("scrittura.wordml.toHtml.xsltc.disable"))) {

                log.debug("WordMLToHtml: Transformer = org.apache.xalan.xsltc.trax.TransformerFactoryImpl (compiled)");

                m_tf = new TransformerFactoryImpl();

            } else {

                log.debug("WordMLToHtml: Transformer = TransformerFactory (interpreted)");

                m_tf = TransformerFactory.newInstance();
            }
        }

        InputStream is = WordMLToHtml.class.getResourceAsStream("/word2html.xsl");
        StringReader reader = null;

        if (null != is) {
            log.debug("word2html.xsl found");
        } else {
            log.error("word2html.xsl not found");
        }

        try (is) {
            byte[] b = is.readAllBytes();
            reader = new StringReader(new String(b, "UTF-8"));
        }
        catch(Exception e) {
            log.error("Cannot access word2html.xsl", e);
            throw new RuntimeException("Cannot access word2html.xsl");
        }

        return m_tf.newTransformer(new StreamSource(reader));
    }

    /**
     * Release an instance of a transformer
     */
    public static void release(Transformer ins)
    {
        synchronized(_list) {
            _list.push(ins);
        }
    }

    /**
     * Transform the wordML document to html.
     *
     * @param doc The WordML document to transform.
     *
     * @return a byte array containing the transformed document
     */
    public static byte[] transform(WordMLDocument doc, int recordId, int versionId)
    {
        return transform(doc, recordId, versionId, 0, null);

    }

    /**
     * Transform the wordML document to html.
     *
     * @param doc The WordML document to transform.
     *
     * @return a byte array containing the transformed document
     */
    public static byte[] transform(WordMLDocument doc, int recordId, int versionId, int properties, Object checker)
    {
        log.debug("Start HTML conversion");

        // clean up the document
        doc.cleanup(true, true, properties, checker);

        byte[] res = null;
        try {

            // Setup source
            String docStr = doc.toString();
            StringWriter writer = new StringWriter();
            StringReader reader = new StringReader(docStr);

            // Do transformation
            Transformer t = getInstance();
            try {
                t.transform(new StreamSource(reader), new StreamResult(writer));
            }
            finally {
                release(t);
            }

            log.debug("Conversion done");

            // Get back document as a string
            docStr = writer.toString();

            // Set the HREFs to point to the servlet

            docStr = FileUtil.replaceString(docStr,
                                            "--scrittura-href--",
                                            "/docmgr/controller?e=wordmlImage"+
                                            "&v="+versionId+
                                            "&r="+recordId+
                                            "&img=");

            // Remove width:0 from the style attributes

            docStr = FileUtil.replaceString(docStr,
                                            "style=\"width:0pt;",
                                            "style=\"");

            log.debug("Returning HTML file, size = "+docStr.length());

            res = WordMLToJSP.convertWordMLToJSPEncoding(docStr).getBytes();
        }
        catch(Exception e) {
            log.error("Cannot convert to HTML", e);
            throw new RuntimeException();
        }

        return res;
    }

    public static void main(String[] argv) throws Exception
    {
        WordMLDocument doc = new WordMLDocument(new File(argv[0]));
        System.out.println(">>>>" + new String(WordMLToHtml.transform(doc, 1, 1), "UTF-8"));
    }
}
