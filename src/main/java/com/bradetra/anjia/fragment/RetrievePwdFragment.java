/*
 * Runs a password-reset screen: the user requests an SMS code for a phone number, then submits the
 * code with a new password, and on success the previous fragment is restored. onCreateView wires
 * the widgets and SharePreferenceUtil in initViews before initData prefills the phone and builds
 * the protocol callbacks. The get-code lockout works as on the sign-up screen: MyCount disables
 * the button for 60 seconds and tracks leftTime. onStop and onStart persist and restore that
 * lockout through the forget-password preference keys, separate from the sign-up ones.
 */
package com.bradetra.anjia.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.http.GetCodeProtocol;
import com.bradetra.anjia.http.RetrievePwdProtocol;
import com.bradetra.anjia.model.DataSourceModel;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.bradetra.anjia.util.Utils;

/***
 * 找回密码
 * 
 *
 */
public class RetrievePwdFragment extends BaseFragment implements
                                                      View.OnClickListener,
                                                      AliTailorClientConstants {

	private EditText et_phone;
	private EditText et_verification_code;
	private EditText et_pwd;
	private EditText et_confirm;
	private Button btn_get_code;
	private Button btn_ok;
	private SharePreferenceUtil su;
	private TextView tv_kefu;
	private RelativeLayout back;
	private MainActivity parentActivity;

	private RetrievePwdProtocol rpp;
	private IResponseCallback<DataSourceModel<String>> rppcb;

	private GetCodeProtocol gcp;
	private IResponseCallback<DataSourceModel<String>> gcpcb;

	private MyCount mc;
	/**
	 * leftTime holds the lockout seconds remaining, updated per tick; closeTime is the millis at
	 * which onStop saved them, or zero.
	 */
	private long leftTime = 0, closeTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The cast assumes the host is always a MainActivity.
		parentActivity = (MainActivity) getActivity();
	}

	// 加载xml视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.act_retrieve_pwd, null);
		ViewGroup.LayoutParams params = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(params);
		// initViews has to come first, since initData writes into et_phone and onStart reads the
		// su field created there.
		initViews(v);
		initData();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		leftTime = su.getForgetPswLeftTiming();
		closeTime = su.getForgetPswTime();
		// Saved spans under 3 seconds are treated as expired, matching the threshold onStop uses.
		if (leftTime >= 3) {
			long curT = System.currentTimeMillis();
			// The restarted timer runs for the saved seconds minus the time away. With 30 seconds
			// saved 10000 ms ago, it runs 20000 ms. Past that, leftTime is reset and any old
			// timer's onFinish re-enables the button.
			if (closeTime == 0
					|| (curT - closeTime) < (leftTime * 1000)) {
				mc = new MyCount((leftTime * 1000 - (curT - closeTime)),
						1000);
				mc.start();
			} else {
				leftTime = 0;
				if (mc != null)
					mc.onFinish();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// With under 3 seconds left, the stored values are cleared so no lockout is restored on
		// the next start.
		if (leftTime < 3) {
			su.setForgetPswLeftTiming(0);
			su.setForgetPswTime(0);
		} else {
			su.setForgetPswLeftTiming(leftTime);
			// The stop time is recorded for onStart's elapsed-time subtraction, and the live timer
			// is then cancelled.
			closeTime = System.currentTimeMillis();
			su.setForgetPswTime(closeTime);
			if (mc != null)
				mc.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				mTabsActivity.backFragment();
				break;
			case R.id.btn_ok:
				// Passing true checks the full form, including both password fields, before
				// submitting.
				if (checkData(true)) {
					retrievePwd();
				}
				break;
			case R.id.btn_get_code:
				// The phone is checked again on click because the timer's onFinish re-enables the
				// button regardless of the text.
				if (!Utils.isNull(et_phone.getText().toString())
						&& Utils.checkIsCellphone(et_phone.getText().toString())) {
					getCode();
				} else
					Utils.toastShow(parentActivity,
							getString(R.string.input_phone_error));
				break;
			default:
				break;
		}
	}

	private void initViews(View v) {
		su = new SharePreferenceUtil(parentActivity);
		btn_get_code = (Button) v.findViewById(R.id.btn_get_code);
		btn_get_code.setOnClickListener(this);
		btn_ok = (Button) v.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		back = (RelativeLayout) v.findViewById(R.id.back);
		back.setOnClickListener(this);
		et_phone = (EditText) v.findViewById(R.id.et_phone);
		et_verification_code = (EditText) v.findViewById(R.id.et_verification_code);
		et_pwd = (EditText) v.findViewById(R.id.et_pwd);
		et_confirm = (EditText) v.findViewById(R.id.et_confirm);
		tv_kefu = (TextView) v.findViewById(R.id.tv_kefu);
		tv_kefu.setOnClickListener(this);
		
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The button is enabled only for a valid phone and only while the idle label
				// shows, so a running countdown keeps it locked.
				if(Utils.checkIsCellphone(et_phone.getText().toString()) && 
						btn_get_code.getText().toString().equals(getString(R.string.register_get_code))){
					btn_get_code.setBackgroundResource(R.drawable.btn_green_bg_normal);
					btn_get_code.setEnabled(true);					
				}else{
					btn_get_code.setBackgroundResource(R.drawable.register_getcode_bg);	
					btn_get_code.setEnabled(false);
				}
			}
		});

	}
	
	private void initData() {
		
		Bundle b = getArguments();
		// A "phone" argument is used only if it is a valid number. setText fires the watcher
		// attached in initViews, so a prefilled phone also enables the get-code button.
		if (b!=null && b.getString("phone")!=null && Utils.checkIsCellphone(b.getString("phone"))) {
			et_phone.setText(b.getString("phone"));
		}
		gcp = new GetCodeProtocol(parentActivity);
		gcpcb = new IResponseCallback<DataSourceModel<String>>() {

			@Override
			public void onSuccess(DataSourceModel<String> t) {
				LoadingD.hideDialog();
				// getString fails on a detached fragment, so a reply that arrives after leaving
				// the screen skips the toast and the timer.
				if (!isAdded())
					return;
				Utils.toastShow(parentActivity, getString(R.string.send_success));
				// The previous timer is cancelled before a new 60-second one starts, so only one
				// countdown drives the button.
				if (mc != null)
					mc.cancel();
				mc = new MyCount(60 * 1000, 1000);
				mc.start();
				
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				LoadingD.hideDialog();
				Utils.toastShow(parentActivity, errorModel.getMsg());
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(parentActivity);
			}
		};
		
		rpp = new RetrievePwdProtocol(parentActivity);
		rppcb = new IResponseCallback<DataSourceModel<String>>() {

			@Override
			public void onSuccess(DataSourceModel<String> t) {
				LoadingD.hideDialog();
				// Success toasts the server's info text and then pops back to the previous
				// fragment.
				Utils.toastShow(parentActivity, t.info);
				parentActivity.backFragment();
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				LoadingD.hideDialog();
				Utils.toastShow(parentActivity, errorModel.getMsg());
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(parentActivity);
			}
		};

		 
	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mobile", et_phone.getText().toString());
		// The action "updatepwd" marks this as a reset request; the sign-up screen sends
		// "register" to the same endpoint.
		params.addQueryStringParameter("action", "updatepwd");
		gcp.getData(HttpRequest.HttpMethod.GET, "http://203.0.113.10/website/index.php/api/user/getCaptcha", params, gcpcb);
	}

	/**
	 * 找回密码提交
	 */
	private void retrievePwd() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mobile", et_phone.getText().toString());
		params.addQueryStringParameter("pwd", et_pwd.getText().toString());
		params.addQueryStringParameter("code", et_verification_code.getText()
				.toString());
		// Phone, new password and code go as GET query parameters, and the reply reaches rppcb.
		rpp.getData(HttpRequest.HttpMethod.GET, "http://203.0.113.10/website/index.php/api/user/uppassword", params, rppcb);
	}
	
	/**
	 * Step 0 shows the phone, code and get-code views with a Next label; any other step shows the
	 * two password fields with an OK label.
	 */
	private void initVisible(int step){
		et_phone.setVisibility(step==0?View.VISIBLE:View.GONE);
		et_verification_code.setVisibility(step==0?View.VISIBLE:View.GONE);
		btn_get_code.setVisibility(step==0?View.VISIBLE:View.GONE);
		
		et_confirm.setVisibility(step==0?View.GONE:View.VISIBLE);
		et_pwd.setVisibility(step==0?View.GONE:View.VISIBLE);
		
		btn_ok.setText(step==0?getString(R.string.btn_next):getString(R.string.btn_ok));
	}

	/**
	 * 提交校验
	 */
	private boolean checkData(boolean withPassword) {
		// With withPassword true, checks run in order: phone, code, password length 6 to 20, the
		// Utils.checkSpecialCharacters test, the same two checks on the confirmation, then
		// equality. With false, only phone and code are checked. Only the first failure is
		// toasted, so a 21-character password gets the length message before any character check.
		boolean flag = false;
		if (withPassword) {
			if (!Utils.isNull(et_phone.getText().toString())
					&& Utils.checkIsCellphone(et_phone.getText().toString())) {
				if (Utils.isNull(et_verification_code.getText().toString()))
					Utils.toastShow(parentActivity,
							getString(R.string.input_code_error));
				else {
					if (Utils.isNull(et_pwd.getText().toString())
							|| et_pwd.getText().toString().length()<6 || et_pwd.getText().toString().length()>20)
						Utils.toastShow(parentActivity,
								"请输入6-20位新密码!");

					else {
						// 特殊字符检验
						if (Utils.checkSpecialCharacters(et_pwd.getText()
								.toString())) {
							Utils.toastShow(parentActivity, "请输入6-20位数字或英文字母或组合的新密码!");
						} else {
							if (Utils.isNull(et_confirm.getText().toString())
									|| et_confirm.getText().toString().length()<6 || et_confirm.getText().toString().length()>20)
								Utils.toastShow(parentActivity,
										"请输入6-20位确认密码!");
							else {
								if (Utils.checkSpecialCharacters(et_confirm
										.getText().toString())) {
									Utils.toastShow(parentActivity, "请输入6-20位数字或英文字母或组合的确认密码!");
								} else {
									if (!et_confirm.getText().toString()
											.equals(et_pwd.getText().toString()))
										Utils.toastShow(parentActivity,
												getString(R.string.input_confrim_error));
									else
										flag = true;
								}
							}
						}

					}
				}
			} else {
				Utils.toastShow(parentActivity,
						getString(R.string.input_phone_error));
			}
		} else {
			if (!Utils.isNull(et_phone.getText().toString())
					&& Utils.checkIsCellphone(et_phone.getText().toString())) {
				if (Utils.isNull(et_verification_code.getText().toString()))
					Utils.toastShow(parentActivity,
							getString(R.string.input_code_error));
				else
					flag = true;
			} else {
				Utils.toastShow(parentActivity,
						getString(R.string.input_phone_error));
			}
		}
		return flag;
	}

	@Override
	public void onDestroyView() {
		// The keyboard is hidden, both callback fields are dropped and the timer is cancelled
		// before the view goes away.
		Utils.hideInputMethod(parentActivity, et_phone);
		rppcb=null;		
		gcpcb = null;		
		if (mc != null)
			mc.cancel();
		super.onDestroyView();
	}

	/**
	 * Each tick disables the button, shows the whole seconds left and saves them in leftTime;
	 * onFinish restores the enabled get-code label. At 45900 ms the label shows 45, because the
	 * division truncates.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_get_code.setEnabled(true);
			btn_get_code.setText(getString(R.string.register_get_code));	
			btn_get_code.setBackgroundResource(R.drawable.btn_green_bg_normal);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_get_code.setEnabled(false);		
			btn_get_code.setBackgroundResource(R.drawable.register_getcode_bg);
			btn_get_code.setText(String.format(
					getString(R.string.register_countdown), millisUntilFinished/ 1000));
			leftTime = millisUntilFinished/ 1000;
		}
	}

}
