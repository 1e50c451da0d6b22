/*
 * Builds ReportJobs that post a log as UTF-8 text to the stored URL with /crash added. onSent runs
 * on the job's pool thread only when the post succeeded, which is how CrashLogJob deletes a sent
 * file.
 */
package com.albetor.sdk.jobs;

import com.albetor.sdk.job.Job;

import java.nio.charset.StandardCharsets;

/**
 * Makes the jobs that upload stored crash logs to the report URL.
 */
public final class CrashLogReportJobFactory {

    private final String url;

    public CrashLogReportJobFactory(String url) {
        this.url = url;
    }

    /** A job that uploads the log and runs onSent once it arrived. */
    public Job create(String log, final Runnable onSent) {
        return new ReportJob(url + "/crash", log.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8") {
            @Override
            void onResult(boolean sent) {
                if (sent) {
                    onSent.run();
                }
            }
        };
    }
}
