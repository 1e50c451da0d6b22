/*
 * Exercises MainActivity's login, registration, password retrieval, home tiles, logout, session
 * expiry and verification-code countdowns against StandInServer. start() boots the server and a
 * fresh activity for each test. The helpers then work on the fragment currently in tabs_container.
 * Replies arrive on other threads, so await polls a condition while idling the main looper. Timers
 * such as the splash and the countdowns are instead advanced with idleFor. settle runs after each
 * test and waits until HttpUtils is idle, so no callback lands in the next test. askLocation,
 * settle, idle and await are static so the other test classes reuse them.
 */
package com.bradetra.anjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.fragment.HomePageFragment;
import com.bradetra.anjia.fragment.KabaoFragment;
import com.bradetra.anjia.fragment.LoginFragment;
import com.bradetra.anjia.fragment.MyWebViewFragment;
import com.bradetra.anjia.fragment.RegisterFragment;
import com.bradetra.anjia.fragment.RetrievePwdFragment;
import com.bradetra.anjia.fragment.centerFragment;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.lidroid.xutils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.UserApi;

/** The app's jobs from MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so that lifecycle tests can pause, stop, restart and resume the same activity.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start() throws Exception {
		StandInServer.start(0);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs the work posted during setup so the first fragment is attached before any lookup.
		idle();
	}

	/** The start command of the README: MainActivity shows its first screen. */
	@Test
	public void startsOnLogin() {
		assertTrue(screen() instanceof LoginFragment);
		View splash = activity.findViewById(R.id.first);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// The splash hides only after 3 s of looper time; plain idle() would not move the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void registerThenLoginReachesHome() throws Exception {
		register("13611110001", "abc123");
		login("13611110001", "abc123");
		await(() -> screen() instanceof HomePageFragment);
		assertEquals("13611110001", app().getUserRecord().getUserName());
		// An empty back stack shows that home replaces login rather than being stacked over it.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void wrongPasswordAndEmptyFieldShowTheirMessage() throws Exception {
		login("13900000000", "wrong1");
		await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// An empty password is rejected locally before any request, so the toast is checked at
		// once without await.
		login("13900000000", "");
		assertEquals(activity.getString(R.string.input_pwd_error), ShadowToast.getTextOfLatestToast());
		assertTrue(screen() instanceof LoginFragment);
	}

	@Test
	public void retrievedPasswordLogsIn() throws Exception {
		register("13611110002", "old123");
		// The name typed on login is expected to carry over into the retrieval screen's phone
		// field.
		type(R.id.et_name, "13611110002");
		click(R.id.tv_forget_pwd);
		assertTrue(screen() instanceof RetrievePwdFragment);
		assertEquals("13611110002", text(R.id.et_phone));
		// "updatepwd" is the action under which the server records the code, and submitWithCode
		// reads it back with the same action.
		submitWithCode("13611110002", "updatepwd", "new456");
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		login("13611110002", "new456");
		await(() -> screen() instanceof HomePageFragment);
	}

	@Test
	public void webTileOpensAndBackReturnsHome() throws Exception {
		loginTrial();
		click(R.id.rl3);
		assertTrue(screen() instanceof MyWebViewFragment);
		assertEquals("乐车邦", text(R.id.title));
		WebView web = (WebView) screen().getView().findViewById(R.id.webview);
		assertEquals("http://m.lechebang.com/webapp/?alliance_id=29&site_id=30&act_id=25", shadowOf(web).getLastLoadedUrl());
		// A negative answer must reach the callback as false, not leave it unset.
		assertEquals(Boolean.FALSE, askLocation(web, DialogInterface.BUTTON_NEGATIVE));
		click(R.id.back);
		assertTrue(screen() instanceof HomePageFragment);
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	/** The page asks for the location: nothing is granted until the user taps the dialog's button. */
	static Boolean askLocation(WebView web, int button) {
		// A one-element array lets the lambda record the answer.
		Boolean[] granted = new Boolean[1];
		// The chrome client's prompt is called directly, and the callback only records the allow
		// flag.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
				(origin, allow, retain) -> granted[0] = allow);
		// Null here proves the app defers the decision to the dialog.
		assertNull(granted[0]);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
		// This stays null if tapping the button never invoked the callback.
		return granted[0];
	}

	@Test
	public void bannerOpensCardWallet() throws Exception {
		loginTrial();
		ViewPager banner = (ViewPager) view(R.id.detialimg);
		// The banner pager and its row of dot indicators must both hold five entries.
		assertEquals(5, banner.getAdapter().getCount());
		assertEquals(5, ((ViewGroup) view(R.id.pointlayout)).getChildCount());
		// findViewById on the pager returns the first attached page's photo view.
		banner.findViewById(R.id.photo).performClick();
		idle();
		assertTrue(screen() instanceof KabaoFragment);
		click(R.id.back);
		assertTrue(screen() instanceof HomePageFragment);
	}

	@Test
	public void logoutLandsOnLoginAndBackStaysThere() throws Exception {
		loginTrial();
		click(R.id.rl8);
		assertTrue(screen() instanceof centerFragment);
		assertEquals("欢迎 , 13900000000", text(R.id.username));
		click(R.id.logoutlayout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The button that confirms logout is the one with id customdialog_cancel, as its "确认" text
		// shows.
		TextView yes = (TextView) dialog.findViewById(R.id.customdialog_cancel);
		assertEquals("确认", yes.getText().toString());
		yes.performClick();
		idle();
		assertTrue(screen() instanceof LoginFragment);
		// Logout must clear the stored user name to empty.
		assertEquals("", app().getUserRecord().getUserName());
		// The first back press on login only shows the exit toast; the second must finish the
		// activity.
		activity.onBackPressed();
		idle();
		assertTrue(screen() instanceof LoginFragment);
		assertEquals(activity.getString(R.string.string_exit), ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedUserStartsOnHomeAndExpiredLoginReturnsToLogin() throws Exception {
		// A user name saved before the activity is built makes it start on home.
		app().getUserRecord().setUserName("13900000000");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(screen() instanceof HomePageFragment);
		// The no_login broadcast must send the app back to login with the expiry toast.
		activity.sendBroadcast(new Intent("no_login"));
		idle();
		assertTrue(screen() instanceof LoginFragment);
		assertEquals("登录过期，请重新登录!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginToMainShowsHome() {
		activity.LoginToMain();
		idle();
		assertTrue(screen() instanceof HomePageFragment);
	}

	@Test
	public void registeredPhoneGetsNoCode() throws Exception {
		click(R.id.tv_apply_for);
		type(R.id.et_phone, "13900000000");
		// The server rejects a code request for a phone that is already registered.
		click(R.id.btn_get_code);
		await(() -> "当前账号已注册!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void codeCountdownGoesOnAcrossStopAndStart() throws Exception {
		runCodeCountdown(R.id.tv_apply_for, "13611110003");
		assertTrue(text(R.id.btn_get_code).endsWith("秒后重新获取"));
		controller.pause().stop().start().resume();
		// The 10 s already run plus 51 s covers the whole countdown, so the button must show its
		// original label and be enabled even though the screen was stopped and restarted in
		// between.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
		assertEquals(activity.getString(R.string.register_get_code), text(R.id.btn_get_code));
		assertTrue(view(R.id.btn_get_code).isEnabled());
	}

	@Test
	public void retrieveCodeCountdownThatRanOutWhileAwayStaysOff() throws Exception {
		runCodeCountdown(R.id.tv_forget_pwd, "13900000000");
		controller.pause().stop();
		// Away for a minute: the screen was left that long ago.
		new SharePreferenceUtil(activity).setForgetPswTime(System.currentTimeMillis() - 60000);
		controller.restart().resume();
		assertEquals(activity.getString(R.string.register_get_code), text(R.id.btn_get_code));
		// A second restart checks that the label stays reset instead of the countdown starting
		// again.
		controller.pause().stop().restart().resume();
		idle();
		assertEquals(activity.getString(R.string.register_get_code), text(R.id.btn_get_code));
		assertTrue(view(R.id.btn_get_code).isEnabled());
	}

	@Test
	public void codeReplyAfterLeavingRetrievePwdDoesNotCrash() throws Exception {
		click(R.id.tv_forget_pwd);
		type(R.id.et_phone, "13900000000");
		// This click does not idle, so the code request is still in flight when the screen is
		// left.
		view(R.id.btn_get_code).performClick();
		activity.onBackPressed();
		// settle lets the late reply arrive after the fragment is gone.
		settle();
		assertTrue(screen() instanceof LoginFragment);
	}

	@Test
	public void leavingInTheCountdownsLastSecondsDoesNotCrash() throws Exception {
		runCodeCountdown(R.id.tv_forget_pwd, "13900000000");
		// Together with the 10 s from runCodeCountdown, 58 s have passed. The last 3 s then run
		// out after the screen has been left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(48));
		click(R.id.back);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(screen() instanceof LoginFragment);
	}

	/** From Login, opens the screen behind link, gets a code for phone and lets its countdown run 10 s. */
	void runCodeCountdown(int link, String phone) throws Exception {
		click(link);
		type(R.id.et_phone, phone);
		click(R.id.btn_get_code);
		// The success toast shows that the request returned and the countdown has started.
		await(() -> activity.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/**
	 * Starts from login. submitWithCode returns only once the app is back on login.
	 */
	void register(String phone, String pwd) throws Exception {
		click(R.id.tv_apply_for);
		assertTrue(screen() instanceof RegisterFragment);
		type(R.id.et_phone, phone);
		submitWithCode(phone, "register", pwd);
		assertEquals("注册成功,请登录！", ShadowToast.getTextOfLatestToast());
	}

	/** Gets the code the stand-in sent, fills it with the password twice and submits. */
	void submitWithCode(String phone, String action, String pwd) throws Exception {
		click(R.id.btn_get_code);
		await(() -> activity.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
		// UserApi.codeSent reads the code the server recorded for this phone and action.
		type(R.id.et_verification_code, UserApi.codeSent(phone, action));
		type(R.id.et_pwd, pwd);
		type(R.id.et_confirm, pwd);
		click(R.id.btn_ok);
		await(() -> screen() instanceof LoginFragment);
	}

	/**
	 * This does not wait; callers await the outcome they expect.
	 */
	void login(String phone, String pwd) {
		type(R.id.et_name, phone);
		type(R.id.et_pwd, pwd);
		click(R.id.btn_login);
	}

	/**
	 * Presses try before login, and returns once home is shown.
	 */
	void loginTrial() throws Exception {
		click(R.id.btn_try);
		click(R.id.btn_login);
		await(() -> screen() instanceof HomePageFragment);
	}

	LocationApplication app() {
		return (LocationApplication) activity.getApplication();
	}

	View view(int id) {
		// Ids are looked up in the current fragment's view only, so they must belong to the screen
		// on show.
		return screen().getView().findViewById(id);
	}

	void click(int id) {
		// Idling after the click commits any fragment transaction before the next lookup.
		view(id).performClick();
		idle();
	}

	/**
	 * Only sets the text and never idles, so nothing runs until the next click.
	 */
	void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.tabs_container);
	}

	@After
	public void finishRequests() throws InterruptedException {
		settle();
	}

	/** Lets the requests that the test started call back, so that none reaches the next test. */
	static void settle() throws InterruptedException {
		// Polls HttpUtils.busy() until no request is in flight, then drains the callbacks it
		// posted.
		await(() -> !HttpUtils.busy());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s. idle() runs only messages already due and never
		// advances looper time, so delayed messages do not fire here.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}
}
