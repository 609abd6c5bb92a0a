/*
 * Base64 encoding of bytes and strings (strings as UTF-8), with optional line breaks every 76
 * characters; decoding skips line breaks and other white space.
 */
package com.brarotro.tools.text;

import java.nio.charset.StandardCharsets;

public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, true);
    }

    public static String encodeBytes(byte[] source, boolean breakLines) {
        return breakLines ? java.util.Base64.getMimeEncoder().encodeToString(source)
                          : java.util.Base64.getEncoder().encodeToString(source);
    }

    public static String encodeString(String s) {
        return encodeString(s, true);
    }

    public static String encodeString(String s, boolean breakLines) {
        return encodeBytes(s.getBytes(StandardCharsets.UTF_8), breakLines);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }

    public static String decodeToString(String s) {
        return new String(decode(s), StandardCharsets.UTF_8);
    }
}
