/*
 * Sends a request through the base class and answers with a UserModel built locally, not filled
 * from the reply's fields.
 */
package com.bradetra.anjia.http;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.model.UserModel;

import org.json.JSONObject;

/**
 * 
* @ClassName: RegisterProtocol 
* @Description: 注册
*
 */
public class RegisterProtocol extends BaseProtocol<UserModel> {

	public RegisterProtocol(Context context) {
		super(context);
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
			// The model exists before parsing, so even malformed JSON returns it non-null and the
			// base class reports success.
			user = new UserModel();
			JSONObject jsonO =  new JSONObject(jsonString);
			if(jsonO.has("user")){
				jsonO.getJSONObject("user");
			}
		} catch (Exception e) {
		}
		return user;
	}

	
	
}
