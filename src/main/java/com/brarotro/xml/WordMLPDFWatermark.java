package com.brarotro.xml;

import java.nio.charset.StandardCharsets;

/**
 * Marks a document sent to be printed with a watermark in its properties, which are printed with
 * it, and checks that the PDF that comes back carries the same watermark.
 */
public final class WordMLPDFWatermark {

    private WordMLPDFWatermark() {
    }

    /**
     * Puts the watermark as keywords into the document properties: before the document's own
     * keywords when it has some (a document holds one Keywords property only).
     */
    public static String addWatermark(String wordml, String watermark) {
        String mark = "<o:Keywords>" + watermark + "</o:Keywords>";
        int pos = wordml.indexOf("<o:Keywords>");
        if (pos != -1) {
            mark = watermark + " ";
            pos += "<o:Keywords>".length();
        } else if ((pos = wordml.indexOf("<o:DocumentProperties>")) != -1) {
            pos += "<o:DocumentProperties>".length();
        } else {
            // the document may not declare the o: prefix
            mark = "<o:DocumentProperties xmlns:o=\"urn:schemas-microsoft-com:office:office\">" + mark + "</o:DocumentProperties>";
            pos = wordml.indexOf('>', wordml.indexOf("<w:wordDocument")) + 1;
        }
        return wordml.substring(0, pos) + mark + wordml.substring(pos);
    }

    /**
     * Checks that the PDF carries the watermark and returns it with the watermark blanked out.
     */
    public static byte[] removeAndCheckWatermark(byte[] pdf, String watermark) {
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (text.indexOf(watermark) == -1) {
            throw new RuntimeException("Watermark not found in PDF: " + watermark);
        }
        return text.replace(watermark, " ".repeat(watermark.length())).getBytes(StandardCharsets.ISO_8859_1);
    }
}
