/*
 * Stores each reported error's stack trace as a .log file under the app's files dir. reportPending
 * turns every stored file into an upload job from the factory, and that job's success callback
 * deletes the file. A file therefore stays until an upload is confirmed, so a failed upload is
 * tried again on the next reportPending. report still hands the error to CrashReporter's logging
 * first.
 */
package com.albetor.sdk.auxiliary;

import com.albetor.sdk.auxiliary.app.AppContext;
import com.albetor.sdk.jobs.CrashLogReportJobFactory;
import com.albetor.sdk.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * Writes each reported error to a file under files/fdn/crash and uploads the stored files with
 * the factory's jobs, deleting each one once it is sent.
 */
public final class CrashLogJob extends CrashReporter {

    private final File dir;
    private final CrashLogReportJobFactory factory;

    public CrashLogJob(AppContext context, CrashLogReportJobFactory factory) {
        // The path is fixed here but created only by report, so reportPending may run before it
        // exists.
        this.dir = new File(context.get().getFilesDir(), "fdn/crash");
        this.factory = factory;
    }

    @Override
    public void reportPending() {
        // listFiles gives null when the directory does not exist yet, and the loop is then
        // skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                try {
                    // The file is read whole as UTF-8. A read failure skips the file and leaves it
                    // for a later run. The final loop variable lets the callback delete exactly
                    // this file.
                    factory.create(new String(Files.readAllBytes(file.toPath()), "UTF-8"), new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFile(file.getPath());
                        }
                    }).execute();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void report(Throwable e) {
        super.report(e);
        dir.mkdirs();
        try {
            // The file is named by the current time in ms plus .log.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".log")));
            e.printStackTrace(writer);
            writer.close();
        } catch (IOException ignored) {
        }
    }
}
