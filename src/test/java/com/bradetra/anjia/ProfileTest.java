/*
 * Tests the profile screen and its pickers, licence-photo recognition leading to VIN lookup, and a
 * recognition demo run in a separate JVM. Before each test a fresh number is registered and logged
 * in over HTTP through get(). The resulting UserRecord is saved and set on the application, and
 * only then is MainActivity built and switched to InformationFragment. Results are checked from
 * the server's side through UserApi.userByToken and from the saved record. Some tests log in again
 * between taps so the app's token goes stale and its re-login path runs.
 */
package com.bradetra.anjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.fragment.AreaFragment;
import com.bradetra.anjia.fragment.CarNameFragment;
import com.bradetra.anjia.fragment.CarStyleFragment;
import com.bradetra.anjia.fragment.CityFragment;
import com.bradetra.anjia.fragment.InformationFragment;
import com.bradetra.anjia.fragment.VINFragment;
import com.bradetra.anjia.model.UserModel;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.ProfileApi;
import standin.StandInServer;
import standin.UserApi;

/** The profile screen and its pickers, the licence recognition and VIN lookup, and the recognition demo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static final String API = "http://203.0.113.10/ajwebsite/index.php/api/user/";
	private static final String VIN = "LSVAB4182E2123456";
	/**
	 * A static counter, so each test in the run gets a new number: the first is "1370000" +
	 * "0001", giving 13700000001.
	 */
	private static int users;
	private MainActivity activity;
	private String mobile;

	@Before
	public void logIn() throws Exception {
		StandInServer.start(0);
		mobile = "1370000" + String.format("%04d", ++users);
		get("getCaptcha", "mobile", mobile, "action", "register");
		get("register", "mobile", mobile, "pwd", "secret1", "code", UserApi.codeSent(mobile, "register"));
		// The record is filled from the login reply, so it carries the token the server just
		// issued.
		UserRecord record = new UserRecord();
		record.setUserName(mobile);
		record.setPwd("secret1");
		record.setUser(new Gson().fromJson(get("login", "mobile", mobile, "pwd", "secret1").toString(), UserModel.class));
		// The record is saved and also set on the application before the activity is built, so
		// MainActivity starts logged in.
		record.save(RuntimeEnvironment.getApplication());
		((LocationApplication) RuntimeEnvironment.getApplication()).setUserRecord(record);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.changeFragment(new InformationFragment());
		// until also idles the looper, which commits the changeFragment transaction.
		until(() -> current() instanceof InformationFragment);
	}

	@After
	public void finishRequests() throws InterruptedException {
		MainActivityTest.settle();
	}

	private static JSONObject get(String path, String... pairs) throws Exception {
		// The pairs are read as key, value, key, value. An odd count throws
		// ArrayIndexOutOfBoundsException. Values are appended as given, and a trailing '&' is
		// left.
		StringBuilder url = new StringBuilder(API + path + "?");
		for (int i = 0; i < pairs.length; i += 2) {
			url.append(pairs[i]).append('=').append(pairs[i + 1]).append('&');
		}
		try (InputStream in = new URL(url.toString()).openStream()) {
			// Returns the reply's "result" object, or null if the reply has none.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("result");
		}
	}

	private void until(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms for up to 30 s, running only messages already due.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			// The failure message names the current fragment and the back-stack depth, to show
			// where navigation stopped.
			assertTrue("timed out on " + current() + " " + activity.getSupportFragmentManager().getBackStackEntryCount(), System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.tabs_container);
	}

	private View view(int id) {
		return current().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps the row of the current list whose name is the given text. */
	private void pick(Class<?> screen, String name) throws Exception {
		// Waits until the expected picker is shown and its list has loaded, since the rows come
		// from a request.
		until(() -> screen.isInstance(current()) && ((ListView) view(R.id.list)).getCount() > 0);
		ListView list = (ListView) view(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view, so rows off screen
			// can be matched too.
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		// Reached only when no row's name matches exactly.
		throw new AssertionError(name + " not listed");
	}

	private JSONObject serverUser() throws Exception {
		// The token is read from the saved record, so a token refreshed by a re-login is used.
		return UserApi.userByToken(UserRecord.load(activity).getUser().getToken()).fields;
	}

	@Test
	public void cityAndCarModelPickedAndProfileSaved() throws Exception {
		view(R.id.btn_ok).performClick();
		// An empty plate number is rejected before any request is sent.
		assertEquals("车牌号不能为空", ShadowToast.getTextOfLatestToast());

		view(R.id.citylayout).performClick();
		pick(AreaFragment.class, "广东");
		pick(CityFragment.class, "深圳");
		until(() -> current() instanceof InformationFragment && text(R.id.cityvalue).equals("深圳"));

		view(R.id.carstylelaytout).performClick();
		pick(CarNameFragment.class, "宝马3");
		pick(CarStyleFragment.class, "宝马X5");
		until(() -> current() instanceof InformationFragment && text(R.id.stylevalue).equals("宝马X5"));

		((EditText) view(R.id.carvalue)).setText("粤B12345");
		// After this tap the server is expected to store gender 2.
		view(R.id.sexselect).performClick();
		view(R.id.btn_ok).performClick();
		until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject user = serverUser();
		// The city id comes only from the city picked in the list; it is never typed.
		assertEquals("深圳 440300 粤B12345 宝马X5 2", user.getString("residecity") + " " + user.getString("cityid") + " "
				+ user.getString("carnum") + " " + user.getString("model") + " " + user.getString("gender"));
		assertEquals("宝马X5", UserRecord.load(activity).getUser().getModel());
	}

	@Test
	public void emptyProvinceListShowsAnEmptyPicker() throws Exception {
		ProfileApi.noProvinces = true;
		// The flag is static and shared, so finally resets it for the other tests.
		try {
			view(R.id.citylayout).performClick();
			until(() -> current() instanceof AreaFragment);
			// Waits for the province request to finish, so an empty list means an empty reply
			// rather than one not yet loaded.
			MainActivityTest.settle();
			assertEquals(0, ((ListView) view(R.id.list)).getCount());
		} finally {
			ProfileApi.noProvinces = false;
		}
	}

	@Test
	public void saveAfterANetworkFailureOrAStaleTokenSavesTheSameProfile() throws Exception {
		view(R.id.citylayout).performClick();
		pick(AreaFragment.class, "四川");
		pick(CityFragment.class, "成都");
		until(() -> current() instanceof InformationFragment && text(R.id.cityvalue).equals("成都"));
		((EditText) view(R.id.carvalue)).setText("川A54321");
		((EditText) view(R.id.stylevalue)).setText("福克斯");
		// The current port is kept so it can be restored once the failure has been seen.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // the network is down, and the user taps save again
		view(R.id.btn_ok).performClick();
		until(() -> activity.getString(R.string.connect_server_error).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("http.proxyPort", port);
		get("login", "mobile", mobile, "pwd", "secret1"); // a login elsewhere makes the app's token stale

		// The retry must save the values entered before the failure.
		view(R.id.btn_ok).performClick();
		until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject user = serverUser();
		assertEquals("成都 川A54321 福克斯", user.getString("residecity") + " " + user.getString("carnum") + " " + user.getString("model"));
	}

	private static void drawText(File file, String format, String... lines) throws Exception {
		// The height grows 50 px per line: 4 lines give 60 + 200 = 260 px. Line i's baseline is at
		// y = 60 + 50·i.
		BufferedImage img = new BufferedImage(900, 60 + 50 * lines.length, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 32));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 30, 60 + 50 * i);
		}
		// Creates any missing folders before ImageIO writes the file; the format string picks the
		// writer.
		file.getParentFile().mkdirs();
		ImageIO.write(img, format, file);
	}

	/** Takes a "photo" through the upload popup: the camera's result is the image with these lines. */
	private void uploadLicence(String... lines) throws Exception {
		view(R.id.uploadimg).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_take_photo).performClick();
		// The app must have asked for a camera activity for a result; its intent gives the file
		// the photo is expected in.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		drawText(new File(output.getPath()), "png", lines);
		// The result carries no data, so the app has to read the image from the output file.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void licencePhotoGivesTheVinAndTheChosenStyleIsCommitted() throws Exception {
		uploadLicence("Vehicle License");
		// A heading with no readable fields gives the no-result toast and stays on the profile
		// screen.
		until(() -> "暂未识别出结果 请重新上传照片识别".equals(ShadowToast.getTextOfLatestToast()));

		uploadLicence("Plate No: AB12345", "VIN: " + VIN, "Engine No: 4G18K0123", "Model: Passat");
		// A readable licence is expected to open the VIN screen with two candidate styles.
		until(() -> current() instanceof VINFragment && ((ListView) view(R.id.list)).getCount() == 2);
		assertEquals(VIN, text(R.id.vinvalue));
		assertTrue(text(R.id.stylevalue), text(R.id.stylevalue).endsWith("大众 - 帕萨特"));

		String typed = "LVSHF4182F2654321";
		((EditText) view(R.id.vinvalue)).setText(typed);
		get("login", "mobile", mobile, "pwd", "secret1"); // the lookup meets a stale token, logs in again and retries the typed VIN
		// Refresh looks up the typed VIN, not the recognised one.
		view(R.id.refresh).performClick();
		until(() -> ((ListView) view(R.id.list)).getCount() == 1);

		get("login", "mobile", mobile, "pwd", "secret1"); // so does the commit
		ListView list = (ListView) view(R.id.list);
		// Clicks the first row's own view rather than calling performItemClick on the list.
		list.getAdapter().getView(0, null, list).performClick();
		until(() -> current() instanceof InformationFragment && text(R.id.stylevalue).equals("福特 - 福克斯"));
		// The plate number recognised from the photo is written back to the profile.
		assertEquals("AB12345", text(R.id.carvalue));
		JSONObject car = serverUser().getJSONObject("carinfo");
		// The committed VIN is the typed one, while the engine number still comes from the photo.
		assertEquals(typed + " 4G18K0123 1.6L 自动舒适型 2015", car.getString("vinNum") + " " + car.getString("engineNum")
				+ " " + car.getString("CX") + " " + car.getString("NK"));
	}

	@Test
	public void recognitionDemoWritesAResultPerImage() throws Exception {
		File work = new File("target/demo").getAbsoluteFile();
		// The folder path is resolved relative to work, the directory the demo process runs in.
		File images = new File(work, "D://E_Disk/test/身份证/2015_03");
		drawText(new File(images, "a.jpg"), "jpg", "Name: ZHANG SAN", "ID No: 110101199003071234");
		drawText(new File(images, "b.jpg"), "jpg", "Name: LI SI", "ID No: 310101198501021235");
		// Old results are deleted first, so files from an earlier run cannot pass the checks.
		new File(images, "results/a.txt").delete();
		new File(images, "results/b.txt").delete();
		// Starts a new JVM on this test's classpath with standin.HttpsTunnel as its main class and
		// the demo class name as its argument. inheritIO sends the demo's output to the test log.
		Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "standin.HttpsTunnel", "com.bradetra.anjia.fragment.VehicleRecognizeRestApiDemo")
				.directory(work).inheritIO().start();
		// waitFor returns false if the process is still running after 60 s.
		assertTrue(demo.waitFor(60, TimeUnit.SECONDS));
		// Each pair holds an image's file stem and the ID number drawn on that image.
		for (String[] result : new String[][] {{"a", "110101199003071234"}, {"b", "310101198501021235"}}) {
			JSONObject reply = new JSONObject(new String(Files.readAllBytes(
					new File(images, "results/" + result[0] + ".txt").toPath()), StandardCharsets.UTF_8));
			assertEquals("id_card " + result[1], reply.getString("type") + " " + reply.getString("id_card_main_id_number"));
		}
	}
}
