/*
 * Turns WordML XML files into JSP pages that rebuild the document at request time, and supplies
 * the character escaping that other classes apply to HTML output. main leads through processDir
 * and processFile to wordMLToJSP, which reads the file and hands the text to the string form of
 * convertWordMLToJSP. That form injects JSP expressions for metadata and form protection and finds
 * the namespace prefix of the custom tags. The char-array form then scans the markup once,
 * tracking through readTag whether it is inside a paragraph, run or text element, and uses toP,
 * toT and toOut to place each custom tag at the nesting level it needs. The only shared state is
 * the chars lookup table filled by the static initializer.
 */
package com.brarotro.xml;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.StringTokenizer;

/**
 * Converts a WordML file to a JSP
 */
public class WordMLToJSP {

    /**
     * Perform the processing.
     */
    public static void main(String[] args) throws IOException {

        // Process the arguments

        if (args.length == 1) {
            // A single argument may name a directory, which is converted recursively, or one .xml
            // file; names starting with ~ are skipped, and any other single file is silently
            // ignored.
            File file = new File(args[0]);

            if (file.isDirectory()) {
                processDir(file);
            } else if (file.getAbsolutePath().endsWith(".xml") && !(file.getName().startsWith("~"))) {
                processFile(file);
            }
        } else if (args.length == 2) {
            // With two arguments both paths are given explicitly, so neither the .xml suffix check
            // nor the ~ filter applies.
            wordMLToJSP(new File(args[0]), new File(args[1]));
        } else {
            help();
            throw new IllegalArgumentException("Wrong number of arguments");
        }
    }

    /**
     * Process a directory containing wordML files.
     *
     * @param dir - the directory containing the wordML files.
     */
    private static void processDir(File dir) throws IOException {

        // Walks the tree depth first; because processFile rethrows, a failure on one file stops
        // the whole run.
        File[] files = dir.listFiles();

        for (int i=0; i<files.length; i++) {
            if (files[i].isDirectory()) {
                processDir(files[i]);
            } else if (files[i].getAbsolutePath().endsWith(".xml") && !(files[i].getName().startsWith("~"))) {
                processFile(files[i]);
            }
        }
    }

    private static void processFile(File file) throws IOException {

        try {
            String path = file.getAbsolutePath();
            if (path.endsWith(".xml")) {
                // Only the last four characters are swapped, so /t/letter.xml is written as
                // /t/letter.jsp beside its source.
                path = path.substring(0, path.length() - 4) + ".jsp";
            }
            wordMLToJSP(file, new File(path));
        } catch (Exception e) {
            e.printStackTrace();
            // The new exception carries only the message and the file path, so the stack trace is
            // printed here before the cause is lost.
            throw new RuntimeException(e.getMessage() + " while processing: "+ file);
        }

    }

    /**
     * Print the usage.
     */
    public static void help() {

        System.err.println("Usage:");

        System.err.println(
                "java com.brarotro.xml.WordMLToJSP " +
                "template.xml " +
                "out.jsp");
    }

    /**
     * Convert a WordML file into a JSP file.
     */
    private static void wordMLToJSP(File xml, File jsp) throws IOException {

        long time = System.currentTimeMillis();

        DataInputStream in = new DataInputStream(new FileInputStream(xml));
        byte[] b = new byte[in.available()];
        in.readFully(b);
        in.close();


        String text = new String(b,"UTF-8");

        // The check is a plain text search for the root element name, so a mention of it anywhere
        // in the file passes.
        if (text.indexOf("<w:wordDocument")==-1) {
            throw new RuntimeException("Not a wordML file!: "+xml);
        }

        // Everything before the root element, such as the XML declaration and processing
        // instructions, is dropped because the char-array converter writes its own header lines.
        text = text.substring(text.indexOf("<w:wordDocument"));
        Files.write(jsp.toPath(), WordMLToJSP.convertWordMLToJSP(text).getBytes("UTF-8"));
    }

