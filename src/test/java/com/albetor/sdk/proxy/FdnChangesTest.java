/*
 * Drives a started proxy through device changes (network type and APN, the SIM's subscriber, the
 * located province and the flow quota) and checks the pause and resume codes the callback records
 * and how page requests are routed. Every case builds on FdnRun: startsWith starts the proxy and
 * consumes its start code, network and dataConnected replace the shadowed connectivity state, and
 * until idles the main looper until the proxy's asynchronous reaction shows. The fetched text
 * tells the route apart: VIA_NODE for a request forwarded by the node, "page via null" for one
 * that reached the page without it.
 */
package com.albetor.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.junit.Test;

import java.time.Duration;

import standin.FdnServer;

public class FdnChangesTest extends FdnRun {

    /**
     * Expected text of a page fetched through the node; compared with get() throughout.
     */
    private static final String VIA_NODE = "page via 1.1 fdn-node";

    /**
     * Makes mobile the active network and then tells the phone-state listener that data is
     * connected, so the proxy reacts without a connectivity broadcast; getListener only has a
     * listener once the proxy registered one, so this is called after startsWith.
     */
    private void dataConnected(int subtype, String apn) {
        network(ConnectivityManager.TYPE_MOBILE, subtype, apn);
        shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, subtype);
    }

    @Test
    public void wifiDisablesWapPausesWith2013AndMobileResumesWith3003() throws Exception {
        startsWith(0);
        network(ConnectivityManager.TYPE_WIFI, 0, null);
        // Wifi is announced through the connectivity broadcast, unlike the mobile changes below,
        // which go through the listener.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until("direct on wifi", () -> get().equals("page via null"));
        dataConnected(TelephonyManager.NETWORK_TYPE_LTE, null);
        until("through the node on mobile", () -> get().equals(VIA_NODE));
        // An EDGE connection on the cmwap APN is the case that pauses with 2013.
        dataConnected(TelephonyManager.NETWORK_TYPE_EDGE, "cmwap");
        until("pause 2013", () -> pauses.contains(2013));
        // Unlike the SIM pause below, this pause leaves no local address, so get() would answer
        // "no proxy".
        assertNull(FDNProxy.getAddress());
        // LTE with no APN again resumes with 3003 and sends requests through the node once more.
        dataConnected(TelephonyManager.NETWORK_TYPE_LTE, null);
        until("resume 3003", () -> resumes.contains(3003));
        assertEquals(VIA_NODE, get());
    }

    @Test
    public void anotherSimPausesWith2007AndTheFirstOneResumesWith3002() throws Exception {
        startsWith(0);
        // A subscriber ID other than IMSI makes the SIM look different; the SIM_STATE_CHANGED
        // broadcast is what makes the proxy read it again.
        shadowOf(tm).setSubscriberId("460009999999999");
        context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        until("pause 2007", () -> pauses.contains(2007));
        // Paused with 2007, the proxy keeps its address but forwards directly, hence no node in
        // the page's Via.
        assertEquals("page via null", get());
        // Restoring the IMSI from device() is what resumes with 3002.
        shadowOf(tm).setSubscriberId(IMSI);
        context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        until("resume 3002", () -> resumes.contains(3002));
        assertEquals(VIA_NODE, get());
    }

    /** A regional package started in a licensed province, then moved out of it: paused with 2001. */
    private void startedThenLeftTheLicensedProvinces() throws Exception {
        // The user's package is limited to the two listed provinces, and the start happens in the
        // first of them.
        FdnServer.setAreas(phone, "广东省;北京市");
        // A last known network location must exist for the agent to locate; the province it
        // resolves to comes from ProvinceGeocoder.province, set below.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(23.1);
        here.setLongitude(113.3);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        FDNProxyTest.ProvinceGeocoder.province = "广东省";
        startsWith(0);
        // Changed only after the start, so the start succeeds and the next location falls outside
        // the list; get() never returns null, so that half of the wait only sends a request on
        // each check.
        FDNProxyTest.ProvinceGeocoder.province = "湖南省";
        until("pause 2001", () -> get() != null && pauses.contains(2001));
    }

    @Test
    public void leavingTheLicensedProvincesPausesWith2001AndComingBackResumesWith3001() throws Exception {
        startedThenLeftTheLicensedProvinces();
        // Set before the clock moves so that the relocation due after the pause sees a listed
        // province.
        FDNProxyTest.ProvinceGeocoder.province = "广东省";
        // the agent locates again 30 minutes after the pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        until("resume 3001", () -> resumes.contains(3001));
        assertEquals(VIA_NODE, get());
    }

    @Test
    public void stoppingDropsTheRelocationDueIn30Minutes() throws Exception {
        startedThenLeftTheLicensedProvinces();
        // The stop must cancel the relocation pending from the pause; idling runs whatever the
        // stop posted before the queue's last due time is read.
        FDNProxy.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // what is left on the main looper is due within seconds (location timeouts), not in 30 minutes
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                < SystemClock.uptimeMillis() + 60 * 1000);
    }

    @Test
    public void withAtLeast50MiBLeftEveryTenthFlowChunkIsNotified() throws Exception {
        // A 100 MiB limit keeps more than 50 MiB left for the whole case.
        FdnServer.setFlowLimit(phone, 100L * 1024 * 1024);
        startsWith(0);
        // One notification arrives right after the start.
        until("quota at start", () -> quotas.size() == 1);
        // Nine requests stay short of the tenth chunk, so after the idle the count must still be
        // one; the tenth request below brings the second notification.
        for (int i = 0; i < 9; i++) {
            get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, quotas.size());
        get();
        until("quota after ten chunks", () -> quotas.size() == 2);
        // the node adds a request to its count once its exchange is closed, after the client read the answer
        until("the node's count", () -> FdnServer.flowUsed(phone) == quotas.get(1));
    }
}
