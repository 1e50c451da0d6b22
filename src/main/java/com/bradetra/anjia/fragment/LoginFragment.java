/*
 * Shows a login form whose fields are pre-filled from the application's shared UserRecord,
 * validates the input, and sends the name and password as query parameters of a GET request
 * through LoginProtocol. On success, the response callback copies the returned user into
 * UserRecord and switches to the home page. A SaveThread then persists the record off the main
 * thread and posts MSG_TOMAIN to a main-looper Handler. That Handler either hands the record to a
 * registered LoginCallback or sends a broadcast, and pops a fragment in both cases. If the view is
 * destroyed before that hand-off, a registered LoginCallback receives onCancle instead.
 */
package com.bradetra.anjia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.http.LoginProtocol;
import com.bradetra.anjia.http.SimpleProtocol;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.model.UserModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.bradetra.anjia.util.Utils;
import com.bradetra.anjia.util.UtilsLog;

/**
 * 登录界面
 */
@SuppressLint("NewApi")
public class LoginFragment extends BaseFragment implements View.OnClickListener,
		AliTailorClientConstants {
	private EditText et_name;
	private EditText et_pwd;
	private Button btn_login;
	private Button btn_try;
	private TextView tv_forget_pwd;
	private TextView tv_apply_for;
	private MainActivity parentActivity;
	private UserRecord userRecord;
	private BitmapUtils bitmapU;
	private SharePreferenceUtil spu;
	private IResponseCallback<String> test;
	private IResponseCallback<UserModel> cb;
	private SimpleProtocol sp;
	private LoginProtocol loginProtocol;
	/**
	 * Set only after the LoginCallback received onSuccess; onDestroyView reads it to decide
	 * whether to report a cancel.
	 */
	private boolean isLogined;
	private LoginCallback callback;
	private Handler mHandler;
	/**
	 * Message codes that SaveThread posts to mHandler; the Handler has a case only for MSG_TOMAIN.
	 */
	private final int MSG_TOMAIN = 1;
	private final int MSG_TOApply = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		parentActivity = (MainActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// userRecord is assigned in onCreateView, which always runs before onResume. Each resume
		// refills both fields, so text typed before leaving is overwritten whenever a saved name
		// and password exist.
		if (!Utils.isNull(userRecord.getUserName())
				&& !Utils.isNull(userRecord.getPwd())) {
			et_name.setText(userRecord.getUserName());
			et_pwd.setText(userRecord.getPwd());

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.act_login, null);
		parentActivity = (MainActivity) getActivity();
		bitmapU = new BitmapUtils(parentActivity);
		v.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT));
		// The record is the application's instance, and SaveThread later sets it back on the
		// application before saving it.
		userRecord = ((LocationApplication) parentActivity.getApplication())
				.getUserRecord();
		spu = new SharePreferenceUtil(parentActivity);
		// initViews must come first, because initData writes into et_name and et_pwd.
		initViews(v);
		initData();
		return v;
	}

	// 初始化控件
	private void initViews(View v) {
		tv_apply_for = (TextView) v.findViewById(R.id.tv_apply_for);
		tv_apply_for.setOnClickListener(this);
		tv_forget_pwd = (TextView) v.findViewById(R.id.tv_forget_pwd);
		tv_forget_pwd.setOnClickListener(this);
		btn_login = (Button) v.findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		et_name = (EditText) v.findViewById(R.id.et_name);
		et_pwd = (EditText) v.findViewById(R.id.et_pwd);
		btn_try = (Button) v.findViewById(R.id.btn_try);
		btn_try.setOnClickListener(this);
		// The Handler is bound to the main looper so that SaveThread, running on a background
		// thread, can change fragments on the UI thread.
		mHandler = new Handler(parentActivity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TOMAIN:
					UtilsLog.d("qqqqq",
							"login--xiaoming=="
									+ String.valueOf(callback));
					// With a callback registered, the record goes to the caller and isLogined is
					// set, which stops onDestroyView from reporting a cancel.
					if (callback != null) {
						parentActivity.backFragment();
						UtilsLog.d(
								"qqqqq",
								"login--xiaoming1=="
										+ String.valueOf(callback));
						callback.onSuccess(userRecord);
						isLogined = true;
					} else {
						// Without a callback, a broadcast with this action is sent to the app
						// before the fragment is popped.
						Intent intent = new Intent();
						intent.setAction("com.anjia.freenet");
						parentActivity.sendBroadcast(intent);
						parentActivity.backFragment();
					}
					break;
				}
			}
		};
	}

	// 初始化数据
	private void initData() {
		sp = new SimpleProtocol(parentActivity);
		test = new IResponseCallback<String>() {

			@Override
			public void onSuccess(String t) {
				LoadingD.hideDialog();
				UtilsLog.i("jorvik", "===================" + t);
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(parentActivity);

			}

			@Override
			public void onFailure(ErrorModel errorModel) {

			}
		};
		loginProtocol = new LoginProtocol(parentActivity);
		// Shows the loading dialog on start; both the success and the failure path hide it again.
		cb = new IResponseCallback<UserModel>() {

			@Override
			public void onSuccess(UserModel userModel) {
				LoadingD.hideDialog();

				UtilsLog.i("jorvik", userModel.getMobile());
				// String concatenation turns a null avatar into the text "null" instead of passing
				// null.
				bitmapU.clearCache("" + userModel.getAvatar());
				SaveThread saveThread = new SaveThread();
				userRecord.setUser(userModel);
				// The mobile number becomes the user name stored in the record.
				userModel.setUser_name(userModel.getMobile());
				userRecord.setUserName(userModel.getUser_name());
				Utils.toastShow(parentActivity,
						getString(R.string.login_success));
				// The password saved is whatever the field holds when the response arrives.
				userRecord.setPwd(et_pwd.getText().toString());
				// msg must be set before start(). changeFragment runs first, so the Handler's
				// backFragment acts after the home page has been pushed.
				saveThread.msg = MSG_TOMAIN;
				parentActivity.changeFragment(new HomePageFragment(), true);
				saveThread.start();
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(parentActivity);
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				LoadingD.hideDialog();
				UtilsLog.d("====","login=error="+errorModel.getCode()+"=="+errorModel.getMsg());
				Utils.toastShow(
						parentActivity,
						Utils.isNull(errorModel.getMsg()) ? getString(R.string.login_serror)
								: errorModel.getMsg());
			}
		};
		// Fills the fields only when both values are non-empty; for example, a saved name with an
		// empty password leaves both fields blank.
		if (!TextUtils.isEmpty(userRecord.getPwd())
				&& !TextUtils.isEmpty(userRecord.getUserName())) {
			et_name.setText(userRecord.getUserName());
			et_pwd.setText(userRecord.getPwd());
		}
	}

	/**
	 * 检查输入的数据
	 */
	private boolean checkData() {
		// The name must be non-empty and pass either the cellphone or the email check before the
		// password is looked at. Only one toast ever shows: for example, "abc" fails both checks,
		// gets the phone error, and the password is never checked.
		boolean match = false;
		if (Utils.isNull(et_name.getText().toString())
				|| (!Utils.checkIsCellphone(et_name.getText().toString()) && !Utils
						.checkIsEmail(et_name.getText().toString()))) {
			Utils.toastShow(parentActivity,
					getString(R.string.input_phone_error1));
		} else {
			if (Utils.isNull(et_pwd.getText().toString())) {
				Utils.toastShow(parentActivity,
						getString(R.string.input_pwd_error));
			} else {
				match = true;
			}
		}
		return match;
	}

	/**
	 * Reads the field text at call time; cb receives the outcome of the request.
	 */
	public void login() {
		RequestParams params = new RequestParams();

		params.addQueryStringParameter("mobile", et_name.getText().toString());
		params.addQueryStringParameter("pwd", et_pwd.getText().toString());
		loginProtocol.getData(HttpRequest.HttpMethod.GET,
				"http://203.0.113.91/ajwebsite/index.php/api/user/login", params, cb);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			if (checkData()) {
				login();
			}
			break;
		// 找回密码
		case R.id.tv_forget_pwd:
			RetrievePwdFragment rw = new RetrievePwdFragment();
			Bundle b = new Bundle();
			// Passes the current name text under the key "phone".
			b.putString("phone", et_name.getText().toString());
			rw.setArguments(b);
			parentActivity.changeFragment(rw);
			break;
		// 申请试用账号
		case R.id.tv_apply_for:
			parentActivity.changeFragment(new RegisterFragment());
			break;

		case R.id.btn_try:
			// Only fills in the trial credentials; the user still has to press login.
			et_name.setText(getString(R.string.trial_account_value));
			et_pwd.setText(getString(R.string.trial_pwd_value));
			break;
		}
	}

	/**
	 * Saves the record on a background thread, then posts msg to mHandler so that navigation
	 * happens on the UI thread.
	 */
	public class SaveThread extends Thread {
		public int msg;

		@Override
		public void run() {
			LocationApplication application = (LocationApplication) parentActivity
					.getApplication();
			application.setUserRecord(userRecord);
			userRecord.save(parentActivity);
			mHandler.sendEmptyMessage(msg);
		}
	}

	@Override
	public void onDestroyView() {
		Utils.hideInputMethod(parentActivity, et_name);
		cb = null;
		// Reports a cancel only if a caller registered and the login did not complete through the
		// Handler.
		if (callback != null && !isLogined) {
			callback.onCancle();
		}
		super.onDestroyView();
	}

	public void setLoginCallback(LoginCallback callback) {
		this.callback = callback;
	}

	public interface LoginCallback {
		/**
		 * 登录成功之后的回调
		 * 
		 * @param user
		 */
		void onSuccess(UserRecord user);

		/**
		 * 取消登录
		 */
		void onCancle();
	}

}
