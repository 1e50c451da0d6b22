/*
 * Makes the node fail in chosen ways through FdnServer and checks how the proxy recovers: by
 * moving to the other loopback node, pausing, stopping, or writing a detection event. movesTo
 * waits until a page comes through the node and FdnServer names the expected address as the last
 * node used, then advances the main looper 10 s so the next failure is handled as a separate step.
 */
package com.albetor.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.FdnServer;

public class FdnRecoveryTest extends FdnRun {

    private void movesTo(String node) throws Exception {
        until("requests through " + node, () -> get().equals("page via 1.1 fdn-node") && node.equals(FdnServer.lastNode(phone)));
        // one step at a time: the handler takes the next failure 10 s after this step ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void aMissingNodeIsReplacedThroughAuthAndATimeoutUpdatesTheConfig() throws Exception {
        startsWith(0);
        movesTo("127.0.0.1");
        FdnServer.failNode(phone, 40301);
        movesTo("127.0.0.2");
        FdnServer.failNode(phone, 40109);
        movesTo("127.0.0.1");
        assertEquals(0, pauses.size());
    }

    @Test
    public void aRejectingNodeIsEnlargedAndARefusedEnlargePausesAndStops() throws Exception {
        startsWith(0);
        movesTo("127.0.0.1");
        FdnServer.failNode(phone, 40107);
        movesTo("127.0.0.2");
        // The refusal is armed before the failure so the enlarge that 40106 leads to gets 50003,
        // which pauses with 2009 and then stops the proxy.
        FdnServer.refuseEnlarge(phone, 50003);
        FdnServer.failNode(phone, 40106);
        until("pause 2009", () -> get() != null && pauses.contains(2009));
        until("stopped", () -> FDNProxy.getAddress() == null);
    }

    @Test
    public void anUnreachableNodeIsProbedAndReplaced() throws Exception {
        FdnServer.downNode(phone);
        startsWith(0);
        // With the node down from the start, the first request comes back with status 502 before a
        // replacement is found.
        assertEquals("502", get());
        movesTo("127.0.0.1");
    }

    @Test
    public void aNetworkErrorRunsPingDetectionThatEndsWithAnEvent() throws Exception {
        startsWith(0);
        FdnServer.failNode(phone, 11);
        // The detection writes a tab-separated event line containing the fields 1 and 11.
        File events = new File(context.getFilesDir(), "fdn/event.log");
        until("detection event", () -> get() != null && events.exists()
                && new String(Files.readAllBytes(events.toPath()), "UTF-8").contains("\t1\t11\t"));
    }

    @Test
    public void anInvalidTokenAtTheNodePausesWith2002() throws Exception {
        startsWith(0);
        FdnServer.failNode(phone, 40101);
        until("pause 2002", () -> get() != null && pauses.contains(2002));
        // Paused with 2002, the proxy keeps its address but sends requests directly.
        assertEquals("page via null", get());
    }
}
