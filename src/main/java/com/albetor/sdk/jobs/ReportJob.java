/*
 * Shared upload step. run posts the body once and calls onResult with true only if post returned
 * without an IOException. Subclasses override onResult, and the base ignores it.
 */
package com.albetor.sdk.jobs;

import com.albetor.sdk.job.Job;
import com.albetor.sdk.util.Logger;

import java.io.IOException;

/**
 * Uploads one report body to the report server; onResult hears whether it arrived.
 */
abstract class ReportJob extends Job {

    private final String url;
    private final byte[] body;
    private final String contentType;

    ReportJob(String url, byte[] body, String contentType) {
        this.url = url;
        this.body = body;
        this.contentType = contentType;
    }

    @Override
    public void run() {
        boolean sent = false;
        // A null or non-http URL is never posted but still reaches onResult as false.
        if (url != null && url.startsWith("http")) {
            try {
                post(url, body, contentType);
                sent = true;
            } catch (IOException e) {
                // The failure is only logged, and no retry is made here.
                Logger.warn(getName(), "upload to " + url + " failed: " + e.getMessage());
            }
        }
        onResult(sent);
    }

    void onResult(boolean sent) {
    }
}
