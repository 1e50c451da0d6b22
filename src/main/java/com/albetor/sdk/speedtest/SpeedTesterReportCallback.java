/*
 * Turns the outcome of a submitted speed test report into the agent's finish call: the report's
 * best IP on success and null on failure. A success is also turned into null when the network has
 * changed since the tester was created, so a result measured on one network is not applied to
 * another.
 */
package com.albetor.sdk.speedtest;

import com.albetor.sdk.report.speed.SpeedTestReport;
import com.albetor.sdk.util.Logger;

final class SpeedTesterReportCallback implements SpeedTestReport.Callback {

    private SpeedTester tester;
    private final SpeedTestReport report;

    SpeedTesterReportCallback(SpeedTester tester, SpeedTestReport report) {
        this.tester = tester;
        this.report = report;
    }

    @Override
    public final void onSuccess() {
        int currentNetworkId = tester.proxy.getNetworkMonitor().getNetworkId();
        // networkId was recorded when the tester was built; any difference from the monitor's
        // current id counts as a change.
        if (tester.networkId != currentNetworkId) {
            Logger.debug(SpeedTester.TAG, "speed test cancelled with network changed");
            tester.proxy.onSpeedTestFinished(null);
        } else {
            String bestIp = report.getBestIp();
            Logger.info(SpeedTester.TAG, "speed test report success, best ip: " + bestIp);
            tester.proxy.onSpeedTestFinished(bestIp);
        }
    }

    @Override
    public final void onFailure(String reason) {
        Logger.warn(SpeedTester.TAG, "speed test report failed: " + reason);
        tester.proxy.onSpeedTestFinished(null);
    }
}
