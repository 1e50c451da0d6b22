/*
 * Runs a phone-number sign-up screen: the user requests an SMS code, then submits phone, code and
 * password, and on success is sent on to LoginFragment. onCreateView inflates the layout, wires
 * the widgets and SharePreferenceUtil in initViews, then builds the two protocol objects and their
 * callbacks in initData, so clicks only work after both have run. After a code is sent, a MyCount
 * timer locks the get-code button for 60 seconds and keeps leftTime current on each tick. onStop
 * saves leftTime and the stop time to preferences, and onStart reads them back, so the lockout
 * survives leaving and reopening the screen.
 */
package com.bradetra.anjia.fragment;

import android.graphics.drawable.Drawable;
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
import com.bradetra.anjia.http.RegisterProtocol;
import com.bradetra.anjia.model.DataSourceModel;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.model.UserModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.bradetra.anjia.util.Utils;
import com.bradetra.anjia.util.UtilsLog;

/**
 * @ClassName: RegisterFragment.java
 * @Description: 注册
 * 
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener,
	AliTailorClientConstants {

    private Drawable draLeft;

    private EditText et_phone;

    private EditText et_verification_code;

    private EditText et_pwd;

    private EditText et_confirm;

    private EditText inviteEditText;

    private MyCount mc;

    private Button btn_get_code;

    private SharePreferenceUtil su;

    private TextView tv_login;

    private RelativeLayout back;

    private Button btn_ok;

    private RegisterProtocol rp;

    private IResponseCallback<UserModel> rpcb;

    private GetCodeProtocol gcp;

    private IResponseCallback<DataSourceModel<String>> gcpcb;

    private MainActivity parentActivity;

    /**
     * leftTime is the whole seconds still left on the get-code lockout, refreshed by
     * MyCount.onTick; closeTime is the wall-clock millis at which onStop last saved it, and zero
     * when nothing is stored.
     */
    private long leftTime = 0, closeTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
	// The cast assumes the host is always a MainActivity; any other host throws ClassCastException
	// here.
	parentActivity = (MainActivity) getActivity();
    }

    // 加载xml视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	View v = inflater.inflate(R.layout.act_register, null);
	ViewGroup.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	v.setLayoutParams(params);
	// initViews must run before onStart, because onStart reads the su field that is created there.
	initViews(v);
	initData();
	return v;
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.tv_login:
	    parentActivity.backFragment();
	    break;
	case R.id.back:
	    mTabsActivity.backFragment();
	    break;
	case R.id.btn_ok:
	    // checkData already toasts the first invalid field, so a false result needs no extra
	    // message here.
	    if (checkData()) {
		initRegister();
	    }
	    break;
	case R.id.btn_get_code:
	    // The phone is checked again on click because MyCount.onFinish re-enables the button
	    // whatever the text field holds.
	    if (!Utils.isNull(et_phone.getText().toString())&& Utils.checkIsCellphone(et_phone.getText().toString())) {
		getCode();
	    } else
		Utils.toastShow(parentActivity, getString(R.string.input_phone_error));
	    break;
	}
    }

    @Override
    public void onStart() {
	super.onStart();
	leftTime = su.getRegisterLeftTiming();
	closeTime = su.getRegisterTime();

	// Fewer than 3 saved seconds counts as no lockout; onStop uses the same threshold when it
	// decides to clear the stored values.
	if (leftTime >= 3) {
	    long curT = System.currentTimeMillis();
	    // Remaining time is the saved seconds minus the time spent away. With leftTime 40 and
	    // closeTime 15000 ms ago, the new timer runs for 25000 ms. Once the whole span has passed,
	    // leftTime is reset and any old timer's onFinish restores the button.
	    if (closeTime == 0 || (curT - closeTime) < leftTime * 1000) {
		mc = new MyCount((leftTime * 1000 - (curT - closeTime)), 1000);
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
	// With under 3 seconds left, both stored values are zeroed so the next onStart starts no
	// timer.
	if (leftTime < 3) {
	    su.setRegisterLeftTiming(0);
	    su.setRegisterTime(0);
	} else {
	    su.setRegisterLeftTiming(leftTime);
	    // The stop time is stamped so onStart can subtract the time spent away from the saved
	    // seconds.
	    closeTime = System.currentTimeMillis();
	    su.setRegisterTime(closeTime);
	    // The running timer is cancelled here; onStart builds a fresh one from the stored values.
	    if (mc != null)
		mc.cancel();
	}
    }

    private void initViews(View v) {
	draLeft = getResources().getDrawable(R.drawable.btn_back);
	su = new SharePreferenceUtil(parentActivity);
	tv_login = (TextView) v.findViewById(R.id.tv_login);
	tv_login.setOnClickListener(this);
	back = (RelativeLayout) v.findViewById(R.id.back);
	back.setOnClickListener(this);
	btn_ok = (Button) v.findViewById(R.id.btn_ok);
	btn_ok.setOnClickListener(this);
	btn_get_code = (Button) v.findViewById(R.id.btn_get_code);
	btn_get_code.setOnClickListener(this);
	et_phone = (EditText) v.findViewById(R.id.et_phone);
	et_phone.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {

	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		// The button is enabled only for a valid phone while its label is the idle get-code text,
		// so typing during a countdown cannot re-enable it early.
		if (Utils.checkIsCellphone(et_phone.getText().toString())
			&& btn_get_code.getText().toString().equals(getString(R.string.register_get_code))) {
		    btn_get_code.setBackgroundResource(R.drawable.btn_green_bg_normal);
		    btn_get_code.setEnabled(true);
		} else {
		    btn_get_code.setBackgroundResource(R.drawable.register_getcode_bg);
		    btn_get_code.setEnabled(false);
		}
	    }
	});
	et_verification_code = (EditText) v.findViewById(R.id.et_verification_code);
	et_pwd = (EditText) v.findViewById(R.id.et_pwd);
	et_confirm = (EditText) v.findViewById(R.id.et_confirm);
    }

    private void initData() {
	rp = new RegisterProtocol(parentActivity);
	// onStart shows the loading dialog and both outcomes hide it; success replaces this fragment
	// with LoginFragment, and failure toasts the server message.
	rpcb = new IResponseCallback<UserModel>() {

	    @Override
	    public void onSuccess(UserModel t) {
		LoadingD.hideDialog();
		Utils.toastShow(parentActivity, "注册成功,请登录！");
		parentActivity.changeFragment(new LoginFragment(), true);
	    }

	    @Override
	    public void onStart() {
		LoadingD.showDialog(parentActivity);
	    }

	    @Override
	    public void onFailure(ErrorModel errorModel) {
		LoadingD.hideDialog();
		UtilsLog.d("====", "失败");
		Utils.toastShow(parentActivity, errorModel.getMsg());
	    }
	};

	gcp = new GetCodeProtocol(parentActivity);
	gcpcb = new IResponseCallback<DataSourceModel<String>>() {

	    @Override
	    public void onSuccess(DataSourceModel<String> t) {
		LoadingD.hideDialog();
		// getString throws on a fragment that is not attached, so a late reply after leaving the
		// screen only hides the dialog.
		if (!isAdded())
		    return;
		Utils.toastShow(parentActivity, getString(R.string.send_success));
		// Any earlier timer is cancelled so two countdowns never write to the button at once.
		if (mc != null)
		    mc.cancel();
		mc = new MyCount(60 * 1000, 1000);
		mc.start();
	    }

	    @Override
	    public void onFailure(ErrorModel errorModel) {
		LoadingD.hideDialog();
		UtilsLog.d("====","code=="+errorModel.getCode());
		// Error code 104 gets a fixed already-registered toast, and every other code shows the
		// server message. Prefixing with "" turns a null message into the text "null" instead of
		// passing null.
		if(105 == errorModel.getCode())
		{
		    Utils.toastShow(parentActivity, ""+errorModel.getMsg());
		}
		else if(104 == errorModel.getCode())
		{
		    Utils.toastShow(parentActivity, "当前账号已注册!");
		}else
		{
		    Utils.toastShow(parentActivity, ""+errorModel.getMsg());
		}
	    }

	    @Override
	    public void onStart() {
		LoadingD.showDialog(parentActivity);
	    }
	};
    }

    private void initRegister() {
	RequestParams params = new RequestParams();
	params.addQueryStringParameter("mobile", et_phone.getText().toString());
	params.addQueryStringParameter("pwd", et_pwd.getText().toString());
	params.addQueryStringParameter("code", et_verification_code.getText().toString());
	// Phone, password and code go as query parameters of a GET request; the result arrives through
	// rpcb.
	rp.getData(HttpRequest.HttpMethod.GET, "http://203.0.113.10/website/index.php/api/user/register", params, rpcb);
    }

    /**
     * 获取验证码
     */
    private void getCode() {
	RequestParams params = new RequestParams();
	params.addQueryStringParameter("mobile", et_phone.getText().toString());
	// The action value separates this request from the password-reset one, which sends "updatepwd"
	// to the same endpoint.
	params.addQueryStringParameter("action", "register");
	gcp.getData(HttpRequest.HttpMethod.GET, "http://203.0.113.10/website/index.php/api/user/getCaptcha", params, gcpcb);
    }

    /**
     * 注册提交检验
     */
    private boolean checkData() {
	// Fields are checked in order: phone, code, password of at least 6 characters, confirmation of
	// at least 6, then equality. Only the first failure is toasted, and flag turns true only when
	// all pass. Unlike the reset screen, there is no upper length limit and no special-character
	// check.
	boolean flag = false;
	if (!Utils.isNull(et_phone.getText().toString())
		&& Utils.checkIsCellphone(et_phone.getText().toString())) {
	    if (Utils.isNull(et_verification_code.getText().toString()))
		Utils.toastShow(parentActivity, getString(R.string.input_code_error));
	    else {
		if (Utils.isNull(et_pwd.getText().toString())
			|| et_pwd.getText().toString().length() < 6)
		    Utils.toastShow(parentActivity, getString(R.string.input_pwd_error));
		else {
		    if (Utils.isNull(et_confirm.getText().toString())|| et_confirm.getText().toString().length() < 6)
			Utils.toastShow(parentActivity, getString(R.string.input_confrim_error1));
		    else if (!et_confirm.getText().toString().equals(et_pwd.getText().toString()))
			Utils.toastShow(parentActivity, getString(R.string.input_confrim_error));
		    else
			flag = true;
		}
	    }
	} else {
	    Utils.toastShow(parentActivity, getString(R.string.input_phone_error));
	}

	return flag;

    }

    @Override
    public void onDestroyView() {
	Utils.hideInputMethod(parentActivity, et_phone);
	rpcb = null;
	gcpcb = null;
	// Cancelling stops onTick and onFinish from touching the get-code button after this view is
	// torn down.
	if (mc != null)
	    mc.cancel();
	super.onDestroyView();
    }

    /**
     * Each tick disables the button, shows the seconds left and stores them in leftTime; onFinish
     * restores the enabled idle state. A tick at 59400 ms shows 59, because the division
     * truncates.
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
	    btn_get_code.setText(String.format(getString(R.string.register_countdown), millisUntilFinished / 1000));
	    leftTime = millisUntilFinished / 1000;
	}

    }

}
