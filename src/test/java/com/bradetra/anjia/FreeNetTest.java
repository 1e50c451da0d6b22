/*
 * Drives MainActivity through a trial login on a simulated LTE mobile connection and checks the
 * whole free-data chain. The chain should end with FDNProxy listening and the JVM's http.proxyHost
 * and http.proxyPort properties pointing at it while the free WebView screen is open. A second
 * phase gives FdnServer a different token and re-runs the chain with the com.anjia.freenet
 * broadcast, then checks that the proxy stays stopped. StandInServer must be started before the
 * activity is built. The class's own await advances looper time so delayed retries fire.
 */
package com.bradetra.anjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.albetor.sdk.proxy.FDNProxy;
import com.bradetra.anjia.fragment.FreeWebViewFragment;
import com.bradetra.anjia.fragment.HomePageFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.FdnServer;
import standin.StandInServer;

/** The free-data chain from MainActivity: order, FDN token, FDN start, the WebView's proxy. */
@RunWith(RobolectricTestRunner.class)
public class FreeNetTest {
	/**
	 * The line number is set below with a +86 prefix, so the assertion on the connect phone
	 * expects that prefix to be gone.
	 */
	private static final String PHONE = "13722220001";
	private MainActivity activity;

	@After
	public void stop() throws InterruptedException {
		MainActivityTest.settle();
		FDNProxy.stop();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginOrdersFreeDataStartsTheProxyAndTheWebViewUsesIt() throws Exception {
		StandInServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		// Without this permission the app could not read the line number and subscriber id set
		// below.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("+86" + PHONE);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setSimOperator("46000");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// The active network is a connected LTE mobile network, the case in which the free-data
		// order is expected to run.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
						TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.findViewById(R.id.btn_try).performClick();
		activity.findViewById(R.id.btn_login).performClick();
		await(() -> screen() instanceof HomePageFragment);
		await(() -> ShadowToast.showedToast("开启成功"));
		assertEquals(PHONE, ((com.bradetra.anjia.app.LocationApplication) app).getUserRecord().getUser().getConnectphone());

		activity.findViewById(R.id.rl9).performClick();
		// The proxy properties are set asynchronously, so the wait compares the property with the
		// port FDNProxy actually bound rather than checking the fragment alone.
		await(() -> screen() instanceof FreeWebViewFragment
				&& String.valueOf(FDNProxy.getAddress().getPort()).equals(System.getProperty("http.proxyPort")));
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		WebView web = (WebView) screen().getView().findViewById(R.id.webview);
		// A positive answer must reach the WebView's geolocation callback as true.
		assertEquals(Boolean.TRUE, MainActivityTest.askLocation(web, DialogInterface.BUTTON_POSITIVE));
		screen().getView().findViewById(R.id.back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen() instanceof HomePageFragment);
		// Leaving the screen must destroy its WebView, not just detach it.
		assertTrue(shadowOf(web).wasDestroyCalled());

		// The FDN server no longer takes the token the backend issued: no second 开启成功.
		stop();
		FdnServer.issueToken(PHONE, "0123456789abcdef0123456789abcdef");
		// Cleared so that showedToast below sees only toasts from the second run.
		ShadowToast.reset();
		activity.sendBroadcast(new Intent("com.anjia.freenet"));
		await(() -> ShadowToast.showedToast("获取token成功鸟"));
		// There is no event to wait for when asserting that something never happens, so the looper
		// is drained for a fixed 2 s window instead.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShadowToast.showedToast("开启成功"));
		// A null address means the proxy is not running.
		assertNull(FDNProxy.getAddress());
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.tabs_container);
	}

	/** Waits on a condition, letting delayed messages (the 3 s retry of a pending order) run. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Each pass sleeps 50 ms and advances 500 ms of looper time, so a 3 s delayed retry fires
		// after about six passes, well inside the 15 s real-time limit.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}
}
