/*
 * Tests voice dialling on TTSRecorderFragment and TTSRecorderActivity. ASRRecorder.say feeds
 * recognised words in place of the microphone, and the test reads the screen's dialog list and the
 * intents started. PhoneApp registers the Contacts provider under the contacts authority and "icc"
 * before LocationApplication.onCreate, so the app sees one phone contact and one SIM contact. The
 * "yuyin" extra opens the voice screen directly. waitFor idles the main looper in 5 ms steps for
 * up to 5 s. The headset path is also covered, from the boot broadcast through
 * BlueToothEventService.
 */
package com.bradetra.anjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.fragment.TTSRecorderFragment;
import com.sinovoice.hcicloudsdk.android.asr.recorder.ASRRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Voice dialling on MainActivity's voice screen, with the speech-engine stand-in as microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VoiceDialTest.PhoneApp.class)
public class VoiceDialTest {
	/**
	 * The question the dialog list shows each time the screen starts asking for a name.
	 */
	static final String QUESTION = "给谁打电话？";

	/** The phone's contacts are in place before the application reads them. */
	public static class PhoneApp extends LocationApplication {
		@Override
		public void onCreate() {
			Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
			// The "icc" authority is registered separately; query answers it with the SIM contact.
			Robolectric.buildContentProvider(Contacts.class).create("icc");
			super.onCreate();
		}
	}

	/** 张三 in the phone's contacts, 李四 on the SIM card. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries for the "icc" authority get the fixed name/number columns, whatever
			// projection is asked for.
			if (uri.getAuthority().equals("icc")) {
				MatrixCursor sim = new MatrixCursor(new String[] { "name", "number" });
				sim.addRow(new Object[] { "李四", "13900000002" });
				return sim;
			}
			// The phone row fills the caller's projection in order. A projection without exactly
			// four columns makes addRow throw IllegalArgumentException.
			MatrixCursor phone = new MatrixCursor(projection);
			phone.addRow(new Object[] { 1, "张三", "13800000001", 0 });
			return phone;
		}

		/**
		 * Returning true marks the provider as loaded; the write methods do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private LocationApplication app;

	@Before
	public void savedUser() {
		app = (LocationApplication) RuntimeEnvironment.getApplication();
		app.getUserRecord().setUserName("13800000000");
		// Saved to storage as well, so activities built later find a saved user.
		app.getUserRecord().save(app);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Turned into an AssertionError because BooleanSupplier callers here cannot throw
				// checked exceptions.
				throw new AssertionError(e);
			}
		}
	}

	private static TTSRecorderFragment screenOf(MainActivity activity) {
		// The cast fails with ClassCastException if any other fragment is showing.
		return (TTSRecorderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tabs_container);
	}

	private TTSRecorderFragment voiceScreen(Intent intent) {
		// Builds a new activity each call, so every test starts its own dialog.
		return screenOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
	}

	private Intent yuyin() {
		return new Intent(app, MainActivity.class).putExtra("value", "yuyin");
	}

	private TTSRecorderFragment voiceScreen() {
		return voiceScreen(yuyin());
	}

	/** Waits for the screen to listen after its prompt, then says the words. */
	private static void say(TTSRecorderFragment screen, String words) {
		waitFor(() -> screen.getAsrRecorderState() == 2);
		// say returns false when nothing is listening, which is why its result is asserted.
		assertTrue(ASRRecorder.say(words));
	}

	/** Waits for the dialog list to hold as many lines as expected, then compares. */
	private static void assertDialog(TTSRecorderFragment screen, String... expected) {
		ListView list = screen.getView().findViewById(R.id.grammar_list);
		// Waits for at least the expected count, then compares exactly, so extra lines still fail.
		waitFor(() -> lines(list).size() >= expected.length);
		assertEquals(List.of(expected), lines(list));
	}

