/*
 * Sends a login request with a mobile number and password. On success it puts the returned user
 * into the application's shared UserRecord, reports it to a LoginCallback and saves it on a
 * background thread. Callers construct it with the hosting activity, call setLoginCallback, then
 * login. The single response handler built in the constructor serves every login call, and a
 * failure only shows a toast with the server message.
 */
package com.bradetra.anjia.util;

import android.app.Activity;
import android.content.Context;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.http.LoginProtocol;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.model.UserModel;
import com.zbar.lib.CaptureActivity;

public class CheckLogin implements AliTailorClientConstants {

	private Context context;
	private Activity parentActivity;
	private LoginProtocol loginProtocol;
	private LoginCallback callback;
	private IResponseCallback<UserModel> cb;
	private UserRecord userRecord;

	/**
	 * The context must be a MainActivity or CaptureActivity, because parentActivity is used
	 * immediately to reach the application and build LoginProtocol.
	 */
	public CheckLogin(Context context) {
		this.context = context;
		if (context instanceof MainActivity) {
			parentActivity = (MainActivity) context;
		} else if (context instanceof CaptureActivity) {
			parentActivity = (CaptureActivity) context;
		}
		userRecord = ((LocationApplication) parentActivity.getApplication())
				.getUserRecord();
		loginProtocol = new LoginProtocol(parentActivity);
		cb = new IResponseCallback<UserModel>() {

			@Override
			public void onSuccess(UserModel model) {
				UtilsLog.i("tracer", model.getMobile());
				SaveThread saveThread = new SaveThread();
				// The record receives the model and user_name is set to the mobile number before
				// the callback runs. The record's own user name is updated only after the callback
				// returns. setLoginCallback must have been called before any response arrives.
				userRecord.setUser(model);
				model.setUser_name(model.getMobile());
				callback.onSuccess(userRecord);
				userRecord.setUserName(model.getUser_name());
				saveThread.start();
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFailure(ErrorModel error) {
				Utils.toastShow(parentActivity, error.getMsg());
			}
		};
	}

	public void login(String mobile, String pwd) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mobile", mobile);
		params.addQueryStringParameter("pwd", pwd);
		loginProtocol.getData(HttpRequest.HttpMethod.GET, LOGIN, params, cb);
	}

	public void setLoginCallback(LoginCallback callback) {
		this.callback = callback;
	}

	public interface LoginCallback {
		void onSuccess(UserRecord userRecord);

		void onCancle();
	}

	public class SaveThread extends Thread {
		public int msg;

		@Override
		public void run() {
			((LocationApplication) parentActivity.getApplication())
					.setUserRecord(userRecord);
			// Runs on its own thread, so the shared record is stored in the application and saved
			// without blocking the response handler.
			userRecord.save(parentActivity);
		}
	}
}
