/*
 * Sends a request through the base class and maps the result JSON onto a UserModel with Gson,
 * reporting a failure when mapping throws.
 */
package com.bradetra.anjia.http;

import android.content.Context;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.model.UserModel;
import com.bradetra.anjia.util.SharePreferenceUtil;

/**
 * 
* @ClassName: LoginProtocol 
* @Description: 登陆
*
 */
public class LoginProtocol extends BaseProtocol<UserModel> {
	private SharePreferenceUtil sp;
	public LoginProtocol(Context context) {
		super(context);
		sp = new SharePreferenceUtil(context);
	}

	@Override
	public void getData(HttpRequest.HttpMethod method, String url, RequestParams params,
			IResponseCallback<UserModel> callback) {
		super.getData(method, url, params, callback);
	}

	@Override
	protected UserModel parseJson(String jsonString) {
		UserModel user = null;
		try {
			// Any exception, such as malformed JSON, makes this return null, which the base class
			// turns into a data error on the statusCode path.
			user = new Gson().fromJson(jsonString, UserModel.class);
		} catch (Exception e) {
			return null;
		}
		return user;
	}
}
