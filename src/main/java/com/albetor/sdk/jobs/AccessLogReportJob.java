/*
 * Posts the given log as UTF-8 plain text to the policy's report URL with /access added. ReportJob
 * does the upload, and this class ignores the result.
 */
package com.albetor.sdk.jobs;

import com.albetor.sdk.proxy.agent.FDNAgent;

import java.nio.charset.StandardCharsets;

/**
 * Uploads a batch of access log lines to the config's report URL.
 */
public final class AccessLogReportJob extends ReportJob {

    public AccessLogReportJob(FDNAgent agent, String log) {
        super(agent.getConfig().getLogPolicy().getReportUrl() + "/access", log.getBytes(StandardCharsets.UTF_8),
                "text/plain; charset=utf-8");
    }
}
