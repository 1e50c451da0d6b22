/*
 * Hosts every screen as a fragment swapped into one container and runs a two-step network order
 * flow. On creation it starts the Bluetooth event service, records the display size, reads device
 * identifiers and the phone number, registers two receivers, and picks the first fragment from
 * whether a user name is saved. A freenet broadcast posts an order request; the order callback
 * then requests a token, and the token callback stores it and starts the FDN proxy service.
 * MyHandler shares state with both callbacks: it hides the splash image, retries token requests
 * and cancels pending retries.
 */
package com.bradetra.anjia;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.albetor.sdk.auxiliary.fdn.FDNServiceStartState;
import com.albetor.sdk.proxy.FDNProxy;
import com.albetor.sdk.proxy.agent.IFDNServiceCallback;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.fragment.BaseFragment;
import com.bradetra.anjia.fragment.HomePageFragment;
import com.bradetra.anjia.fragment.LoginFragment;
import com.bradetra.anjia.fragment.TTSRecorderFragment;
import com.bradetra.anjia.http.LoginProtocol;
import com.bradetra.anjia.http.SimpleProtocol;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.model.UserModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.CheckLogin;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.bradetra.anjia.util.Utils;
import com.bradetra.anjia.util.UtilsLog;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements AliTailorClientConstants {
	public enum TBStyle {
		/**
		 * 没有返回键
		 */
		NOBACK_FRAGMENT,
		/**
		 * 有backbutton
		 */
		BACK_FRAGMENT,
		/**
		 * 自己定义
		 */
		DIY,
		/**
		 * webfragment
		 */
		WEB_FRAGMENT,
		/**
		 * Home页面的web页 webfragment
		 */
		WEB_HOME_FRAGMENT,
		/**
		 * 普通WEB webfragment
		 */
		USER_FRAG,
		/**
		 * 普通带返回键 webfragment
		 */
		USER_FRAG_BACK,
		/**
		 * 普通带返回键 左边放其他 webfragment
		 */
		USER_PWD_BACK,
		/**
		 * Home页面
		 */
		HOME_FRAGMENT,
		/**
		 * 没有底部导航条 BaseFragment
		 */
		NO_BOTTOM;
	}


	private ImageView first;
	private FrameLayout tabs_container;
	private UserRecord userRecord;
	private IResponseCallback<UserModel> cb;
	private LoginProtocol loginProtocol;
	private LocationApplication app;
	private BitmapUtils bitmapU;
	private CheckLogin loginChecker;
	private SharePreferenceUtil preferenceUtil;
	private FragmentManager manager;
	private BaseFragment currentFragment;
	private HomePageFragment homeFragment;
	public View vFilter;
	/**
	 * Time of the last back press that showed the exit toast; onBackPressed compares the current
	 * time against it with a 2500 ms window.
	 */
	private long time;
	private int screenWidth = 0;
	private IntentFilter inf;
	private FrameLayout fl_splash;
	private Animation animation_splash;

	public boolean ishowDialog = true;
	private String fragmentName = "";
	/**
	 * Read by getNetWorkStatus; while true, only an active Wi-Fi connection counts as available.
	 */
	private boolean isonlyWIFI = true;
	private int style = 1;
	private SimpleProtocol updateProtocol;
	private SimpleProtocol orderProtocol;
	private IResponseCallback<String> orderCallback;
	private IResponseCallback<String> tokenCallback;
	private SimpleProtocol tokenProtocol;
	private IResponseCallback<String> updatecallback;
	private LoginFragment login;
	private LinearLayout Group;
	public TextView rbtn1;
	public TextView rbtn2;
	public TextView rbtn3;
	public TextView rbtn4;
	public TextView rbtn5;
	/**
	 * Assigned in onCreate only inside the not-yet-splashed branch; it carries messages 1, 2 and 3
	 * handled by MyHandler.
	 */
	private MyHandler handler;
	private final String FREETOKEN = "freetoken";
	private FrameLayout mGroup;
	private long id = 0;
	private String tagname = "";
	private FDNProxy myfdn;
	/**
	 * Replaced in onCreate by the normalised line number, and by the user name when that result is
	 * blank for a logged-in user.
	 */
	private String phonenumber = "0";
	private String imei = "";
	private String imsi = "";
	private BroadcastReceiver ttsbr;
	public TextView selectall;
	public TextView selectcancel;
	public TextView pattern_type;
	public View rl_filter;
	public View patterntype;

	public TextView tv_title;
	public TextView tv_order_type;
	private View order_title_img;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginChecker = new CheckLogin(MainActivity.this);
		UtilsLog.i("debuglog", "======================== oncreate");
		// Started on every activity creation; PowerOnReceiver starts the same service.
		Intent it = new Intent(MainActivity.this, BlueToothEventService.class);

		startService(it);

		setContentView(R.layout.maintabs_activity);
		// Registers mBroadcastReceiver for "no_login"; onDestroy unregisters it.
		registerBoradcastReceiver();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Publishes the display size through static fields on Utils as well as keeping the width
		// locally.
		Utils.deviceWidth = dm.widthPixels;
		Utils.deviceHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		myfdn = new FDNProxy();
		first = (ImageView) findViewById(R.id.first);
		tabs_container = (FrameLayout) findViewById(R.id.tabs_container);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		app = (LocationApplication) getApplication();
		manager = getSupportFragmentManager();
		preferenceUtil = new SharePreferenceUtil(this);
		userRecord = app.getUserRecord();
		boolean isSplashed = preferenceUtil.getBooleanData("isSplashed");
		if (!isSplashed) {
			first.setVisibility(View.VISIBLE);
			// 3秒后隐藏启动图
			handler = new MyHandler();
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessageDelayed(msg, 3000);
		}
		// Setting any listener makes the image clickable, so while visible it consumes taps
		// instead of letting them reach the fragment container beneath.
		first.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 拦截启动图上的点击
			}
		});

		// The "value" extra is read once here from the creating intent; "yuyin" selects the TTS
		// recorder as the start screen. onNewIntent stores later intents but this is not re-read.
		String myvalue = getIntent().getStringExtra("value");

		imei = this.getIMEI(MainActivity.this);
		imsi = this.getIMSI(MainActivity.this);
		// getLine1Number can return null; getPhone turns null into "" and strips a "+86" prefix.
		phonenumber = getPhone(getPhoneNumber(MainActivity.this));
		// Handles two actions: "com.anjia.tts" pushes a TTSRecorderFragment with value "TTS" onto
		// the back stack, and "com.anjia.freenet" starts the order request with the identifiers
		// captured in onCreate.
		ttsbr = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.anjia.tts")) {
					Bundle bund = new Bundle();
					bund.putString("value", "TTS");
					UtilsLog.i("debuglog", "收到广播TTS 蓝牙=");
					TTSRecorderFragment tsr = new TTSRecorderFragment();
					tsr.setArguments(bund);
					changeFragment(tsr);
				} else if (intent.getAction().equals("com.anjia.freenet")) {
					getfreenet(imsi, imei, phonenumber);
				}
			}
		};
		inf = new IntentFilter();
		inf.addAction("com.anjia.tts");
		inf.addAction("com.anjia.freenet");
		registerReceiver(ttsbr, inf);

		orderProtocol = new SimpleProtocol(MainActivity.this);
		orderCallback = new IResponseCallback<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				Utils.toastShow(MainActivity.this, errorModel.getMsg() + "  " + errorModel.getCode());
				// Any code except 1005 ends the attempt and hides the loading dialog, but 1007
				// then proceeds exactly like success: it sets the flag and requests a token. Code
				// 1005 logs in again with the stored credentials and reposts the order only if
				// that login succeeds.
				if (errorModel.getCode() != 1005) {
					Utils.toastShow(MainActivity.this, errorModel.getMsg());
					LoadingD.hideDialog();
					if (errorModel.getCode() == 1007) {
						// Key is the user name plus "1", so a user name "abc" stores true under
						// "abc1"; onSuccess writes the same key.
						preferenceUtil.setBooleanData(userRecord.getUserName() + "1", true);
						getfreeToken(imsi, imei, phonenumber);
					}
				} else {
					// 重新登录后再次订购
					loginChecker.setLoginCallback(new CheckLogin.LoginCallback() {

						@Override
						public void onSuccess(UserRecord userRecord) {
							getfreenet(imsi, imei, phonenumber);
						}

						@Override
						public void onCancle() {
						}
					});
					// The callback must be registered before login is called so the result is
					// delivered to it.
					loginChecker.login(userRecord.getUserName(), userRecord.getPwd());
				}
			}

			@Override
			public void onSuccess(String t) {
				preferenceUtil.setBooleanData(userRecord.getUserName() + "1", true);
				Utils.toastShow(MainActivity.this, "订购提交成功");
				// 获取token
				getfreeToken(imsi, imei, phonenumber);

			}

		};

		tokenProtocol = new SimpleProtocol(MainActivity.this);
		// Mirrors the order callback: 1005 re-logs in and retries, 1010 schedules a delayed retry,
		// other failures stop; success stores the token and starts the proxy service.
		tokenCallback = new IResponseCallback<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				Utils.toastShow(MainActivity.this, errorModel.getMsg());
				if (errorModel.getCode() != 1005) {
					Utils.toastShow(MainActivity.this, errorModel.getMsg());
					LoadingD.hideDialog();
					// Message 2 makes MyHandler call getfreeToken after 3000 ms; each further 1010
					// answer schedules another retry until a success sends message 3.
					if (errorModel.getCode() == 1010) {
						// 3秒后重新获取token
						handler.sendEmptyMessageDelayed(2, 3000);
					}
				} else {
					loginChecker.setLoginCallback(new CheckLogin.LoginCallback() {

						@Override
						public void onSuccess(UserRecord userRecord) {
							getfreeToken(imsi, imei, phonenumber);
						}

						@Override
						public void onCancle() {
						}
					});
					loginChecker.login(userRecord.getUserName(), userRecord.getPwd());
				}
			}

			@Override
			public void onSuccess(String t) {
				// Message 3 removes any queued message 2, so a retry scheduled earlier does not
				// fire after a token has arrived.
				handler.sendEmptyMessage(3);
				Utils.toastShow(MainActivity.this, "获取token成功鸟");
				try {
					// The body must be a JSON object with a string "fdntoken"; if it is missing,
					// the JSONException is only printed, so nothing is saved and the service is
					// not started.
					JSONObject jo = new JSONObject(t);
					String fdntoken = jo.getString("fdntoken");
					// The token is stored in preferences keyed by the user name itself, then
					// copied with the phone number into the user record before saving.
					preferenceUtil.setString(userRecord.getUserName(), fdntoken);
					userRecord.getUser().setFdntoken(fdntoken);
					userRecord.getUser().setConnectphone(phonenumber);
					userRecord.save(MainActivity.this);
					UtilsLog.i("debuglog", "=======订购手机号= " + phonenumber);

					// startFree reads the phone number and the token just written to the user
					// record.
					startFree();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};

		// A non-null, non-empty saved user name counts as logged in; otherwise the login screen
		// becomes the root fragment.
		if (userRecord != null && userRecord.getUserName() != null && !userRecord.getUserName().equals("")) {

			if (phonenumber == null || phonenumber.trim().equals("")) {
				phonenumber = userRecord.getUserName();
			}

			if (myvalue != null && myvalue.equals("yuyin")) {
				TTSRecorderFragment tts = new TTSRecorderFragment();
				initFragment(tts);
			} else {
				HomePageFragment hp = new HomePageFragment();
				initFragment(hp);
			}
		} else {
			login = new LoginFragment();
			LoginFragment loginFragment = new LoginFragment();
			initFragment(loginFragment);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return this intent; onCreate's start-screen choice is not
		// re-run.
		setIntent(intent);
	}

	/**
	 * Builds the login callback and then logs in. Success clears the cached avatar image, replaces
	 * the user model and name, and saves the record on a background thread; failure hides mGroup
	 * and shows LoginFragment with the server message or a default string.
	 */
	private void checkLogin() {
		// 检查登录
		loginProtocol = new LoginProtocol(MainActivity.this);
		cb = new IResponseCallback<UserModel>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(UserModel userModel) {
				bitmapU.clearCache("" + userModel.getAvatar());
				userRecord.setUser(userModel);
				userRecord.setUserName(userModel.getUser_name());
				new SaveTask().execute();
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				if (mGroup.getVisibility() == View.VISIBLE) {
					mGroup.setVisibility(View.GONE);
				}
				initFragment(new LoginFragment());
				Utils.toastShow(MainActivity.this, Utils.isNull(errorModel.getMsg())?
						getString(R.string.login_serror):errorModel.getMsg());
			}
		};
		login();
	}

	/**
	 * Sends the saved user name as "mobile" and password as "pwd"; cb must already be assigned, as
	 * checkLogin ensures.
	 */
	private void login() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mobile", userRecord.getUserName());
		params.addQueryStringParameter("pwd", userRecord.getPwd());
		loginProtocol.getData(HttpRequest.HttpMethod.POST, "http://203.0.113.10/ajwebsite/index.php/api/user/login", params,cb);
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate, so each must be unregistered here to avoid
		// leaking them.
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(ttsbr);
	}

	/**
	 * Makes a new home fragment the root screen with no back-stack entry.
	 */
	public void LoginToMain() {
		homeFragment = new HomePageFragment();
		initFragment(homeFragment);
	}

	/**
	 * 清除回退栈中的所有内容
	 */

	private void clearStack() {
		// popBackStack is asynchronous, so the count read on each pass stays the same during the
		// loop; with 3 entries, three pops are queued.
		if (manager.getBackStackEntryCount() > 0) {
			for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
				manager.popBackStack();
			}
		}
	}

	/**
	 * Clears the back stack, then shows the fragment without adding a back-stack entry, so it
	 * becomes the root and back press goes to the exit check.
	 */
	public void initFragment(BaseFragment fragment) {
		clearStack();
		changeFragment(fragment, true);
	}

	/**
	 * Adds the transaction to the back stack, so back returns to the previous fragment.
	 */
	public void changeFragment(BaseFragment fragment) {
		changeFragment(fragment, false);

	}

	/**
	 * Pops synchronously, unlike the queued pops in the clearing methods.
	 */
	public void backFragment() {
		if (manager != null) {
			manager.popBackStackImmediate();
		}
	}

	/**
	 * Does nothing for a fragment already added. Records it as current; a home fragment shown as
	 * init, or any login fragment, clears the back stack first. Non-init changes are put on the
	 * back stack. commitAllowingStateLoss lets this run after state is saved, for example from a
	 * receiver, but such a change can be lost if the activity is restored.
	 */
	public void changeFragment(BaseFragment fragment, boolean init) {
		if (!fragment.isAdded()) {
			currentFragment = fragment;
			fragmentName = fragment.getClass().getSimpleName();
			if (fragmentName.equals(HomePageFragment.class.getSimpleName()) && init) {
				clearstack();
			} else if (fragmentName.equals(LoginFragment.class.getSimpleName())) {
				clearstack();
			}
			FragmentTransaction fTransaction = manager.beginTransaction();
			if (!init) {
				fTransaction.addToBackStack(null);
			}
			fTransaction.replace(R.id.tabs_container, fragment);
			fTransaction.commitAllowingStateLoss();
		}
	}

	public LinearLayout getRadioGrop() {
		return Group;
	}

	@Override
	public void onBackPressed() {
		if (manager.getBackStackEntryCount() > 0) {
			backFragment();
		} else {
			// First press with an empty back stack shows the toast; a second press within 2500 ms
			// finishes, e.g. presses at 0 ms and 1800 ms exit, at 0 ms and 3000 ms only toast
			// again.
			if ((System.currentTimeMillis() - time) > 2500) {
				Toast.makeText(this, getString(R.string.string_exit), Toast.LENGTH_SHORT).show();
				time = System.currentTimeMillis();
			} else {
				finish();
			}
		}
	}

	public void setSearchClick(View v) {
		vFilter = v;
	}

	/**
	 * Reads the count once and queues that many asynchronous pops.
	 */
	public void clearstack() {
		int backStackCount = manager.getBackStackEntryCount();
		for (int i = 0; i < backStackCount; i++) {
			manager.popBackStack();
		}
	}

	/**
	 * On "no_login" it shows an expiry toast and pushes a LoginFragment onto the back stack.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("no_login")) {
				Utils.toastShow(MainActivity.this, "登录过期，请重新登录!");
				changeFragment(new LoginFragment());
			}
		}
	};

	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("no_login");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	public void getCarData() {
	}

	public void getnotificationData() {
	}

	public void getUpdateData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("act", "getSetting");
		params.addQueryStringParameter("app", "cotte");
		params.addQueryStringParameter("flat", "android");
		params.addQueryStringParameter("version", getVersion() + "");
	}

	/**
	 * 判断当前网络状态是否可用
	 
	 * @return 是否网络可用
	 */
	public boolean getNetWorkStatus() { // 用来判断网络状态
		// No active network gives false; with isonlyWIFI true a mobile connection also gives false
		// and Wi-Fi gives true; with it false any active network gives true.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if (isonlyWIFI && (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
				return true;
			} else if (!isonlyWIFI) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int getVersion() {
		// Stays in place if looking up the package info throws.
		int version = 1000000;// 获取版本号失败时使用的默认值
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionCode;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;// 返回APP版本号
	}

	/**
	 * Pops exactly count entries from the platform manager returned by getFragmentManager, which
	 * is separate from the support manager used by the other navigation methods.
	 */
	public void clearstack(int count) {
		int backStackCount = getFragmentManager().getBackStackEntryCount();
		for (int i = 0; i < count; i++) {
			getFragmentManager().popBackStack();
		}
	}





	/**
	 * Posts the order with the session token, phone, IMSI, IMEI and operator name; the result goes
	 * to orderCallback.
	 */
	private void getfreenet(String imsi, String imei, String phonenumber) {

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("token", userRecord.getUser().getToken());
		// Drops the first three characters, e.g. "+8612345678901" becomes "12345678901"; the
		// parameter is a local copy, so the field is unchanged.
		if (phonenumber != null && phonenumber.contains("+86")) {
			phonenumber = phonenumber.substring(3, phonenumber.length());
		}
		params.addQueryStringParameter("phone", phonenumber);
		params.addQueryStringParameter("platform", "android");
		params.addQueryStringParameter("imsi", imsi);
		params.addQueryStringParameter("imei", imei);
		params.addQueryStringParameter("operatorname", getYunYingShang(MainActivity.this));
		orderProtocol.getData(HttpRequest.HttpMethod.POST, "http://203.0.113.10/ajwebsite/index.php/api/user/mobileorder", params, orderCallback);

	}

	/**
	 * Sends the same phone, IMSI, IMEI and session token as the order request but without the
	 * operator name, and does not strip the prefix itself.
	 */
	private void getfreeToken(String imsi, String imei, String phonenumber) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("phone", phonenumber);
		params.addQueryStringParameter("imsi", imsi);
		params.addQueryStringParameter("imei", imei);
		params.addQueryStringParameter("token", userRecord.getUser().getToken());
		tokenProtocol.getData(HttpRequest.HttpMethod.POST, "http://203.0.113.10/ajwebsite/index.php/api/user/getfdntoken", params, tokenCallback);
	}

	public String getIMEI(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty or null device ID becomes the literal string "null".
		String imei = tm.getDeviceId();
		if (TextUtils.isEmpty(imei)) {
			imei = "null";
		}
		return imei;
	}

	public String getIMSI(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to the SIM operator code, then to "" if that is empty too.
		String imsi = tm.getSubscriberId();
		if (TextUtils.isEmpty(imsi)) {
			imsi = tm.getSimOperator();
		}
		if (TextUtils.isEmpty(imsi)) {
			imsi = "";
		}
		return imsi;
	}

	/**
	 * 获取手机号
	 * @param context
	 * @return
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// May return null or an empty string; onCreate relies on getPhone and its user-name
		// fallback for both cases.
		return mTelephonyMgr.getLine1Number();
	}

	/**
	 * 根据SIM运营商代码返回运营商名称：46000、46002、46007 移动，46001 联通，46003 电信，其他返回null
	 * 
	 * @param context
	 * @return
	 */
	public static String getYunYingShang(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any code outside the documented list, or a null code, returns null, which is then sent
		// unchanged as the operatorname parameter.
		String operator = telManager.getSimOperator();

		if (operator != null) {
			if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
				return "chinamobile";
			} else if (operator.equals("46001")) {
				return "chinaunicom";
			} else if (operator.equals("46003")) {
				return "chinatelecom";
			}
		}
		return null;
	}

	private String getPhone(String phonenumber) {
		String phone = "";
		if (phonenumber == null) {
			phone = "";
		} else if (phonenumber.contains("+86")) {
			// substring(3) assumes "+86" is the leading prefix; contains only checks that it
			// appears somewhere.
			phone = phonenumber.substring(3, phonenumber.length());
			UtilsLog.i("debuglog", "去掉之后的手机号 " + phone);
		} else {
			phone = phonenumber;
		}

		return phone;
	}

	private void startFree() {
		// Registers phone and token with the proxy before start, so the service starts with the
		// values just saved.
		FDNProxy.saveFDNInfo(this, phonenumber, userRecord.getUser().getFdntoken());
		FDNProxy.start(this, new IFDNServiceCallback() {
			@Override
			public void onServiceStart(int responseCode) {
				Log.d("debuglog  ", "fdn start code" + responseCode);
				// Only the success code gets feedback; other start codes are only logged.
				switch (responseCode) {
				case FDNServiceStartState.SERVICE_START_SUCCESS:
					Utils.toastShow(MainActivity.this, "开启成功");
					break;
				default:
					break;
				}
			}

			@Override
			public void onServiceResume(int responseCode) {
			}

			@Override
			public void onServicePause(int responseCode) {
			}

			@Override
			public void onServiceNotifyTrafficWithQuotas(long flowLimit, long flowCurrent) {
				// Shows the quota limit and current usage passed by the service.
				Utils.toastShow(MainActivity.this, "流量即将超出。。。 flowlimit " + flowLimit + "当前已使用 " + flowCurrent);
			}
		});
	}

	/**
	 * Runs on the thread that created it, here the main thread: 1 hides the splash image, 2
	 * repeats the token request, 3 cancels any queued 2.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				first.setVisibility(View.GONE);
				break;
			case 2:
				getfreeToken(imsi, imei, phonenumber);
				break;
			case 3:
				removeMessages(2);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Writes the user record off the main thread after a successful login; the result value is
	 * never used.
	 */
	private class SaveTask extends AsyncTask<Integer, Object, String> {

		@Override
		protected String doInBackground(Integer... params) {
			userRecord.save(MainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}
	}

	
}
