/*
 * Posts the debug log text to the policy's report URL with /debug added and maps the outcome to
 * the optional callback. onSuccess means the post got 200. onFailure covers every other case,
 * including a URL that fails ReportJob's http check. The callback must be set before execute to be
 * heard.
 */
package com.albetor.sdk.jobs;

import com.albetor.sdk.proxy.agent.FDNAgent;

import java.nio.charset.StandardCharsets;

/**
 * Uploads the engine's debug log to the config's report URL.
 */
public final class DebugLogReportJob extends ReportJob {

    public interface DebugLogCallback {
        void onSuccess();

        void onFailure();
    }

    private DebugLogCallback callback;

    public DebugLogReportJob(FDNAgent agent, String log) {
        super(agent.getConfig().getLogPolicy().getReportUrl() + "/debug", log.getBytes(StandardCharsets.UTF_8),
                "text/plain; charset=utf-8");
    }

    public void setCallback(DebugLogCallback callback) {
        this.callback = callback;
    }

    @Override
    void onResult(boolean sent) {
        if (callback != null) {
            if (sent) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }
}
