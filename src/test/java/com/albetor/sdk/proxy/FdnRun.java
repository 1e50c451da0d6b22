/*
 * Sets up a Robolectric device with a ready SIM on LTE mobile data and a fresh user whose token is
 * both issued by FdnServer and saved through FDNProxy, so each case only has to start the proxy.
 * The callback records start, pause and resume codes and the used traffic into lists that cases
 * poll with until, which idles the main looper between checks because the proxy posts its
 * reactions there. get() sends one request through the proxy's current address to FDNProxyTest's
 * page server, and stop() after each case stops the proxy and drains the looper.
 */
package com.albetor.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.albetor.sdk.proxy.agent.IFDNServiceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FdnServer;

/** A device with a SIM on mobile data, a user with a package and the proxy started through FDNProxy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FDNProxyTest.ProvinceGeocoder.class)
public abstract class FdnRun {

    /**
     * Token every user gets in device(), unless a case issues another.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";
    static final String IMSI = "460001234567890";
    /**
     * Raised before each case, so the first user is 13900000001 and every later case has a
     * different phone.
     */
    private static long users = 13900000000L;

    /**
     * Lets a wait condition throw, as get() does with IOException.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    Context context;
    TelephonyManager tm;
    String phone;
    /**
     * Copy-on-write because the callback may add from another thread while the case thread reads;
     * starts is consumed from its head by startsWith.
     */
    final List<Integer> starts = new CopyOnWriteArrayList<Integer>();
    final List<Integer> pauses = new CopyOnWriteArrayList<Integer>();
    final List<Integer> resumes = new CopyOnWriteArrayList<Integer>();
    final List<Long> quotas = new CopyOnWriteArrayList<Long>();
    private final IFDNServiceCallback callback = new IFDNServiceCallback() {
        public void onServiceStart(int code) {
            starts.add(code);
        }

        public void onServicePause(int code) {
            pauses.add(code);
        }

        public void onServiceResume(int code) {
            resumes.add(code);
        }

        public void onServiceNotifyTrafficWithQuotas(long limit, long used) {
            // Only the used amount is kept; the limit is dropped.
            quotas.add(used);
        }
    };

    @BeforeClass
    public static void servers() throws IOException {
        // The servers are shared with FDNProxyTest and created once, by whichever class runs
        // first.
        if (FDNProxyTest.page == null) {
            FDNProxyTest.servers();
        }
    }

    @Before
    public void device() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, null);
        // Pre-increment: users starts at 13900000000, so the first phone is 13900000001.
        phone = String.valueOf(++users);
        FdnServer.issueToken(phone, TOKEN);
        // The token is issued to FdnServer before FDNProxy saves it, so the start authenticates
        // with a known token.
        FDNProxy.saveFDNInfo(context, phone, TOKEN);
    }

    @After
    public void stop() {
        FDNProxy.stop();
        // Tasks the stop posts run here instead of during the next case.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void network(int type, int subtype, String apn) {
        // Always connected and available; only type, subtype and APN vary between calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(apn);
        // Only replaces the active network; callers send the broadcast or listener event that
        // makes the proxy notice.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Runs the main looper until the condition holds, for up to 40 s. */
    static void until(String what, Condition condition) throws Exception {
        // Idling and sleeping alternate because the proxy reacts both on the main looper and on
        // its own threads; the sleeps bound the wait at 2000 × 20 ms.
        for (int i = 0; i < 2000 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop so that a timeout fails with the description.
        assertTrue(what, condition.holds());
    }

    void startsWith(int code) throws Exception {
        FDNProxy.start(context, callback);
        until("start", () -> !starts.isEmpty());
        // Removing the checked code leaves the next start's code at the head of the list.
        assertEquals(code, (int) starts.remove(0));
    }

    /** The page fetched through the local proxy: its text, or the HTTP status of a failure. */
    static String get() throws IOException {
        Address proxy = FDNProxy.getAddress();
        // "no proxy" instead of null, so get() never returns null.
        if (proxy == null) {
            return "no proxy";
        }
        // The URL names the page server's loopback port while the connection goes through the
        // proxy's host and port.
        URL url = new URL("http://127.0.0.1:" + FDNProxyTest.page.getAddress().getPort() + "/page");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
        connection.setRequestProperty("Connection", "close");
        try {
            // also where the engine closes the exchange on stopping and the client's retry is refused
            connection.getResponseCode();
        } catch (ConnectException stoppedMeanwhile) {
            return "no proxy";
        }
        // HttpURLConnection keeps the response it already read, so calling getResponseCode again
        // sends no second request.
        if (connection.getResponseCode() != 200) {
            return String.valueOf(connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return text;
    }

    File file(String path, String text) throws IOException {
        File file = new File(context.getFilesDir(), path);
        file.getParentFile().mkdirs();
        // Appends, so writing a path twice adds to the file instead of replacing it.
        FileWriter writer = new FileWriter(file, true);
        writer.write(text);
        writer.close();
        return file;
    }
}
