/*
 * Compresses a byte array or a whole file in memory with GZIP, and deletes single regular files.
 */
package com.albetor.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip and delete helpers for the log files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close writes the GZIP trailer, so the bytes must be read only after it.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] gzipFile(File file) throws IOException {
        return gzip(Files.readAllBytes(file.toPath()));
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for a directory or a missing path without trying to delete.
        return file.isFile() && file.delete();
    }
}
