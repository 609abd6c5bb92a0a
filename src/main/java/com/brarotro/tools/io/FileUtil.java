/*
 * Small file and string helpers: reading a whole file into memory, and replacing every literal
 * occurrence of a string.
 */
package com.brarotro.tools.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Returns all the bytes of the file.
     */
    public static byte[] readFully(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Returns all the bytes of the file at the given path.
     */
    public static byte[] readFully(String path) throws IOException {
        return readFully(new File(path));
    }

    /**
     * Replaces every occurrence of from by to, literally (no pattern syntax).
     */
    public static String replaceString(String text, String from, String to) {
        return text.replace(from, to);
    }
}
