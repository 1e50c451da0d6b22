/*
 * Measures TCP response times to a list of hosts in parallel on one non-blocking selector. measure
 * starts one probe per host and then loops: it waits up to a second for ready channels, moves
 * ready probes on (finish the connect, write the request, read the reply), closes probes that
 * waited too long, and stops once no registered probe is still waiting. A probe with a usable
 * reply starts the next probe to the same host, until the host has MAX_PER_HOST probes.
 * connectionsByHost, failedHosts and timedOutHosts fill up along the way, and collectResults
 * merges them into the returned list.
 */
package com.albetor.sdk.speedtest;

import com.albetor.sdk.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Probes every host over TCP on the node port (80 unless set) using one selector. Each connection sends the prepared
 * request and parses the first chunk of the reply. A host's probes are averaged into a single
 * result. measure closes the selector, so an instance can measure only once.
 */
public final class NioSpeedTester {
    /**
     * Default node port, used when the maa.node.port setting is absent.
     */
    private static final int PORT = 80;
    /** The port the nodes answer on: the setting maa.node.port, else PORT. */
    public static int nodePort() {
        // The setting is read as a JVM system property; a value that does not parse as an int also
        // yields PORT.
        return Integer.getInteger("maa.node.port", PORT);
    }
    /**
     * Cap on probes started per host, counted in connectionsByHost including the first; with 3, a
     * host that keeps giving good replies is probed three times in a row.
     */
    private static final int MAX_PER_HOST = 3;
    /**
     * Age in ms, counted from markSent, after which an unanswered probe is closed; timed-out hosts
     * also report this value as their response time.
     */
    private static final int TIMEOUT_MS = 3 * 1000;
    /**
     * Upper bound on each select wait, and so on how long a probe can run past TIMEOUT_MS before
     * checkTimeouts sees it.
     */
    private static final int SELECT_TIMEOUT_MS = 1 * 1000;
    private static final String TAG = "NioSpeedTestImpl";
    /**
     * Opened in the constructor and closed by closeAll at the end of measure.
     */
    private final Selector selector;
    /**
     * Raw request text, written as-is with the platform default charset once each connect
     * completes.
     */
    private final String request;
    private final List<String> hosts;
    /**
     * Mode 0 also requires a non-negative back-source time and CPU rate in a reply before the host
     * is probed again, and gives timed-out placeholders -1 for both.
     */
    private final int mode;
    /**
     * Hosts whose connect threw, at the start or on a reconnect, or whose finishConnect failed;
     * collectResults reports them with code -1 and drops any samples they had.
     */
    private final ArrayList<String> failedHosts;
    /**
     * Hosts with a probe that got no reply within TIMEOUT_MS; as with failed hosts, their samples
     * give way to a placeholder result.
     */
    private final ArrayList<String> timedOutHosts;
    /**
     * Every probe started for a host, in start order; the list size is what MAX_PER_HOST is
     * checked against, and a host gets an entry only once a connect has been issued without
     * throwing.
     */
    private final HashMap<String, List<SpeedTestRequest>> connectionsByHost;

    /**
     * The host list is kept by reference and only read; the constructor throws IOException if the
     * selector cannot be opened.
     */
    public NioSpeedTester(List<String> hosts, String request, int mode) throws IOException {
        this.hosts = hosts;
        this.request = request;
        this.mode = mode;
        this.selector = Selector.open();
        this.failedHosts = new ArrayList<>();
        this.timedOutHosts = new ArrayList<>();
        this.connectionsByHost = new HashMap<>();
    }

