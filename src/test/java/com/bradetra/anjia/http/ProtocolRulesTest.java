/*
 * Runs the HTTP protocol classes end to end under Robolectric and checks which callback each reply
 * leads to. Each test builds query parameters and runs a protocol's getData. The request goes
 * either to the API address or to the /test/body route, whose reply is whatever text the test puts
 * in "reply". The call helper holds the test thread until a result or error arrives. Meanwhile it
 * idles the main looper, so that callbacks posted there can run. One server, started once for the
 * class, serves every test.
 */
package com.bradetra.anjia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.engypt.Descoder;
import com.bradetra.anjia.model.DataSourceModel;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.model.ProvinceModel;
import com.bradetra.anjia.model.UserModel;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;
import standin.UserApi;

/** BaseProtocol's reply rules, through the protocols, the xUtils stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
	private static final String API = "http://203.0.113.10/website/index.php/api/user/";
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
		// Sends back status 200 with the "reply" parameter as the body, so each test sets the
		// exact text that the protocol parses.
		server.route("/test/body", ex -> {
			java.util.Map<String, String> p = StandInServer.params(ex);
			StandInServer.send(ex, 200, p.get("reply"));
		});
	}

	/**
	 * Records whichever callback fired. Both value and error stay null until a callback runs, and
	 * call waits only on those two fields, so onStart alone does not end the wait.
	 */
	static class Result<T> extends IResponseCallback<T> {
		T value;
		ErrorModel error;
		boolean started;

		@Override public void onStart() { started = true; }
		@Override public void onFailure(ErrorModel model) { error = model; }
		@Override public void onSuccess(T t) { value = t; }
	}

	/**
	 * The pairs alternate name and value; an odd count throws at pairs[i + 1].
	 */
	static <T> Result<T> call(BaseProtocol<T> protocol, String url, String... pairs) throws InterruptedException {
		RequestParams params = new RequestParams();
		for (int i = 0; i < pairs.length; i += 2) {
			params.addQueryStringParameter(pairs[i], pairs[i + 1]);
		}
		Result<T> result = new Result<T>();
		protocol.getData(HttpMethod.GET, url, params, result);
		// The wait is capped at 10 seconds. On timeout, both fields come back null, and the test's
		// next dereference of value or error then throws.
		long end = System.currentTimeMillis() + 10000;
		while (result.value == null && result.error == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// The test runs on the main thread, so any callback posted to the main looper runs
			// only when this idle drains the queue.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void registeredUserLogsInWithTheResultUser() throws Exception {
		// The steps run in order: captcha, then register with the code that UserApi recorded as
		// sent for that mobile and action, then a login with the right password and one with a
		// wrong password.
		Result<DataSourceModel<String>> code = call(new GetCodeProtocol(app()), API + "getCaptcha",
				"mobile", "13811110001", "action", "register");
		assertTrue(code.started);
		assertEquals("验证码已发送", code.value.info);
		assertNotNull(call(new RegisterProtocol(app()), API + "register", "mobile", "13811110001", "pwd", "secret1",
				"code", UserApi.codeSent("13811110001", "register")).value);

		Result<UserModel> login = call(new LoginProtocol(app()), API + "login", "mobile", "13811110001", "pwd", "secret1");
		assertEquals("13811110001", login.value.getMobile());
		assertEquals(32, login.value.getToken().length());

		Result<UserModel> wrong = call(new LoginProtocol(app()), API + "login", "mobile", "13811110001", "pwd", "nope");
		assertNull(wrong.value);
		// The wrong password leaves value null, so only onFailure ran, and it carried the server's
		// code 101 and its message.
		assertEquals(101, wrong.error.getCode());
		assertEquals("用户名或密码错误", wrong.error.getMsg());
	}

	@Test
	public void aLoginResultThatIsNoUserFails() throws Exception {
		// The statusCode is 1, but result is a string rather than a user object, so building a
		// UserModel fails and is reported with the JSONException code.
		Result<UserModel> r = call(new LoginProtocol(app()), "http://203.0.113.10/test/body", "reply",
				"{\"statusCode\":1,\"result\":\"ok\"}");
		assertNull(r.value);
		assertEquals(ErrorConstants.JSONException, r.error.getCode());
	}

	@Test
	public void desWithAShortKeyOrBrokenTextGivesNull() {
		// A key shorter than DES's 8 bytes, and cipher text that will not decrypt, both yield null
		// without throwing.
		assertNull(Descoder.encode("short", "text"));
		assertNull(Descoder.decode("12345678", "AAAA"));
	}

	@Test
	public void code100SendsNoLoginBeforeTheFailure() throws Exception {
		Result<String> r = call(new SimpleProtocol(app()), "http://203.0.113.10/test/body",
				"reply", "{\"statusCode\":0,\"error\":{\"code\":100,\"msg\":\"未登录\"}}");
		assertEquals(100, r.error.getCode());
		// Only the last broadcast is checked: the no_login intent must have been sent by the time
		// onFailure delivered code 100.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals("no_login", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void typeBodiesAreParsedWholeAndBlankTypeFails() throws Exception {
		// The body has a "type" and no statusCode, and it reaches onSuccess as the whole text, so
		// the vin is still in it.
		String body = "{\"type\":\"vehicle_license\",\"vin\":\"LSVAA4182E2123456\"}";
		Result<String> typed = call(new SimpleProtocol(app()), "http://203.0.113.10/test/body", "reply", body);
		assertTrue(typed.value.contains("LSVAA4182E2123456"));

		Result<String> blank = call(new SimpleProtocol(app()), "http://203.0.113.10/test/body", "reply", "{\"type\":\" \"}");
		assertEquals(ErrorConstants.JSONException, blank.error.getCode());
		assertEquals("识别失败", blank.error.getMsg());
	}

	@Test
	public void unparsableRepliesAndNetworkFailuresBecomeErrors() throws Exception {
		Result<String> junk = call(new SimpleProtocol(app()), "http://203.0.113.10/test/body", "reply", "<html>");
		assertEquals(ErrorConstants.JSONException_MSG, junk.error.getMsg());

		// Nothing listens on port 1 of the loopback address, so the connection fails and the error
		// carries the connect_server_error string.
		Result<String> down = call(new SimpleProtocol(app()), "http://127.0.0.1:1/none");
		assertEquals(app().getString(com.bradetra.anjia.R.string.connect_server_error), down.error.getMsg());
	}

	@Test
	public void provincesParseWithTheirCitiesAndABrokenBatchKeepsTheLastList() throws Exception {
		// The same instance serves both calls, because the second check depends on the list this
		// instance kept from the first call.
		ProvinceProtocol protocol = new ProvinceProtocol(app());
		Result<DataSourceModel<ProvinceModel>> ok = call(protocol, "http://203.0.113.10/test/body", "reply",
				"{\"statusCode\":1,\"result\":{\"allprovinces\":[{\"id\":\"1\",\"name\":\"北京\"}],"
						+ "\"allcitys\":{\"1\":[{\"id\":\"11\",\"name\":\"北京\"}]}}}");
		assertEquals("北京", ok.value.list.get(0).getName());
		// The cityjson holds the allcitys entry keyed by the province id "1", so it contains the
		// city id "11".
		assertTrue(ok.value.list.get(0).getCityjson().contains("11"));

		// The allcitys object is empty, so the new province has no cities. The protocol then gives
		// back the list from the earlier call, and the test sees 北京 rather than 上海.
		Result<DataSourceModel<ProvinceModel>> broken = call(protocol, "http://203.0.113.10/test/body", "reply",
				"{\"statusCode\":1,\"result\":{\"allprovinces\":[{\"id\":\"2\",\"name\":\"上海\"}],\"allcitys\":{}}}");
		assertEquals("北京", broken.value.list.get(0).getName());
	}
}
