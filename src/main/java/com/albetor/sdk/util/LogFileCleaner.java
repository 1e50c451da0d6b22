/*
 * Deletes the regular files directly inside a directory and leaves subdirectories alone. A missing
 * or unreadable directory does nothing, because listFiles returns null. Failed deletes are
 * ignored.
 */
package com.albetor.sdk.util;

import java.io.File;

/**
 * Deletes the files of a log directory.
 */
public final class LogFileCleaner {

    private LogFileCleaner() {
    }

    public static void clean(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