    /**
     * Adds the JSP metadata and protection markup, then converts the document.
     */
    private static String convertWordMLToJSP(String xml) {

        // Evaluated on the unmodified text, before any insertion, to decide later whether the
        // smart-tag namespace declaration must be added.
        final boolean needsST = (xml.indexOf("xmlns:st1") == -1);

        // Insert wordedit into CustomDocumentProperties
        if (xml.indexOf("<o:CustomDocumentProperties>") != -1) {
             // The wordedit element becomes the first child of the existing custom properties
             // block; its content is a JSP expression that writes the request attribute
             // WordMetaData when the page runs.
             int pos = xml.indexOf("<o:CustomDocumentProperties>") + "<o:CustomDocumentProperties>".length();
             xml = xml.substring(0, pos) +
                "<o:wordedit dt:dt=\"string\">" +
                 "<%= request.getAttribute(\"WordMetaData\")%>" +
                 "</o:wordedit>"
                 + xml.substring(pos);

        } else {
             // Without a custom properties block, a new one holding the same wordedit element is
             // created directly after the closing DocumentProperties tag.
             int pos = xml.indexOf("</o:DocumentProperties>") + "</o:DocumentProperties>".length();
             xml = xml.substring(0, pos) +
                 "<o:CustomDocumentProperties><o:wordedit dt:dt=\"string\">" +
                 "<%= request.getAttribute(\"WordMetaData\")%>" +
                 "</o:wordedit></o:CustomDocumentProperties>" + xml.substring(pos);
        }

        // add word protection if needed
        int pos = xml.indexOf("<w:docPr>") + "<w:docPr>".length();
        // The inserted JSP expression, placed right after the opening w:docPr tag, writes a
        // documentProtection element with edit mode forms only when the request attribute
        // isWordMLForm is Boolean.TRUE, and writes nothing otherwise.
        String editLock = "forms";
        xml =
                xml.substring(0, pos)
                // set protection if needed
                + "<%= Boolean.TRUE.equals(request.getAttribute(\"isWordMLForm\")) ? "
                + "\"<w:documentProtection w:edit=\\\"" + editLock + "\\\" "
                + "w:enforcement=\\\"on\\\" w:unprotectPassword=\\\"UNPROTECT_PASSWORD_HASH\\\"/>\""
                + " : \"\"%>"
                + xml.substring(pos);

        // The quoted value "scrittura" marks the namespace declaration of the custom tags, for
        // example xmlns:sc="scrittura".
        int scrittura = xml.indexOf("\"scrittura\"");

        if (scrittura == -1) {
            return convertWordMLToJSP(xml.toCharArray(), null);
        }

        int start = scrittura-1;

        // Scans left from just before the opening quote to the nearest colon; if there is none,
        // the document is converted without a custom-tag prefix.
        while(xml.charAt(start) != ':') {
            start--;
            if (start < 0) {
                return convertWordMLToJSP(xml.toCharArray(), null);
            }
        }

        // The prefix lies between the colon and the equals sign before the quote, so
        // xmlns:sc="scrittura" yields sc.
        String prefix = xml.substring(start + 1, scrittura - 1);

        pos = scrittura + "\"scrittura\"".length();

        // add the st1 tag
        if (needsST) {
        	// The smart-tag namespace declaration goes on the same element, right after the custom
        	// namespace value.
        	xml = xml.substring(0, pos) + " xmlns:st1=\"urn:schemas-microsoft-com:office:smarttags\" " + xml.substring(pos);
        }

        return convertWordMLToJSP(xml.toCharArray(), prefix);
    }

