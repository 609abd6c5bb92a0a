package com.brarotro.xml;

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
            mark = "<o:DocumentProperties>" + mark + "</o:DocumentProperties>";
            pos = wordml.indexOf('>', wordml.indexOf("<w:wordDocument")) + 1;
        }
        return wordml.substring(0, pos) + mark + wordml.substring(pos);
    }

    /**
     * Checks that the PDF carries the watermark and returns it with the watermark blanked out.
     */
    public static byte[] removeAndCheckWatermark(byte[] pdf, String watermark) {
        try {
            String text = new String(pdf, "ISO-8859-1");
            if (text.indexOf(watermark) == -1) {
                throw new RuntimeException("Watermark not found in PDF: " + watermark);
            }
            StringBuffer blank = new StringBuffer();
            for (int i = 0; i < watermark.length(); i++) {
                blank.append(' ');
            }
            return text.replace(watermark, blank).getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
