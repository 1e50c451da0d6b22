/*
 * Holds the state of one probe: its result, the port for the next probe, when it was sent and
 * whether it got a reply or timed out. NioSpeedTester calls markSent when it connects, then
 * onResponse with the first bytes read or markTimedOut when the wait runs out. onResponse parses
 * the reply's status line and, in mode 0, the CPU-Rates and X-PO-RTT headers into the result.
 */
package com.albetor.sdk.speedtest;

import com.albetor.sdk.util.Logger;

import java.util.HashMap;

public final class SpeedTestRequest {

    private static final String TAG = Logger.makeTag("SpeedTestRequest");

    private final SpeedTestResult result;
    private final int port;
    private final int mode;

    /**
     * Wall-clock ms set by markSent and read directly by the timeout check; 0 means not yet sent,
     * which hasSent relies on.
     */
    public long sendTime = 0;
    private boolean received = false;
    private boolean timedOut = false;

    public SpeedTestRequest(String host, int port, int mode) {
        result = new SpeedTestResult();
        result.setNode(host);
        this.port = port;
        this.mode = mode;
    }

    public final SpeedTestResult getResult() {
        return result;
    }

    public final void onResponse(byte[] resp) {
        // A reply that comes after a timeout is ignored, so the probe keeps its -1 code and
        // timed-out state.
        if (timedOut) {
            return;
        }
        // Set even when parsing then fails, so the probe no longer counts as waiting.
        received = true;
        Logger.debug(TAG, result.getNode() + " receive");
        // Example: sent at 1000 and answered at 1085 gives 85 ms, and that includes the TCP
        // connect.
        result.setNodeResponseTime((int) (System.currentTimeMillis() - sendTime));
        try {
            HttpResponseParser parser = new HttpResponseParser();
            // A failed parse stores -2; in mode 0 the CPU rate and back-source time become -2 too,
            // which stops further probes of the host.
            if (!parser.parse(resp)) {
                result.setResponseCode(-2);
                if (mode == 0) {
                    result.setCpuRate(-2.0);
                    result.setBackSourceTime(-2);
                }
            } else {
                result.setResponseCode(parser.statusCode);
                if (mode == 0) {
                    result.setCpuRate(parser.cpuRate);
                    result.setBackSourceTime(parser.rtt);
                }
            }
        } catch (Throwable e) {
            // An exception in parsing is only logged; whatever the result held before is kept.
            Logger.debug(TAG, "parse response error", e);
        }
    }

    public final boolean isReceived() {
        return received;
    }

    public final boolean isTimedOut() {
        return timedOut;
    }

    public final boolean hasSent() {
        return sendTime > 0;
    }

    public final void markSent() {
        sendTime = System.currentTimeMillis();
        Logger.debug(TAG, result.getNode() + " send");
    }

    public final void markTimedOut() {
        timedOut = true;
        result.setResponseCode(-1);
        Logger.debug(TAG, result.getNode() + " timeout");
    }

    public final String getHost() {
        return result.getNode();
    }

    public final int getPort() {
        return port;
    }

    /**
     * Reads only the header block of a raw HTTP reply; each field keeps its start value (-1 or -2)
     * when nothing sets it.
     */
    static final class HttpResponseParser {

        public int statusCode = -1;
        public double cpuRate = -2.0;
        public int rtt = -2;

        public boolean parse(byte[] data) {
            String fullResponse = new String(data);
            // The blank line that ends the headers must lie inside the bytes read; if it does not,
            // the reply counts as unparsable.
            int index = fullResponse.indexOf("\r\n\r\n");
            if (index == -1) {
                return false;
            }
            String[] lines = fullResponse.substring(0, index).split("\r\n");
            if (lines.length == 0) {
                return false;
            }
            // parse status code
            String[] response = lines[0].split(" ");
            // Example: "HTTP/1.1 200 OK" splits into three parts and gives status 200; a status
            // line with no reason phrase has two parts and is rejected.
            if (response.length < 3) {
                return false;
            }
            String protocol = response[0];
            if (!protocol.startsWith("HTTP")) {
                return false;
            }
            try {
                statusCode = Integer.parseInt(response[1]);
            } catch (NumberFormatException e) {
                Logger.warn(TAG, "getResponseCode number format excepiton");
                return false;
            }
            // parse headers
            HashMap<String, String> headers = parseHeaders(lines);
            // Header names must match exactly, including case. A missing header keeps -2 and still
            // returns true; a value that does not parse returns false, although statusCode is
            // already set.
            if (headers.containsKey("CPU-Rates")) {
                String cpuRateStr = headers.get("CPU-Rates");
                try {
                    cpuRate = Double.parseDouble(cpuRateStr);
                    Logger.debug(TAG, "found cpuRate:" + cpuRate);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "getCpuRate number format excepiton");
                    return false;
                }
            }
            if (headers.containsKey("X-PO-RTT")) {
                String rttStr = headers.get("X-PO-RTT");
                try {
                    rtt = Integer.parseInt(rttStr);
                    Logger.debug(TAG, "found rtt:" + rtt);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "getRTT number format excepiton");
                    return false;
                }
            }
            return true;
        }

        /**
         * Splits each line after the status line at its first colon, keeps the name untrimmed and
         * trims the value; a repeated name keeps its last value, and lines with no colon are
         * ignored.
         */
        private static HashMap<String, String> parseHeaders(String[] lines) {
            HashMap<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                int index = line.indexOf(":");
                if (index == -1) {
                    continue;
                }
                String name = line.substring(0, index);
                try {
                    String value = line.substring(index + 1).trim();
                    headers.put(name, value);
                } catch (IndexOutOfBoundsException e) {
                    Logger.debug(TAG, "parse heads error", e);
                }
            }
            return headers;
        }
    }
}