    /**
     * Builds the JSP page, rewriting the custom tags of the given prefix.
     */
    private static String convertWordMLToJSP(char[] chars, String prefix) {

        // prt holds the current WordML nesting: 0 outside any paragraph, 1 inside w:p, 2 inside
        // w:r and 3 inside w:t, as kept up to date by readTag.
        int prt = 0;
        // isChar is true while reading text between tags, and false while a tag is being collected
        // in cur up to its closing bracket.
        boolean isChar = true;
        StringBuffer out = new StringBuffer();
        StringBuffer cur = new StringBuffer();
        String tag = null;

        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.append("<?mso-application progid=\"Word.Document\"?>\n");
        out.append("<% request.setAttribute(\"isHtml\", Boolean.FALSE); %>\n");
        out.append("<% if (\"true\".equals(request.getAttribute(\"EditInWord\"))) {response.setContentType(\"application/msword\");} else {response.setContentType(\"text/xml\"); } %>\n");
        out.append("<%@ page pageEncoding=\"UTF-8\"%>\n");
        // The taglib directive binds the prefix found in the namespace declaration, so the custom
        // tags rewritten below run as JSP tags.
        out.append("<%@ taglib uri=\"/WEB-INF/scrittura3.tld\" prefix=\""+prefix+"\" %>\n");


        for (int i = 0; i < chars.length; i++) {

            char c = chars[i];

            if (isChar) {

                // A '<' flushes the escaped text gathered so far and starts a new tag; text
                // characters are escaped one at a time through toHtml, while tag characters are
                // copied unchanged.
                if (c == '<') {
                    out.append(cur.toString());
                    cur.setLength(0);
                    cur.append(c);
                    isChar = false;
                } else {
                    cur.append(toHtml(c));
                }
            } else {

                cur.append(c);

                // A tag ends at the first '>', and each completed tag is checked against the drop
                // rule and the custom tag names before it is written.
                if (c == '>') {
                    tag = cur.toString();
                    cur.setLength(0);
                    isChar = true;

                    if (killTag(tag)) {
                        continue;
                    }

                    // For a value tag, everything from after the opening tag through the end of
                    // its first closing tag is copied raw, without escaping, after an inserted
                    // comment start tag, and toP places the whole at paragraph level. For example,
                    // with the opening tag at 10..25 and the closing '>' at 60, start is 26, i
                    // becomes 60 and length is 35.
                    if (tag.startsWith("<" + prefix + ":value")) {
                        int start = i + 1;
                        i = findEndOfTag(chars, i, prefix + ":value");
                        int length = (i - start) + 1;
                        out.append(toP("<"+prefix+":value" + tag.substring(("<" + prefix + ":value").length()) + "<comment>" + new String(chars, start, length), prt));
                    } else if (tag.startsWith("<" + prefix + ":barcode")) {
                        // Barcode, classtool and insert tags drop their inner content up to the
                        // first matching closing tag and are emitted as an empty element; i is
                        // left on that closing bracket, so the loop resumes after it.
                        i = findEndOfTag(chars, i, prefix + ":barcode");
                        out.append(toT("<"+prefix+":barcode" + tag.substring(("<" + prefix + ":barcode").length()) + "</"+prefix+":barcode>", prt));
                    } else if (tag.startsWith("<" + prefix + ":classtool")) {
                        i = findEndOfTag(chars, i, prefix + ":classtool");
                        // Classtool tags are renamed to wordhelper and placed inside a w:t element
                        // through toT.
                        out.append(toT("<"+prefix+":wordhelper" + tag.substring(("<" + prefix + ":classtool").length()) + "</"+prefix+":wordhelper>", prt));
                    } else if (tag.startsWith("<" + prefix + ":insert")) {
                        i = findEndOfTag(chars, i, prefix + ":insert");
                        // Insert tags are lifted out of any open paragraph, run and text elements
                        // by toOut, which then reopens them.
                        out.append(toOut("<"+prefix+":insert" + tag.substring(("<" + prefix + ":insert").length()) + "</"+prefix+":insert>", prt));
                    } else if (tag.startsWith("<" + prefix + ":protected")) {
                        // Protected, if and else tags pass through unchanged and leave prt alone,
                        // since they are not paragraph, run or text elements.
                        out.append("<" + prefix+ ":protected" + tag.substring(("<" + prefix + ":protected").length()));
                    } else if (tag.startsWith("</" + prefix + ":protected")) {
                        out.append("</" + prefix + ":protected" + tag.substring(("</" + prefix + ":protected").length()));
                    } else if (tag.startsWith("<" + prefix + ":if")) {
                        out.append("<" + prefix+ ":if" + tag.substring(("<" + prefix + ":if").length()));
                    } else if (tag.startsWith("</" + prefix + ":if")) {
                        out.append("</" + prefix + ":if" + tag.substring(("</" + prefix + ":if").length()));
                    } else if (tag.startsWith("<" + prefix + ":else")) {
                        out.append("<" + prefix+ ":else" + tag.substring(("<" + prefix + ":else").length()));
                    } else if (tag.startsWith("</" + prefix + ":else")) {
                        out.append("</" + prefix + ":else" + tag.substring(("</" + prefix + ":else").length()));
                    } else {
                        // Any other tag, ordinary WordML included, is copied as it is and may
                        // change the nesting level.
                        out.append(tag);
                        prt = readTag(tag, prt);
                    }
                }
            }
        }

        // Text after the last tag, or an unfinished tag at the end of the input, is appended as
        // collected.
        out.append(cur.toString());

        return out.toString();
    }

