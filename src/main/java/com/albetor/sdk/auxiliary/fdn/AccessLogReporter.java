/*
 * Follows a log file and forwards newly written complete lines to a NodeCallback in batches. The
 * constructor records the file's current length as the start position, so only lines written after
 * construction are reported. startReadTimer works out a batch size from the access log policy, and
 * ReportTimer then calls onReadTick every 2000 ms. Each tick asks LogReader for more lines, and
 * LogReader keeps its file position and partly filled buffer between ticks. When a batch fills, it
 * is delivered, the reported total grows, and the reporter either sets the next batch limit or
 * stops the timer once the policy's maximum is reached.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.util.Log;

import com.albetor.sdk.config.LogPolicy;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.d.schedule.PeriodicTask;
import com.albetor.sdk.d.schedule.ScheduledTaskHandle;
import com.albetor.sdk.d.schedule.TaskScheduler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class AccessLogReporter {

    private static final String TAG = Logger.makeTag("FDNAccessLogReportor");

    private final LogPolicy.AccessLogPolicy accessConfig;

    private final LogReader reader;

    private final ReportTimer readTimer;

    private final NodeCallback callback;

    /**
     * Running total of lines delivered; it grows by one full batch at a time and is compared
     * against the policy's maximum report rate.
     */
    private int reportedCount = 0;

    public AccessLogReporter(LogPolicy.AccessLogPolicy config, String logFile, NodeCallback callback) {
        this.accessConfig = config;
        this.callback = callback;
        this.reader = new LogReader(logFile);
        // The timer fires every 2000 ms with no initial delay, so the first read happens as soon
        // as the timer is scheduled.
        this.readTimer = new ReportTimer(this, 2000l);
    }

    private void deliverLog(String content) {
        callback.sendLog(content);
    }

    private LogPolicy.AccessLogPolicy getAccessConfig() {
        return accessConfig;
    }

    /**
     * The result is the size of the next batch, capped by what remains under the maximum. Example:
     * reportRate 50, maxReportRate 120 and reportedCount 100 give a difference of 20, which is not
     * above 50, so 20 is returned. Once reportedCount reaches 120 the result is 0. Only an open
     * policy with a maximum of -1 skips the cap and always returns reportRate.
     */
    private int computeReadCount() {
        LogPolicy.AccessLogPolicy config = getAccessConfig();
        final int reportRate = config.getReportRate();
        final int maxReportRate = config.getMaxReportRate();
        final boolean unlimitedReport = config.isOpen() && config.getMaxReportRate() == -1;
        if (!unlimitedReport) {
            int reportDiff = maxReportRate - reportedCount;
            if (reportDiff <= reportRate) {
                return reportDiff;
            } else {
                return reportRate;
            }
        } else {
            return reportRate;
        }
    }

    public final void startReadTimer() {
        // The timer starts only for a positive count. The limit is set before scheduling so the
        // first tick fills a fresh batch.
        int readCount = computeReadCount();
        if (readCount > 0) {
            Log.i(TAG, "accesslog read timer start");
            reader.resetLimit(readCount);
            readTimer.startTimer();
        }
    }

    public final void stopReadTimer() {
        Log.i(TAG, "accesslog read timer stop");
        if (readTimer.isRunning()) {
            readTimer.stopTimer();
        }
    }

    /**
     * Called on each timer tick. Content is delivered only when the reader holds exactly the batch
     * limit of lines; a partly filled batch waits for later ticks.
     */
    public final void onReadTick() {
        reader.readLines();
        if (reader.isFull()) {
            String content = reader.getContent();
            deliverLog(content);
            // getMaxLines equals the number of lines in the delivered batch because isFull just
            // confirmed lineCount == maxLines.
            reportedCount += reader.getMaxLines();
            final int readCount = computeReadCount();
            // Zero means the maximum has been reached, so reporting stops; otherwise resetLimit
            // clears the delivered lines before the next batch.
            if (readCount == 0) {
                Logger.info(TAG, "up to total report num, stop report");
                stopReadTimer();
            } else {
                reader.resetLimit(readCount);
            }
        }
    }

    final class ReportTimer extends PeriodicTask {

        private final AccessLogReporter reporter;

        private final long intervalMs;

        /**
         * Non-null exactly while scheduled; isRunning depends on it, and stopTimer nulls it so a
         * second stop does nothing.
         */
        private ScheduledTaskHandle timerTask;

        public ReportTimer(AccessLogReporter reporter, long intervalMs) {
            this.reporter = reporter;
            this.intervalMs = intervalMs;
        }

        public final void startTimer() {
            timerTask = TaskScheduler.getInstance().schedule(this);
        }

        public final void stopTimer() {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }

        public final boolean isRunning() {
            return timerTask != null;
        }

        @Override
        protected final long getPeriod() {
            return intervalMs;
        }

        @Override
        protected final void execute() {
            reporter.onReadTick();
        }

        @Override
        protected final long getInitialDelay() {
            return 0;
        }
    }

    /**
     * Reads complete lines from a byte offset it remembers. It reopens the file on every call, so
     * the file may be rewritten or grow between reads.
     */
    static final class LogReader {

        private final String path;

        /**
         * Byte offset just past the last complete line that was accepted.
         */
        private long position;

        public final StringBuilder buffer = new StringBuilder();

        public int lineCount;

        public int maxLines;

        public LogReader(String filePath) {
            this.path = filePath;
            {
                // Starting at the current length skips everything already in the file. A file that
                // cannot be opened gives 0, so its whole later content is read.
                position = getFileLength(filePath);
                Logger.debug(TAG, "start position: " + position);
            }
        }

        /**
         * Returns 0 when the file is missing or its length cannot be read.
         */
        private static long getFileLength(String file) {
            long pos = 0;
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile(file, "r");
                pos = reader.length();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ex) {}
                }
            }
            return pos;
        }

        public final int getMaxLines() {
            return maxLines;
        }

        /**
         * Discards any lines collected but not yet delivered, along with the count.
         */
        public final void resetLimit(int maxLines) {
            this.maxLines = maxLines;
            this.lineCount = 0;
            this.buffer.delete(0, buffer.length());
        }

        public final boolean isFull() {
            // Requires exact equality; a limit of 0 counts as full at once, since readLines adds
            // no line when lineCount is not below maxLines.
            return maxLines == lineCount;
        }

        public final String getContent() {
            return buffer.toString();
        }

        /**
         * Reads from position until the batch limit is reached or no complete line remains; lines
         * go into buffer, and position and lineCount advance together.
         */
        public final void readLines() {
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile(path, "r");
                reader.seek(position);
                String line;
                while(lineCount < maxLines) {
                    line = reader.readLine();
                    // A last line without its line end is still being written; a later tick
                    // reads it whole.
                    if (line != null) {
                        // readLine has consumed the line terminator, so the byte just before the
                        // file pointer shows how the line ended. Example: a file ending in "abc"
                        // with no newline gives last byte 'c', and the line is rejected. Reading
                        // that byte moves the pointer back to where readLine left it.
                        reader.seek(reader.getFilePointer() - 1);
                        int end = reader.read();
                        if (end != '\n' && end != '\r') {
                            line = null;
                        }
                    }
                    if (line != null) {
                        buffer.append(line + "\n");
                        // position moves only after a line is accepted, so an error or an
                        // unfinished line makes the next call start again at the first line not
                        // yet taken.
                        position = reader.getFilePointer();
                        lineCount++;
                    } else {
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                Logger.warn(TAG, "log file not found");
            } catch (IOException e) {
                Logger.debug(TAG, "read error", e);
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ex) {}
                }
            }
        }
    }
}
