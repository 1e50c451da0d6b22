package com.albetor.sdk.speedtest;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Probes of 127.0.0.1 and 127.0.0.2 to a node on both, which a thread of each test serves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NioSpeedTesterTest {

    private ServerSocket node;
    /**
     * Copy-on-write because the serving thread adds sockets while the case thread may iterate
     * them.
     */
    private final List<Socket> probes = new CopyOnWriteArrayList<Socket>();

    @Before
    public void node() throws IOException {
        node = new ServerSocket(0);
        // Publishes the ephemeral port under maa.node.port, where the tester is expected to find
        // the node.
        System.setProperty("maa.node.port", String.valueOf(node.getLocalPort()));
    }

    private void accept(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            probes.add(node.accept());
        }
    }

    private void answer(String host) throws IOException {
        for (Socket probe : probes) {
            if (probe.getLocalAddress().getHostAddress().equals(host)) {
                probe.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
    }

    private List<String> measure() throws IOException {
        List<String> results = new ArrayList<String>();
        for (SpeedTestResult result : new NioSpeedTester(Arrays.asList("127.0.0.1", "127.0.0.2"),
                "HEAD / HTTP/1.1\r\n\r\n", 1).measure()) {
            results.add(result.getNode() + " " + result.getResponseCode());
        }
        return results;
    }

    /** Each probe's socket ends: the node reads the request and then the end of the stream. */
    private void assertClosed() throws IOException {
        for (Socket probe : probes) {
            // A socket the tester left open then fails with SocketTimeoutException after 2 s
            // instead of blocking.
            probe.setSoTimeout(2000);
            while (probe.getInputStream().read() != -1) {
                // the request
            }
        }
    }

    @Test
    public void aNodeRefusingItsNextProbeFailsAndNoProbeSocketStaysOpen() throws Exception {
        // 127.0.0.1 answers once and then the node goes down; 127.0.0.2 never answers
        Thread serving = new Thread(() -> {
            try {
                accept(2);
                // Closing the listener after two accepts refuses any further probe's connection.
                node.close();
                answer("127.0.0.1");
            } catch (IOException ignored) {
                // the test fails on the results
            }
        });
        serving.start();
        assertEquals("[127.0.0.1 -1, 127.0.0.2 -1]", measure().toString());
        serving.join();
        assertClosed();
    }

    @Test
    public void aProbeTimingOutWhileAnotherRunsIsClosed() throws Exception {
        // 127.0.0.1 never answers; 127.0.0.2 answers its first probe after 2 s, so its second one
        // is still running when the first host times out
        Thread serving = new Thread(() -> {
            try {
                accept(2);
                Thread.sleep(2000);
                answer("127.0.0.2");
                accept(1);
            } catch (IOException | InterruptedException ignored) {
                // the test fails on the probes
            }
        });
        serving.start();
        // The results are not checked here; only the three sockets and their ends are.
        measure();
        serving.join();
        assertEquals(3, probes.size());
        assertClosed();
    }
}
