/*
 * Reads and writes small files whole as UTF-8 text; the File read opens the file and passes the
 * stream to the stream read.
 */
package com.ixlerel.dev422322.app734758;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the app's small UTF-8 files whole.
 */
final class TextFiles {

    private TextFiles() {
    }

    /** The text of the file; FileNotFoundException when there is none. */
    static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            data.write(buffer, 0, n);
        }
        // Decoding once, after all the bytes are in, keeps a character whose bytes span two buffer
        // reads whole.
        return data.toString("UTF-8");
    }

    static void write(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so the text replaces the old contents.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
