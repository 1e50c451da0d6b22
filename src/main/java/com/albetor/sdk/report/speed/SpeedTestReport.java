/*
 * A Job that posts the results, in their list order, together with the mode and the current
 * network name as JSON. It ends with exactly one Callback call. On success, getBestIp gives the
 * server's chosen node. setCallback must be called before the job runs, because every path calls
 * the callback.
 */
package com.albetor.sdk.report.speed;

import android.text.TextUtils;

import com.albetor.sdk.job.Job;
import com.albetor.sdk.proxy.state.MaaAgent;
import com.albetor.sdk.speedtest.SpeedTestResult;
import com.albetor.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts a speed test's results to the MAA report server, which answers the best node:
 * {"code":0,"bestIp":"..."}.
 */
public final class SpeedTestReport extends Job {

    /** The MAA report server; the JVM's HTTP proxy setting applies. */
    static final String URL = "http://maa.report.server/maa/speed";
    private static final String TAG = Logger.makeTag("SpeedTestReport");

    public interface Callback {
        void onSuccess();

        void onFailure(String reason);
    }

    private final MaaAgent agent;
    private final List<SpeedTestResult> results;
    private final int mode;
    private Callback callback;
    /**
     * Volatile, so a thread reading it after the callback sees the value that run wrote.
     */
    private volatile String bestIp;

    public SpeedTestReport(MaaAgent agent, List<SpeedTestResult> results, int mode) {
        this.agent = agent;
        this.results = results;
        this.mode = mode;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** The node the server chose, or null. */
    public String getBestIp() {
        return bestIp;
    }

    @Override
    public void run() {
        try {
            JSONArray array = new JSONArray();
            for (SpeedTestResult result : results) {
                array.put(result.toJson());
            }
            // The body looks like {"mode":1,"network":"<name>","results":[...]}, with one object
            // per result.
            JSONObject body = new JSONObject().put("mode", mode).put("network", agent.getNetworkInfo().getName())
                    .put("results", array);
            JSONObject answer = new JSONObject(post(URL, body.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json"));
            // A missing code counts as -1 and fails; {"code":3} gives onFailure("code 3").
            if (answer.optInt("code", -1) != 0) {
                callback.onFailure("code " + answer.optInt("code", -1));
                return;
            }
            String ip = answer.optString("bestIp", null);
            // An empty or missing bestIp becomes null, so a success can carry no node.
            bestIp = TextUtils.isEmpty(ip) ? null : ip;
            callback.onSuccess();
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "report failed: " + e);
            // String.valueOf turns a null exception message into the text "null".
            callback.onFailure(String.valueOf(e.getMessage()));
        }
    }
}