    private static final boolean killTag(String tag) {

        // Drops proofing-error markers, matched case-insensitively on their leading text; the tag
        // must be longer than that text, so the bare prefix on its own is kept.
        if (((tag.length() > "<w:prooferr".length()) && tag.substring(0, "<w:prooferr".length()).equalsIgnoreCase("<w:prooferr"))) {
            return true;
        }

        return false;
    }

    /**
     * Returns the index just after the name in the first closing tag of s found at or after i,
     * which is the closing bracket in well-formed markup; nesting is not counted. With the '/' at
     * 40 and an s of length 8 it returns 49.
     */
    private static final int findEndOfTag(char[] chars, int i, String s) {

        boolean lastIsOpen = false;

        while (i < chars.length) {

            if (chars[i] == '<') {
                lastIsOpen = true;
            } else if ( lastIsOpen && chars[i] == '/' ) {

                lastIsOpen = false;

                // s is compared only when enough characters follow the slash; a mismatch lets the
                // scan carry on.
                if (chars.length > i + s.length() + 1) {
                    for (int j = 0; j < s.length(); j++) {
                        if (s.charAt(j) != chars[i + j + 1]) {
                            break;
                        }
                        if (j == s.length() - 1) {
                            return i + s.length() + 1;
                        }
                    }
                }
            } else {
                lastIsOpen = false;
            }

            i++;
        }

        // Reaching the end of the input without the closing tag aborts the whole conversion.
        throw new RuntimeException("Missing " + s + " closing tag");
    }


    /**
     * ASCII characters stay as they are and every other char becomes a decimal character
     * reference; setting the system property scrittura.wordml.support.sp0 to true selects the
     * variant that also normalizes line feeds.
     */
    public static String convertWordMLToJSPEncoding(String in) {
        if (System.getProperty("scrittura.wordml.support.sp0")!=null && System.getProperty("scrittura.wordml.support.sp0").equals("true")) {
            return convertWordMLToJSPEncoding_sp0(in);
        }
        final int length = in.length();
        // The 5% extra capacity leaves room for the longer references in mostly ASCII text.
        StringBuffer sb = new StringBuffer((int)(length*1.05));
        for(int i=0; i<length; i++) {
            sb.append(toHtml(in.charAt(i)));
        }
        return sb.toString();
    }

    public static String convertWordMLToJSPEncoding_sp0(String in) {
        // Same as convertWordMLToJSPEncoding, but bare line feeds become CRLF
        final int length = in.length();
        StringBuffer sb = new StringBuffer((int)(length*1.05));
        for(int i=0; i<length; i++) {
        	char c = in.charAt(i);
        	if(c!='\n') {
        		sb.append(toHtml(c));
        	} else {
        		 // A line feed at index 0, or one not preceded by a carriage return, becomes CRLF,
        		 // while one already following a carriage return is kept, so a\nb\r\nc becomes
        		 // a\r\nb\r\nc.
        		 if(i == 0 || in.charAt(i-1)!='\r') {
        		 	sb.append("\r\n");
        		 }else {
					sb.append('\n');
        		 }
        	}
        }
        return sb.toString();
    }

    private static String toHtml(char c) {

        if (c < 128) {
            return chars[c];
        } else {
            // For example é (233) becomes &#233;; each UTF-16 unit is converted on its own.
            return ("&#" + (int)c + ";");
        }
    }

    /**
     * Indexed by character code; toHtml reads it only for codes below 128, where each entry is the
     * character itself.
     */
    private static String[] chars = new String[256];
    static {
        try {
            // encode each char
            for (int i = 0; i < 256; i++)  {
                // Codes below 160 map to themselves, and codes 160 to 255 map to numeric
                // references such as &#160;.
                chars[i] = i < 160 ?  String.valueOf((char)i) : "&#" + i + ";";
            }
        } catch (Exception e) {
            // If building the table fails, every entry falls back to the plain character, so
            // lookups still return a value.
            e.printStackTrace();
            for (int i = 0; i < 256; i++)  {
                chars[i] = String.valueOf((char)i);
            }
        }
    }

