/*
 * Reads an asset or any stream fully into a String, and copies bytes from one stream to another,
 * both in 4096-unit chunks.
 */
package com.bridemex.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {
    public static String readAsset(Context context, String filename) throws IOException {
        // try-with-resources closes the asset stream even when reading fails; readText itself
        // closes nothing.
        try (InputStream input = context.getAssets().open(filename)) {
            return StreamUtils.readText(input);
        }
    }

    public static String readText(InputStream input) throws IOException {
        char[] buffer = new char[4096];
        StringBuilder out = new StringBuilder();
        // Decodes with the platform default charset, which is UTF-8 on Android.
        InputStreamReader reader = new InputStreamReader(input);

        int nRead;
        while ((nRead = reader.read(buffer)) > 0) {
            out.append(buffer, 0, nRead);
        }

        return out.toString();
    }

    public static void copy(InputStream input, OutputStream output, boolean close) throws IOException {
        byte[] buffer = new byte[4096];

        int nRead;
        while ((nRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, nRead);
        }

        // When close is false, both streams stay open for the caller; when true, input is closed
        // first, and an exception there leaves output open.
        if (close) {
            input.close();
            output.close();
        }

    }
}