    /**
     * The send time is taken when the connect starts, so the measured response time includes TCP
     * setup. If opening or connecting throws, the probe is never recorded in connectionsByHost,
     * and a channel already opened is closed.
     */
    private void connect(String host, int port) throws IOException {
        SocketChannel channel = SocketChannel.open();
        try {
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(host, port));
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
        SpeedTestRequest testRequest = new SpeedTestRequest(host, port, mode);
        testRequest.markSent();
        if (!connectionsByHost.containsKey(host)) {
            List<SpeedTestRequest> serverRequests = new ArrayList<>();
            serverRequests.add(testRequest);
            connectionsByHost.put(host, serverRequests);
        } else {
            connectionsByHost.get(host).add(testRequest);
        }
        // The probe rides on the key as its attachment, which is how processSelectedKeys,
        // checkTimeouts and allDone find it again.
        channel.register(selector, SelectionKey.OP_CONNECT, testRequest);
    }

    private void handleRead(SelectionKey key) throws IOException {
        SpeedTestRequest testRequest = (SpeedTestRequest) key.attachment();
        if (testRequest != null) {
            SocketChannel channel = (SocketChannel) key.channel();
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            int len = channel.read(buffer);
            if (len > 0) {
                buffer.flip();
                byte[] data = new byte[len];
                System.arraycopy(buffer.array(), 0, data, 0, len);
                testRequest.onResponse(data);
                channel.close();
                SpeedTestResult result = testRequest.getResult();
                String host = result.getNode();
                // probe the host again until it has MAX_PER_HOST usable samples
                boolean needReconnect;
                if (connectionsByHost.get(host).size() >= MAX_PER_HOST) {
                    needReconnect = false;
                } else if (result.getResponseCode() != 200) {
                    needReconnect = false;
                } else if (mode == 0) {
                    if (result.getBackSourceTime() < 0) {
                        needReconnect = false;
                    } else if (result.getCpuRate() < 0) {
                        needReconnect = false;
                    } else {
                        needReconnect = true;
                    }
                } else {
                    needReconnect = true;
                }
                if (needReconnect) {
                    reconnect(testRequest);
                } else {
                    Logger.debug(TAG, testRequest.getHost() + " finished");
                }
            }
        }
    }

