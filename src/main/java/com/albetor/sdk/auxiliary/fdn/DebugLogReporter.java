/*
 * Uploads a debug log file in pieces. ReadTimer calls checkLogSize every 10000 ms, and once the
 * file reaches the policy's report size in KB, reportDebugLog reads about that much text, sends it
 * as a DebugLogReportJob, and rewrites the file without the lines it sent. The job's callbacks
 * post to a Handler on the main looper: success sets the debug-reported flag in non-realtime mode,
 * and failure schedules a resend of the same text after 60 s. In non-realtime mode the timer stops
 * after the first send, and reportPendingLog sends what is left unless the stored flag says the
 * last log was reported.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.albetor.sdk.config.LogPolicy;
import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.jobs.DebugLogReportJob;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.d.schedule.PeriodicTask;
import com.albetor.sdk.d.schedule.ScheduledTaskHandle;
import com.albetor.sdk.d.schedule.TaskScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

public final class DebugLogReporter {
    private static final String TAG = Logger.makeTag("FDNDebugLogReportor");

    final FDNAgent proxy;

    private final LogPolicy.DebugLogPolicy config;

    private final ReadTimer readTimer;

    private final File logFile;

    /**
     * Serves both as the size that triggers an upload in checkLogSize and as the read cap in
     * readLogContent.
     */
    private final int maxSizeKb;

    final boolean realtime;

    public DebugLogReporter(FDNAgent proxy, LogPolicy.DebugLogPolicy config, String path, boolean realtime) {
        this.proxy = proxy;
        this.config = config;
        this.logFile = new File(path);
        this.readTimer = new ReadTimer(this, 10000l);
        this.maxSizeKb = config.getReportFileSize();
        this.realtime = realtime;
    }

    private LogPolicy.DebugLogPolicy getConfig() {
        return config;
    }

    private String readLogContent(File log) {
        StringBuilder text = new StringBuilder();
        String line = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(log));
            // The length check runs before each line, so the line that crosses the cap is still
            // appended. Example: maxSizeKb 64 gives 65536 characters, and the result can exceed
            // that by one line.
            while(text.length() <= (maxSizeKb<<10) && (line = reader.readLine()) != null) {
                text.append(line + "\n");
            }
            reader.close();
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Nothing is sent if the file is missing or empty. The lines sent are cut from the file, so a
     * later check sends what follows them.
     */
    private void reportDebugLog() {
        if (!logFile.exists()) {
            Logger.info(TAG, "debuglog not exists");
            return;
        }

        String log = readLogContent(logFile);
        if (log != null && log.getBytes().length > 0) {
            sendLog(log);
            try {
                List<String> lines = Files.readAllLines(logFile.toPath(), Charset.defaultCharset());
                // The text read always ends in "\n", so splitting with limit -1 leaves one
                // trailing empty element, and length - 1 is the number of lines sent. Example:
                // "a\nb\n" splits into three parts, so the first two lines are dropped. The
                // rewrite runs right after the job starts, whatever its outcome; a retry resends
                // from the captured text instead.
                Files.write(logFile.toPath(), lines.subList(log.split("\n", -1).length - 1, lines.size()),
                        Charset.defaultCharset());
            } catch (IOException ignored) {
                // the file stays whole
            }
            if(!realtime) {
                stopReadTimer();
            }
        } else {
            Logger.info(TAG, "debuglog is null");
        }
    }

    /**
     * Callbacks from the upload job are posted here so that they are handled on the main thread.
     */
    Handler handler = new DebugLogHandler(this, Looper.getMainLooper());

    private static final int MSG_UPLOAD_DONE = 0;

    private static final int MSG_RETRY_SEND = 1;

    /**
     * Each failure schedules another resend after 60000 ms, so a failing upload keeps retrying
     * with the same content.
     */
    void scheduleRetry(final String content) {
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                sendLog(content);
            }
        }, 60000l);
    }

    /**
     * Only in non-realtime mode is the debug-reported flag set after a successful upload.
     */
    void markLogReported() {
        if (!realtime) {
            proxy.getAgentConfig().setDebugReported(true);
        }
    }

    private void sendLog(final String content) {
        DebugLogReportJob job = new DebugLogReportJob(proxy, content);
        // The content is captured so that a failure can resend exactly the text that was removed
        // from the file.
        job.setCallback(new DebugLogReportJob.DebugLogCallback() {
            @Override
            public final void onSuccess() {
                handler.obtainMessage(MSG_UPLOAD_DONE).sendToTarget();
            }

            @Override
            public final void onFailure() {
                handler.obtainMessage(MSG_RETRY_SEND, content).sendToTarget();
            }
        });
        job.execute();
    }

    public final void startReadTimer() {
        Log.i(TAG, "debuglog read timer start");
        // The flag is cleared at start so that, until an upload succeeds, reportPendingLog sends
        // the remaining log.
        proxy.getAgentConfig().setDebugReported(false);
        readTimer.startTimer();
    }

    public final void stopReadTimer() {
        Log.i(TAG, "debuglog read timer stop");
        if (readTimer.isRunning()) {
            readTimer.stopTimer();
        }
    }

    public final void checkLogSize() {
        if (!logFile.exists()) {
            Logger.info(TAG, "debuglog not exists");
            return;
        }

        // Integer division rounds down, so a file of 1023 bytes counts as 0 KB.
        long sizeKb = logFile.length()/1024;
        Logger.info(TAG, "current debuglog lenth: " + sizeKb + "k");
        if (sizeKb >= maxSizeKb) {
            reportDebugLog();
        }
    }

    public final void reportPendingLog() {
        // Skips the upload when the stored "fdn_debug_reported" value is true, and treats a
        // missing value as false.
        if(proxy.getAgentConfig().getBoolean("fdn_debug_reported", false)) {
            Logger.info(TAG, "last debuglog is reported");
        } else {
            reportDebugLog();
        }
    }

    /**
     * Uses the same scheduling pattern as the access log timer; it checks the file size
     * immediately and then every interval.
     */
    final class ReadTimer extends PeriodicTask {

        private final DebugLogReporter reporter;

        private final long intervalMs;

        private ScheduledTaskHandle timerTask;

        public ReadTimer(DebugLogReporter reporter, long intervalMs) {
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
            reporter.checkLogSize();
        }

        @Override
        protected final long getInitialDelay() {
            return 0;
        }
    }

    /**
     * Turns the job's result messages into reporter calls; message codes other than the two
     * handled are ignored.
     */
    final class DebugLogHandler extends Handler {

        private DebugLogReporter reporter;

        DebugLogHandler(DebugLogReporter reporter, Looper looper) {
            super(looper);
            this.reporter = reporter;
        }

        @Override
        public final void handleMessage(Message m) {
            switch (m.what) {
                case MSG_UPLOAD_DONE: {
                    reporter.markLogReported();
                    break;
                }
                case MSG_RETRY_SEND: {
                    reporter.scheduleRetry((String) m.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
