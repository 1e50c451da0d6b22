/*
 * Records events as tab-separated lines appended to a log file whose path comes from setLogDir.
 * The lines can be reported in two ways. reportFromFile gzips the whole file, sends it with an
 * FdnEventInfo through ReportPacket and then deletes the file. reportEntry gzips and sends one
 * line, then deletes the file as well. setLogDir must run before writeEntry or either report
 * method, since all three share the static logFilePath.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.content.Context;

import com.albetor.sdk.auxiliary.NetworkType;
import com.albetor.sdk.d.network.NetworkStatusMonitor;
import com.albetor.sdk.util.FileUtils;
import com.albetor.sdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;

public final class FdnEventLog {

    /**
     * Tag used for this class's Logger warnings and debug output.
     */
    private static String logTag = Logger.makeTag("FDNEventHandler");

    /**
     * One event line: timestamp, type, status, three extras and the network name. Each text value
     * is stored already wrapped in double quotes.
     */
    public static final class LogEntry {

        private int status;
        private int type;
        private long timestamp;

        /**
         * The defaults are a pair of quotes, so every text column prints as "" even when empty.
         */
        private String extra1 = "\"\"";
        private String extra2 = "\"\"";
        private String extra3 = "\"\"";
        private String networkName = "\"\"";

        /**
         * Private, so instances come only from the create factories, which fill every field.
         */
        private LogEntry() {

        }

        /**
         * Shorthand for create with all three extras empty.
         */
        public static LogEntry create(Context context, int type, int status) {
            return create(context, type, status, "", "", "");
        }

        public static LogEntry create(Context context, int type, int status, String extra) {
            return create(context, type, status, extra, "", "");
        }

        /**
         * Stamps the entry with the current wall-clock time in milliseconds when it is created,
         * not when it is written.
         */
        public static LogEntry create(Context context, int type, int status, String extra1, String extra2, String extra3) {
            long timestamp = System.currentTimeMillis();
            String networkName;
            NetworkStatusMonitor monitor = NetworkStatusMonitor.getInstance(context);
            // Prefers the running monitor's network type and falls back to
            // NetworkType.create(context, null) when the monitor is absent or not started.
            if (monitor != null && monitor.isStarted()) {
                networkName = monitor.getNetworkType().getName();
            } else {
                networkName = NetworkType.create(context, null).getName();
            }

            LogEntry entry = new LogEntry();
            entry.timestamp = timestamp;
            entry.type = type;
            entry.status = status;

            // Only an empty string maps to the bare pair of quotes. A null extra becomes "null"
            // inside quotes through string concatenation.
            if ("".equals(extra1)) {
                entry.extra1 = "\"\"";
            } else {
                entry.extra1 = "\"" + extra1 + "\"";
            }

            if ("".equals(extra2)) {
                entry.extra2 = "\"\"";
            } else {
                entry.extra2 = "\"" + extra2 + "\"";
            }

            if ("".equals(extra3)) {
                entry.extra3 = "\"\"";
            } else {
                entry.extra3 = "\"" + extra3 + "\"";
            }

            if ("".equals(networkName)) {
                entry.networkName = "\"\"";
            } else {
                entry.networkName = "\"" + networkName + "\"";
            }

            return entry;
        }

        /**
         * The numbers are turned into strings first, because MessageFormat would otherwise format
         * the long with grouping separators. Example: timestamp 1000, type 2, status 0, extra "a"
         * and network "wifi" produce 1000\t2\t0\t"a"\t""\t""\t"wifi" ending in a newline.
         */
        public final String toLine() {
            return MessageFormat.format("{0}\t{1}\t{2}\t{3}\t{4}\t{5}\t{6}\n",
                    String.valueOf(timestamp),
                    String.valueOf(type),
                    String.valueOf(status),
                    extra1,
                    extra2,
                    extra3,
                    networkName
            );
        }

        /**
         * Appends one UTF-8 line to filepath and swallows every exception, so a failed write is
         * silent.
         */
        public final void writeToFile(String filepath) {
            String line = toLine();
            FileOutputStream fStream = null;
            Writer writer = null;
            try {
                File file = new File(filepath);
                File dir = file.getParentFile();
                // mkdir creates only the last directory level, so the write fails silently if a
                // higher level is missing.
                if (dir != null && !dir.exists()) dir.mkdir();
                if (!file.exists()) file.createNewFile();
                // Append mode keeps earlier entries in the file.
                fStream = new FileOutputStream(file, true);
                writer = new OutputStreamWriter(fStream, "UTF-8");
                writer.write(line);
            } catch (Exception ignored) {
            } finally {
                // Closing the writer also closes the stream beneath it, so the stream is closed
                // directly only when the writer was never built.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                } else if (fStream != null) {
                    try {
                        fStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Log file path for events.
     */
    private static String logFilePath = "";

    /**
     * Logs a warning and sends nothing when the file is missing.
     */
    public static void reportFromFile(final FdnEventInfo eventInfo) {
                        File logFile = new File(logFilePath);
                        if (!logFile.exists()) {
                            Logger.warn(logTag, logFilePath + " is not exist");

                        } else {
                            try {
                                byte[] compressedEventLog = FileUtils.gzipFile(logFile);
                                ReportPacket.create(eventInfo, compressedEventLog).send();

                                // Reached only if gzipping and sending did not throw; on
                                // IOException or IllegalArgumentException the file stays for a
                                // later attempt.
                                FileUtils.deleteFile(logFilePath);
                            } catch (IllegalArgumentException ignored) {
                            } catch (IOException ignored) {
                            }
                        }

    }

    public static void writeEntry(LogEntry entry) {
        entry.writeToFile(logFilePath);
    }

    /**
     * Sends just this entry's line and does not touch the file.
     */
    public static void reportEntry(LogEntry entry, FdnEventInfo eventInfo) {
        String eventLatest = entry.toLine();
        Logger.debug(logTag, "eventlog report content: " + eventLatest);

        byte[] compressedEvent = null;
        try {
            compressedEvent = FileUtils.gzip(eventLatest.getBytes());
        } catch (IOException e) {
            Logger.debug(logTag, "gzip event info error", e);
            // A gzip failure returns before sending, so nothing is reported and the log file is
            // kept.
            return;
        }
        ReportPacket.create(eventInfo, compressedEvent).send();

        // The whole log file is removed after the send, so entries written earlier with writeEntry
        // are dropped without being reported.
        FileUtils.deleteFile(logFilePath);
    }

    /**
     * Example: the dir "/data/app/files" gives "/data/app/files/event.log".
     */
    public static void setLogDir(String dir) {
        logFilePath = dir + File.separator + "event.log";
    }

}
