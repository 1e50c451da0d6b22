/*
 * Holds one node's measurements and turns them into JSON. The speed tester merges several probes
 * into one object with accumulate, then average divides by the number of probes. Fields that are
 * never set keep their defaults: code -1, times 0, CPU 0.0.
 */
package com.albetor.sdk.speedtest;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedTestResult {

    private String node;
    private int nodeResponseTime = 0;
    private int responseCode = -1;
    private boolean fromDns = false;
    private int backSourceTime = 0;
    private double cpuRate= 0.0;

    public final String getNode() {
        return this.node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void markFromDns(boolean markedFromDns) {
        this.fromDns = markedFromDns;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getBackSourceTime() {
        return backSourceTime;
    }

    public void setBackSourceTime(int backSourceTime) {
        this.backSourceTime = backSourceTime;
    }

    public double getCpuRate() {
        return cpuRate;
    }

    public void setCpuRate(double cpuRate) {
        this.cpuRate = cpuRate;
    }

    public void setNodeResponseTime(int rt) {
        this.nodeResponseTime = rt;
    }

    private int getNodeResponseTime() {
        return nodeResponseTime;
    }

    private boolean isFromDns() {
        return fromDns;
    }

    /**
     * Adds only response time, back-source time and CPU rate; this object's node, code and DNS
     * flag stay as they are.
     */
    public final void accumulate(SpeedTestResult other) {
        nodeResponseTime += other.nodeResponseTime;
        backSourceTime += other.backSourceTime;
        cpuRate += other.cpuRate;
    }

    /**
     * The int fields truncate, so 151 / 3 gives 50; an n of 0 would make the int divisions throw
     * ArithmeticException.
     */
    public final void average(int n) {
        nodeResponseTime /= n;
        backSourceTime /= n;
        cpuRate /= n;
    }

    public final JSONObject toJson() throws JSONException {
        // Rounds to one decimal place: 0.46 becomes round(4.6) = 5, then 0.5.
        double roundedCpuRate = (double) Math.round(cpuRate * 10) / 10;
        JSONObject object = new JSONObject();
        object.put("node", node);
        object.put("nodeResponseTime", nodeResponseTime);
        object.put("backSourceTime", backSourceTime);
        object.put("cpuRates", roundedCpuRate);
        object.put("responseCode", responseCode);
        object.put("fromDNS", fromDns);
        return object;
    }
}