	private static List<String> lines(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Dialog items are plain Strings.
			lines.add((String) adapter.getItem(i));
		}
		return lines;
	}

	static Intent nextStartedActivity() {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started activity.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void confirmedNameIsCalled() {
		TTSRecorderFragment screen = voiceScreen();
		say(screen, "李四");
		say(screen, "确定");
		Intent call = nextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// 李四 is called on the number from the SIM cursor.
		assertEquals("tel:13900000002", call.getDataString());
		assertDialog(screen, QUESTION, "确定给李四打电话吗", "确定");
	}

	@Test
	public void screenListensAgainWhenTheUserComesBack() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, yuyin()).setup();
		TTSRecorderFragment screen = screenOf(controller.get());
		waitFor(() -> screen.getAsrRecorderState() == 2);
		controller.pause().stop();
		// While stopped, the screen must not take words.
		assertFalse("the stopped screen still listens", ASRRecorder.say("李四"));
		controller.restart().start().resume();
		say(screen, "李四");
		say(screen, "确定");
		assertEquals("tel:13900000002", nextStartedActivity().getDataString());
		// back from the call
		controller.pause().stop().restart().start().resume();
		say(screen, "张三");
		assertDialog(screen, QUESTION, "确定给张三打电话吗");
	}

	@Test
	public void cancelAsksAgain() {
		TTSRecorderFragment screen = voiceScreen();
		say(screen, "张三");
		say(screen, "取消");
		say(screen, "张三");
		// Cancel brings back the question, and the same name is asked about again.
		assertDialog(screen, QUESTION, "确定给张三打电话吗", "取消", QUESTION, "确定给张三打电话吗");
		// No call was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void nameNotInContactsIsNotRecognised() {
		TTSRecorderFragment screen = voiceScreen();
		say(screen, "王五");
		say(screen, "确定");
		// An unknown name gives the error line; the confirmation that follows starts nothing, and
		// the question is asked again.
		assertDialog(screen, QUESTION, "未能正确识别,请重新输入", "确定", QUESTION);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void headsetKeyOpensVoiceScreen() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot broadcast must start BlueToothEventService.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BlueToothEventService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so the service is created here by hand.
		Robolectric.buildService(BlueToothEventService.class, service).create();
		// A running MainActivity is built before the headset event so it can receive
		// com.anjia.tts.
		MainActivity running = Robolectric.buildActivity(MainActivity.class).setup().get();

		// another app without the Bluetooth permission sends the same event
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		headsetEvent(app.createPackageContext(other.packageName, 0), new Integer[] { 1, 9, 1 });
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		// This argument list differs only in its last value and must not open anything either.
		headsetEvent(app, new Integer[] { 1, 9, 0 });
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		headsetEvent(app, new Integer[] { 1, 9, 1 });
		Intent open = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("yuyin", open.getStringExtra("value"));
		// The activity started from the event's intent shows the question.
		assertDialog(voiceScreen(open), QUESTION);
		// the running MainActivity hears com.anjia.tts and opens the voice screen too
		assertDialog(screenOf(running), QUESTION);
	}

	private static void headsetEvent(Context sender, Integer[] args) {
		// The extra keys share this prefix. The sender's context sets the package the broadcast
		// comes from.
		String extra = "android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_";
		sender.sendBroadcast(new Intent("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")
				.addCategory("android.bluetooth.headset.intent.category.companyid.85")
				.putExtra(extra + "CMD", "+XEVENT")
				.putExtra(extra + "ARGS", args)
				.putExtra(extra + "CMD_TYPE", 2));
	}

	@Test
	public void activityRunsTheSameDialog() {
		ActivityController<TTSRecorderActivity> controller = Robolectric.buildActivity(TTSRecorderActivity.class).setup();
		// the user leaves the screen briefly and comes back
		controller.pause().stop().restart().start().resume();
		TTSRecorderActivity activity = controller.get();
		// Listening starts with the beginrecog button.
		activity.findViewById(R.id.beginrecog).performClick();
		assertTrue(ASRRecorder.say("张三"));
		// Later words are retried in waitFor, because say fails until listening has started again.
		waitFor(() -> ASRRecorder.say("确定"));
		Intent call = nextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// 张三 is called on the number from the phone-contacts row.
		assertEquals("tel:13800000001", call.getDataString());
		// a later name is not called before it is confirmed
		waitFor(() -> ASRRecorder.say("李四"));
		TextView result = activity.findViewById(R.id.resultview);
		// The recognised name shows in the result view, yet no call starts until it is confirmed.
		waitFor(() -> result.getText().toString().equals("李四"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