    /**
     * Moves a tag out to body level: the fall-through switch closes whatever is open from the
     * innermost element outward, and the matching elements are reopened after the tag. With prt 3
     * this yields closing t, r and p, then the tag, then opening p, r and t.
     */
    private static final String toOut(String tag, int prt) {

        StringBuffer str = new StringBuffer();

        switch (prt) {
            case 3: {
                str.append("</w:t>");
            }
            case 2: {
                str.append("</w:r>");
            }
            case 1: {
                str.append("</w:p>");
            }
        }

        str.append(tag);

        // The reopened elements are bare, so any attributes the originals carried are not
        // repeated.
        if (prt > 0) {
            str.append("<w:p>");
        }

        if (prt > 1) {
            str.append("<w:r>");
        }

        if (prt > 2) {
            str.append("<w:t>");
        }

        return str.toString();
    }


    /**
     * Places a tag directly inside a paragraph: at 0 it is wrapped in a new w:p, at 1 it is used
     * as is, at 2 the run is closed before it and reopened after it, and at 3 the same is done
     * with both the text and the run.
     */
    private static final String toP(String tag, int prt) {

        StringBuffer str = new StringBuffer();

        switch (prt) {
            case 0: {
                str.append("<w:p>");
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                str.append("</w:r>");
                break;
            }
            case 3: {
                str.append("</w:t>");
                str.append("</w:r>");
                break;
            }
        }

        str.append(tag);

        if (prt < 1) {
            str.append("</w:p>");
        }

        if (prt > 1) {
            str.append("<w:r>");
        }

        if (prt > 2) {
            str.append("<w:t>");
        }

        return str.toString();
    }

    /**
     * Places a tag inside a text element, opening whatever is missing. With prt 1 the fall-through
     * adds run and text openings, then the tag, then closes text and run, which leaves the
     * paragraph open; at 3 the tag is used as is.
     */
    private static final String toT(String tag, int prt) {

        StringBuffer str = new StringBuffer();

        switch (prt) {
            case 0: {
                str.append("<w:p>");
            }
            case 1: {
                str.append("<w:r>");
            }
            case 2: {
                str.append("<w:t>");
            }
        }

        str.append(tag);

        if (prt < 3) {
            str.append("</w:t>");
        }

        if (prt < 2) {
            str.append("</w:r>");
        }

        if (prt < 1) {
            str.append("</w:p>");
        }

        return str.toString();
    }


    /**
     * Returns the nesting level after the tag: opening p, r or t set 1, 2 or 3, their closing tags
     * step back to the enclosing level, and any other tag keeps prt.
     */
    private static final int readTag(String tag, int prt) {
        // An opening w:p, w:r or w:t with attributes counts as the bare tag
        tag = tag.replaceFirst("^(<w:[prt])\\s[^>]*[^/]>$", "$1>");
        // The pattern needs whitespace right after the one-letter name and no slash before the
        // closing bracket. So w:p w:rsidR="1" counts as w:p, while self-closing forms and names
        // such as w:pPr leave prt unchanged.
        if (tag.equals("<w:p>")) {
            return 1;
        } else if (tag.equals("<w:r>")) {
            return 2;
        } else if (tag.equals("<w:t>")) {
            return 3;
        } else if (tag.equals("</w:p>")) {
            return 0;
        } else if (tag.equals("</w:r>")) {
            return 1;
        } else if (tag.equals("</w:t>")) {
            return 2;
        }
        return prt;
    }


    /**
     * Returns true when list is null or empty, meaning every name qualifies; otherwise name must
     * equal one comma-separated entry, ignoring case. Entries are not trimmed, so "a, b" matches a
     * but not b.
     */
    public static boolean isWordMLEditVar(String name, String list) {
        if (list == null || "".equals(list)) {
            return true;
        }
        StringTokenizer tok = new StringTokenizer(list, ",");
        while (tok.hasMoreTokens()) {
            if (tok.nextToken().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
