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
        if (wordml.indexOf(watermark) == -1) {
            throw new RuntimeException("Watermark not found in diff: " + watermark);
        }
        String mark = "<o:Keywords>" + watermark + "</o:Keywords>";
        return wordml.replace(wordml.indexOf(mark) != -1 ? mark : watermark, "");
    }
}
