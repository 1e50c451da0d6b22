/*
 * Runs a speed test on its own thread and passes the outcome to the agent. run adds the resolved
 * IP of the configured destination host to the primary hosts. Then, for each backup host, it
 * builds an HTTP request that names that host and measures every primary host with it through
 * NioSpeedTester. The combined results, with the DNS-resolved node flagged, go out as a
 * SpeedTestReport whose callback ends the test; with no results, or on any throw, the agent gets
 * null at once.
 */
package com.albetor.sdk.speedtest;

import android.text.TextUtils;

import com.albetor.sdk.cache.ServerList;
import com.albetor.sdk.proxy.state.MaaAgent;
import com.albetor.sdk.report.speed.SpeedTestReport;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.util.PhoneUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class SpeedTester extends Thread {

    static final String TAG = Logger.makeTag("NewSpeedTestor");

    final MaaAgent proxy;
    /**
     * Network id when the tester was created; the report callback compares it with the current id
     * and drops the outcome if they differ.
     */
    final int networkId;
    private final ServerList config;
    /**
     * IP the destination host resolved to; it stays null when there is no destination host or
     * resolveIp returns null, and then no result is flagged.
     */
    private String resolvedIp;

    public SpeedTester(MaaAgent proxy, ServerList config, int networkId) {
        this.proxy = proxy;
        this.config = config;
        this.networkId = networkId;
    }

    private String buildRequest(String host) {
        String auth = MaaAgent.createAuth(host);
        return config.mode == 1 ?
                new StringBuilder()
                        .append(MessageFormat.format("GET {0} HTTP/1.1\r\n", host))
                        .append(MessageFormat.format("X-MAA-Auth: {0}\r\n", auth == null ? "" : auth))
                        .append("Cache-Control: no-cache\r\n")
                        .append("Accept: */*\r\n")
                        .append("\r\n")
                        .toString() :
                new StringBuilder()
                        .append(MessageFormat.format("HEAD {0} HTTP/1.1\r\n", host))
                        .append(MessageFormat.format("X-MAA-Auth: {0}\r\n", auth == null ? "" : auth))
                        .append("mato-app-id: measured\r\n")
                        .append("Accept: */*\r\n")
                        .append("\r\n")
                        .toString();
    }

    private void sendReport(List<SpeedTestResult> results) {
        if (!TextUtils.isEmpty(resolvedIp)) {
            for (SpeedTestResult result: results) {
                if (result.getNode().equals(resolvedIp)) {
                    result.markFromDns(true);
                }
            }
        }
        SpeedTestReport report = new SpeedTestReport(proxy, results, config.mode);
        report.setCallback(new SpeedTesterReportCallback(this, report));
        proxy.submitReport(report);
    }

    private void prepareIps() {
        List<String> ips = config.primaryHosts;
        String destHost = proxy.getConfig().getDestHost();
        if (destHost != null) {
            resolvedIp = PhoneUtils.resolveIp(destHost);
            if (resolvedIp != null && !ips.contains(resolvedIp)) {
                ips.add(resolvedIp);
            }
            Logger.debug(TAG, "destHost: " + destHost + ", ip: " + resolvedIp);
        }
        Logger.debug(TAG, "speed test ips: ");
        for (String ip : ips) {
            Logger.debug(TAG, "ip: " + ip);
        }
    }

    private void markDestHost(List<SpeedTestResult> results) {
        if (!TextUtils.isEmpty(resolvedIp)) {
            for (SpeedTestResult result: results) {
                if (result.getNode().equals(resolvedIp)) {
                    result.markFromDns(true);
                }
            }
        }
    }

    @Override
    public final void run() {
        try {
            // ips is the config's own list, so adding the resolved IP changes config.primaryHosts,
            // which is the list measured below.
            List<String> ips = config.primaryHosts;
            String destHost = proxy.getConfig().getDestHost();
            if (destHost != null) {
                resolvedIp = PhoneUtils.resolveIp(destHost);
                // The contains check keeps the resolved IP from being listed twice when it is
                // already a primary host.
                if (resolvedIp != null && !ips.contains(resolvedIp)) {
                    ips.add(resolvedIp);
                }
                Logger.debug(TAG, "destHost: " + destHost + ", ip: " + resolvedIp);
            }
            Logger.debug(TAG, "speed test ips: ");
            for (String ip : ips) {
                Logger.debug(TAG, "ip: " + ip);
            }
            List<String> primary = config.primaryHosts;
            List<String> backup = config.backupHosts;
            List<SpeedTestResult> results = new ArrayList<SpeedTestResult>();
            // Each backup host gives one full round over all primary hosts, so with two backup
            // hosts each primary host appears twice in results; with no backup hosts nothing is
            // measured.
            for (String host: backup) {
                try {
                    String auth = MaaAgent.createAuth(host);
                    // Mode 1 sends a GET with no-cache; any other mode sends a HEAD with the app
                    // id header. A null auth still sends the X-MAA-Auth header, with an empty
                    // value.
                    String requestText = config.mode == 1 ?
                            new StringBuilder()
                                    .append(MessageFormat.format("GET {0} HTTP/1.1\r\n", host))
                                    .append(MessageFormat.format("X-MAA-Auth: {0}\r\n", auth == null ? "" : auth))
                                    .append("Cache-Control: no-cache\r\n")
                                    .append("Accept: */*\r\n")
                                    .append("\r\n")
                                    .toString() :
                            new StringBuilder()
                                    .append(MessageFormat.format("HEAD {0} HTTP/1.1\r\n", host))
                                    .append(MessageFormat.format("X-MAA-Auth: {0}\r\n", auth == null ? "" : auth))
                                    .append("mato-app-id: measured\r\n")
                                    .append("Accept: */*\r\n")
                                    .append("\r\n")
                                    .toString();
                    // A failing round, such as one whose selector cannot be opened, is logged and
                    // skipped, so later rounds still run.
                    results.addAll(new NioSpeedTester(primary, requestText, config.mode).measure());
                } catch (Throwable e) {
                    Logger.debug(TAG, "nio speed test error", e);
                }
            }
            Logger.info(TAG, "speed test finish");
            if (!results.isEmpty()) {
                // Flags the results whose node equals the resolved IP before they are reported.
                markDestHost(results);
                SpeedTestReport report = new SpeedTestReport(proxy, results, config.mode);
                // The callback, not this thread, calls onSpeedTestFinished once the report
                // succeeds or fails.
                report.setCallback(new SpeedTesterReportCallback(this, report));
                proxy.submitReport(report);
            } else {
                // With no results no report is sent, so the agent is told directly with null.
                proxy.onSpeedTestFinished(null);
            }
        } catch (Throwable e) {
            // Any other failure also ends the test with null, so the agent is not left waiting.
            proxy.onSpeedTestFinished(null);
        }
    }
}
