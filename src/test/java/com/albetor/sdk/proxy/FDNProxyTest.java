/*
 * Robolectric tests for FDNProxy. They cover saving the phone and token, start's refusal codes,
 * plain HTTP and CONNECT tunnels through the node with the flow counted, the timestamp header sent
 * to the node, and a regional package that starts only in a listed province. servers starts
 * StandInServer and, once per JVM, a local page that echoes the Via header it received. device
 * gives each test a ready SIM, a connected mobile network, the needed permissions and a token
 * issued for PHONE. start waits for the single onServiceStart, and every callback records whether
 * it ran on the main looper.
 */
package com.albetor.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.proxy.agent.FdnPreferences;
import com.albetor.sdk.proxy.agent.IFDNServiceCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FdnServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FDNProxyTest.ProvinceGeocoder.class)
public class FDNProxyTest {

    /**
     * Shared with ProxyClientTest, which saves the same phone and token.
     */
    public static final String PHONE = "13800138000";
    public static final String TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * Static so that ProxyClientTest, which calls servers() directly, reuses the same page server.
     */
    static HttpServer page;

    /** The platform geocoder of this run: its admin area is the province. */
    @Implements(Geocoder.class)
    public static class ProvinceGeocoder {
        /**
         * Set by a test before start; getFromLocation returns it as the admin area for any
         * coordinates.
         */
        static String province;

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lon, int max) {
            android.location.Address address = new android.location.Address(Locale.CHINA);
            address.setAdminArea(province);
            address.setLocality("city");
            return Collections.singletonList(address);
        }
    }

    private Context context;
    /**
     * Public, as are quotas and callback, so ProxyClientTest can drive and read them;
     * copy-on-write because callbacks may fill the lists from other threads.
     */
    public final List<Integer> starts = new CopyOnWriteArrayList<Integer>();
    /**
     * Each entry is {limit, used}, in the order onServiceNotifyTrafficWithQuotas received them.
     */
    public final List<long[]> quotas = new CopyOnWriteArrayList<long[]>();
    /**
     * Holds one entry per start or quota callback. The tests assert it never holds false, that is,
     * every callback ran on the main looper.
     */
    private final List<Boolean> onMain = new CopyOnWriteArrayList<Boolean>();
    public final IFDNServiceCallback callback = new IFDNServiceCallback() {
        @Override
        public void onServiceStart(int code) {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            starts.add(code);
        }

        @Override
        public void onServicePause(int code) {
        }

        @Override
        public void onServiceResume(int code) {
        }

        @Override
        public void onServiceNotifyTrafficWithQuotas(long limit, long used) {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            quotas.add(new long[] {limit, used});
        }
    };

    @BeforeClass
    public static void servers() throws IOException {
        StandInServer.start(0);
        // page stays set for the whole JVM, so a second call, from this class or from
        // ProxyClientTest, reuses the first server.
        if (page != null) {
            return;
        }
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/page", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The reply names the Via header the page received, for example "page via 1.1
                // fdn-node", which shows the request passed through the node.
                byte[] body = ("page via " + ex.getRequestHeaders().getFirst("Via")).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        page.start();
    }

    @Before
    public void device() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        setNetwork(true);
        // Issued before every test so that PHONE with TOKEN is valid on FdnServer; a test that
        // wants a refusal saves a different token instead.
        FdnServer.issueToken(PHONE, TOKEN);
    }

    /** Stops the proxy and lets the agent's handler put back the system proxy it had set. */
    @After
    public void stop() {
        FDNProxy.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected gives an LTE mobile network; not connected clears the active network, so
        // getActiveNetworkInfo returns null.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED) : null);
    }

    private int start() throws InterruptedException {
        // The result arrives through onServiceStart, so the loop idles the main looper for up to
        // 500 rounds of 20 ms until it does.
        FDNProxy.start(context, callback);
        for (int i = 0; i < 500 && starts.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one start callback is expected. Removing it leaves starts empty, so the next
        // start() waits for a new answer.
        assertEquals(1, starts.size());
        return starts.remove(0);
    }

    static String get(Address proxy) throws IOException {
        URL url = new URL("http://127.0.0.1:" + page.getAddress().getPort() + "/page");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
        // Connection: close keeps the connection out of the keep-alive pool, so each get opens a
        // new proxied connection.
        connection.setRequestProperty("Connection", "close");
        InputStream in = connection.getInputStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text;
    }

    @Test
    public void saveFDNInfoStoresOnlyValidPhoneAndToken() {
        // A number starting with 2 and a short token are each refused, and nothing is stored: the
        // mobile number still reads as empty.
        assertFalse(FDNProxy.saveFDNInfo(context, "23800138000", TOKEN));
        assertFalse(FDNProxy.saveFDNInfo(context, PHONE, "short-token"));
        assertEquals("", FdnPreferences.getInstance(context).getMobileNum());
        assertTrue(FDNProxy.saveFDNInfo(context, PHONE, TOKEN));
        assertEquals(PHONE, FdnPreferences.getInstance(context).getMobileNum());
        assertEquals(TOKEN, FdnPreferences.getInstance(context).getToken());
    }

    @Test
    public void startRefusesMissingInfoNetworkAndToken() throws Exception {
        // With no info saved the expected code is 1008; after that, no network gives 1001, and a
        // token FdnServer did not issue gives 1006, with no address left behind.
        assertEquals(1008, start());
        FDNProxy.saveFDNInfo(context, PHONE, TOKEN);
        setNetwork(false);
        assertEquals(1001, start());
        setNetwork(true);
        FDNProxy.saveFDNInfo(context, PHONE, "ffffffffffffffffffffffffffffffff");
        assertEquals(1006, start());
        assertEquals(null, FDNProxy.getAddress());
        assertTrue(!onMain.contains(false));
    }

    @Test
    public void startProxiesThroughTheNodeAndCountsFlow() throws Exception {
        FDNProxy.saveFDNInfo(context, PHONE, TOKEN);
        // The flow already counted for PHONE, since earlier tests in the same JVM may have used
        // it.
        long before = FdnServer.flowUsed(PHONE);
        assertEquals(0, start());
        Address address = FDNProxy.getAddress();
        assertEquals("127.0.0.1", address.getHost());
        assertEquals("page via 1.1 fdn-node", get(address));
        get(address);
        // Waits up to 200 rounds until the last quota's used value equals the larger of
        // FdnServer's count and before + 1, so the wait cannot end on the first report, which
        // carries before.
        for (int i = 0; i < 200 && (quotas.isEmpty() || quotas.get(quotas.size() - 1)[1] != Math.max(FdnServer.flowUsed(PHONE), before + 1)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        long carried = FdnServer.flowUsed(PHONE) - before;
        assertTrue(carried > 0);
        // The first report gives the flow as it stood when start ran.
        assertEquals(before, quotas.get(0)[1]);
        long[] last = quotas.get(quotas.size() - 1);
        // The limit stays at 30 MiB, and the used value has grown by exactly the flow carried.
        assertEquals(30L * 1024 * 1024, last[0]);
        assertEquals(before + carried, last[1]);
        assertTrue(!onMain.contains(false));
        FDNProxy.stop();
        assertEquals(null, FDNProxy.getAddress());
    }

    @Test
    public void theNodeGetsATimestampThatRunsOnFromTheServerTimeInMilliseconds() throws Exception {
        // A phone of its own, so downNode and this token affect no other test.
        String phone = "13800138001";
        FdnServer.issueToken(phone, TOKEN);
        FDNProxy.saveFDNInfo(context, phone, TOKEN);
        FdnServer.downNode(phone);
        assertEquals(0, start());
        // this test listens where the node it was handed should be
        int port = ((FDNAgent) ProxyManager.getAgent()).getConfig().getPort();
        String base = null;
        String timestamp = null;
        try (ServerSocket node = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.3"))) {
            // accept gives up after 40 s, so the test fails with a timeout rather than hanging.
            node.setSoTimeout(40000);
            // Moves the main looper's clock on 5 s before the request; the timestamp must run
            // ahead of the base time by this amount.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Address proxy = FDNProxy.getAddress();
            new Thread(() -> {
                try {
                    get(proxy);
                } catch (IOException ignored) {
                    // the test reads what the node received
                }
            }).start();
            try (Socket request = node.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
                // Reads header lines up to the blank line that ends them; a header seen twice
                // keeps its last value.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // Both "X-FDN-Base-Time: " and "X-FDN-Timestamp: " are 17 characters long, so
                    // substring(17) gives the value after the colon and space.
                    base = line.startsWith("X-FDN-Base-Time: ") ? line.substring(17) : base;
                    timestamp = line.startsWith("X-FDN-Timestamp: ") ? line.substring(17) : timestamp;
                }
                request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // If either header was missing, parseLong(null) throws and the test fails here. With a
        // base of 1000 and a timestamp of 6300, the difference is 5300, which lies inside 5100 to
        // 6000.
        long ahead = Long.parseLong(timestamp) - Long.parseLong(base);
        // 5 s on, plus the validator's offset of 100 to 1000 ms
        assertTrue(ahead + " ms ahead", ahead >= 5100 && ahead <= 6000);
    }

    @Test
    public void connectTunnelsThroughTheNodeAndCountsFlow() throws Exception {
        FDNProxy.saveFDNInfo(context, PHONE, TOKEN);
        assertEquals(0, start());
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
                    peer.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // the test fails on the missing line
                }
            }).start();
            long before = FdnServer.flowUsed(PHONE);
            // Opens a tunnel through the node to the echo port, with a timeout of 3000.
            Socket socket = FDNProxy.connect("127.0.0.1", echo.getLocalPort(), 3000);
            socket.getOutputStream().write("hello through the tunnel\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("hello through the tunnel",
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            // FDNProxy.close must close the socket itself, which the next assertion checks.
            FDNProxy.close(socket);
            assertTrue(socket.isClosed());
            // The flow is counted asynchronously, so the test waits for the count to change before
            // comparing.
            FdnRun.until("tunnel flow counted", () -> FdnServer.flowUsed(PHONE) != before);
            // "hello through the tunnel\n" is 25 characters long; the assertion expects the count
            // to grow by those 25 bytes only, not by the 25 echoed back as well.
            assertEquals(before + "hello through the tunnel\n".length(), FdnServer.flowUsed(PHONE));
        }
    }

    @Test
    public void regionalPackageStartsOnlyInALicensedProvince() throws Exception {
        FDNProxy.saveFDNInfo(context, PHONE, TOKEN);
        // Licenses PHONE for two provinces separated by ';', for this test only.
        FdnServer.setAreas(PHONE, "广东省;北京市");
        // Only the existence of a last known location matters here, since ProvinceGeocoder ignores
        // the coordinates.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(23.1);
        here.setLongitude(113.3);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        try {
            // 广东省 is in the licensed list, so start gives 0; 湖南省 is not, so the second start gives
            // 1004.
            ProvinceGeocoder.province = "广东省";
            assertEquals(0, start());
            stop();
            ProvinceGeocoder.province = "湖南省";
            assertEquals(1004, start());
        } finally {
            // Restores "全国" for the other tests, even when an assertion above fails.
            FdnServer.setAreas(PHONE, "全国");
        }
    }
}