    private boolean isValidResponse(SpeedTestRequest testRequest) {
        SpeedTestResult result = testRequest.getResult();
        String host = result.getNode();
        if (connectionsByHost.get(host).size() >= MAX_PER_HOST) {
            return false;
        } else if (result.getResponseCode() != 200) {
            return false;
        } else if (mode == 0) {
            if (result.getBackSourceTime() < 0) {
                return false;
            }
            if (result.getCpuRate() < 0) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    private void connectAll() {
        for (String host: hosts) {
            try {
                connect(host, PORT);
            } catch (Throwable e) {
                failedHosts.add(host);
                Logger.debug(TAG, host + " connect error", e);
            }
        }
    }

    /**
     * Starts the next probe to the host and port of a finished one. A connect failure adds the
     * host to failedHosts, which later discards its earlier samples. Only IOException is caught
     * here; a runtime error from connect goes up to the loop in measure, which logs it.
     */
    private boolean reconnect(SpeedTestRequest testRequest) {
        String host = testRequest.getHost();
        int port = testRequest.getPort();
        try {
            connect(host, port);
            return true;
        } catch (IOException e) {
            failedHosts.add(host);
            Logger.debug(TAG, "connect error", e);
            return false;
        }
    }

    /**
     * Closes each channel still registered, logging a failed close so that the rest still get
     * closed, and then closes the selector.
     */
    private void closeAll() throws IOException {
        for (SelectionKey key: selector.keys()) {
            if (key.channel().isOpen()) {
                try {
                    key.channel().close();
                } catch (IOException e) {
                    Logger.debug(TAG, "channel close error", e);
                }
            }
        }
        if (selector.isOpen()) {
            selector.close();
        }
    }

    /**
     * Each key is taken out of the selected set before it is handled, since the selector never
     * clears that set and a leftover key would be handled again on the next pass. Connect
     * readiness leads to one write of the request and a switch to OP_READ on the same key; read
     * readiness records the reply and may start the next probe.
     */
    private void processSelectedKeys() throws ClosedChannelException, IOException {
        Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
        while (iterator.hasNext()) {
            SelectionKey key = iterator.next();
            iterator.remove();
            // A key cancelled since the select, by a close of its channel, is skipped; asking for
            // its ready set would throw CancelledKeyException.
            if (!key.isValid()) {
                continue;
            }
            SocketChannel channel = (SocketChannel) key.channel();
            if (key.isConnectable()) {
                if (channel.isConnectionPending()) {
                    // If the connection was refused, finishConnect throws and closes the channel,
                    // and the host counts as failed.
                    boolean connected;
                    try {
                        connected = channel.finishConnect();
                    } catch (IOException e) {
                        // The probe stays in connectionsByHost, but its host is now left out of
                        // averaging. The close cancels its key, so allDone stops seeing the probe
                        // after the next select.
                        failedHosts.add(((SpeedTestRequest) key.attachment()).getHost());
                        continue;
                    }
                    // finishConnect returns false while the handshake is still under way; the key
                    // keeps OP_CONNECT and is tried again on a later pass.
                    if (connected) {
                        channel.write(ByteBuffer.wrap(request.getBytes()));
                        SpeedTestRequest testRequest = (SpeedTestRequest) key.attachment();
                        // Registering again on the same selector replaces the interest set with
                        // OP_READ and keeps the same probe attached, so the connect event is not
                        // reported again.
                        channel.register(selector, SelectionKey.OP_READ, testRequest);
                    }
                }
            } else if (key.isReadable()) {
                SpeedTestRequest testRequest = (SpeedTestRequest) key.attachment();
                if (testRequest != null) {
                    SocketChannel socketChannel = (SocketChannel) key.channel();
                    ByteBuffer buffer = ByteBuffer.allocate(1024);
                    // One read of at most 1024 bytes is made per reply. If the header block ends
                    // after those bytes, the reply fails to parse and gets code -2. A read of 0 or
                    // -1 records nothing, and the probe then ends only through checkTimeouts.
                    int len = socketChannel.read(buffer);
                    if (len > 0) {
                        buffer.flip();
                        byte[] data = new byte[len];
                        System.arraycopy(buffer.array(), 0, data, 0, len);
                        testRequest.onResponse(data);
                        // Closing ends this probe's selection and releases its socket.
                        socketChannel.close();
                        SpeedTestResult result = testRequest.getResult();
                        String host = result.getNode();
                        // probe the host again until it has MAX_PER_HOST usable samples
                        boolean needReconnect;
                        // Example: after the first reply the host's list holds 1 probe, so a 200
                        // reply starts probe 2; after probe 2 the size is 2 and probe 3 starts;
                        // after probe 3 the size is 3 and the host is finished.
                        if (connectionsByHost.get(host).size() >= MAX_PER_HOST) {
                            needReconnect = false;
                        } else if (result.getResponseCode() != 200) {
                            needReconnect = false;
                        } else if (mode == 0) {
                            // In mode 0 the parser leaves -2 when the X-PO-RTT or CPU-Rates header
                            // is missing, so a reply without them also ends probing.
                            if (result.getBackSourceTime() < 0) {
                                needReconnect = false;
                            } else if (result.getCpuRate() < 0) {
                                needReconnect = false;
                            } else {
                                needReconnect = true;
                            }
                        } else {
                            needReconnect = true;
                        }
                        if (needReconnect) {
                            reconnect(testRequest);
                        } else {
                            Logger.debug(TAG, testRequest.getHost() + " finished");
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes each probe that still has no reply TIMEOUT_MS after markSent, whether it is still
     * connecting or waiting to read. Example: sent at 10000 and checked at 13000 means timed out,
     * and the host goes into timedOutHosts. The close cancels the key, and the selector drops the
     * key at the next select. The clock is wall time from currentTimeMillis.
     */
    private void checkTimeouts() throws IOException {
        long now = System.currentTimeMillis();
        for (SelectionKey key : selector.keys()) {
            SpeedTestRequest testRequest = (SpeedTestRequest) key.attachment();
            if (testRequest != null) {
                if (!testRequest.isReceived() && testRequest.hasSent() && now >= testRequest.sendTime + TIMEOUT_MS) {
                    timedOutHosts.add(testRequest.getHost());
                    testRequest.markTimedOut();
                    key.channel().close();
                }
            }
        }
    }

    /**
     * True when no attached probe is still waiting, so each one has a reply or has timed out. With
     * no keys at all, as when every connect failed, it is true after the first select.
     */
    private boolean allDone() {
        boolean done = true;
        for (SelectionKey key : selector.keys()) {
            SpeedTestRequest testRequest = (SpeedTestRequest) key.attachment();
            if (testRequest != null) {
                if (!testRequest.isReceived() && !testRequest.isTimedOut()) {
                    done = false;
                    break;
                }
            }
        }
        return done;
    }

    /**
     * Builds the list in three groups: one averaged result per host that neither failed nor timed
     * out, then a placeholder per entry of failedHosts, then a placeholder per entry of
     * timedOutHosts. Averaging changes the first probe's result in place: response times of 40, 50
     * and 61 ms sum to 151, and integer division by 3 gives 50. The first probe's response code is
     * the one reported, since accumulate leaves codes alone.
     */
    private final List<SpeedTestResult> collectResults() {
        List<SpeedTestResult> results = new ArrayList<>();
        for (String host: connectionsByHost.keySet()) {
            if (!failedHosts.contains(host) && !timedOutHosts.contains(host)) {
                List<SpeedTestRequest> requests = connectionsByHost.get(host);
                SpeedTestResult first = null;
                for (SpeedTestRequest testRequest: requests) {
                    if (first == null) {
                        first = testRequest.getResult();
                        continue;
                    }
                    first.accumulate(testRequest.getResult());
                }
                // requests is never empty, because an entry is only created together with its
                // first probe, so the divisor is at least 1.
                first.average(requests.size());
                results.add(first);
            }
        }
        for (String host: failedHosts) {
            SpeedTestResult result = new SpeedTestResult();
            result.setNode(host);
            // Failed hosts report a response time of zero and -1 for code and back-source time;
            // the CPU rate stays at its default of 0.0 in both modes.
            result.setNodeResponseTime(0);
            result.setResponseCode(-1);
            result.setBackSourceTime(-1);
            results.add(result);
        }
        for (String host: timedOutHosts) {
            SpeedTestResult result = new SpeedTestResult();
            result.setNode(host);
            // Timed-out hosts report the full timeout, 3000 ms, as their response time.
            result.setNodeResponseTime(TIMEOUT_MS);
            result.setResponseCode(-1);
            if (mode == 0) {
                result.setBackSourceTime(-1);
                result.setCpuRate(-1.0);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Start-up connects use nodePort(), and later probes reuse the port stored on the finished
     * probe. A Throwable inside a round is logged and the loop goes on, so it ends only through
     * allDone; a probe that never completes is ended by checkTimeouts.
     */
    public final List<SpeedTestResult> measure() {
        for (String host: hosts) {
            try {
                connect(host, nodePort());
            } catch (Throwable e) {
                failedHosts.add(host);
                Logger.debug(TAG, host + " connect error", e);
            }
        }
        while (true) {
            try {
                // The bounded wait lets checkTimeouts run even when no channel becomes ready. The
                // selected set is handled whatever select counts: keys left in it by an error are
                // not counted again.
                selector.select(SELECT_TIMEOUT_MS);
                processSelectedKeys();
                checkTimeouts();
                if (allDone()) {
                    break;
                }
            } catch (Throwable e) {
                Logger.debug(TAG, "unknown error", e);
            }
        }
        try {
            closeAll();
        } catch (IOException e) {
            Logger.debug(TAG, "close error", e);
        }
        return collectResults();
    }
}
