package com.brarotro.xml;

/**
 * Marks the two documents of a comparison with a watermark in their properties, and checks that
 * the comparison that comes back carries the same watermark.
 */
public final class WordMLDiffWatermark {

    private WordMLDiffWatermark() {
    }

    public static String addWatermark(String wordml, String watermark) {
        return WordMLPDFWatermark.addWatermark(wordml, watermark);
    }

    /**
     * Checks that the comparison carries the watermark and returns it without the watermark.
     */
    public static String removeWatermark(String wordml, String watermark) {
        String[] marks = { "<o:Keywords>" + watermark + "</o:Keywords>", watermark + " ", watermark };
        for (int i = 0; i < marks.length; i++) {
            if (wordml.indexOf(marks[i]) != -1) {
                return wordml.replace(marks[i], "");
            }
        }
        throw new RuntimeException("Watermark not found in diff: " + watermark);
    }
}
