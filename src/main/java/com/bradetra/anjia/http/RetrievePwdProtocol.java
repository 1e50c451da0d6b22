/*
 * Sends a request through the base class and returns a reused DataSourceModel whose info is the
 * "success" value of the result JSON.
 */
package com.bradetra.anjia.http;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.model.DataSourceModel;

import org.json.JSONObject;

public class RetrievePwdProtocol extends BaseProtocol<DataSourceModel<String>> {

	public RetrievePwdProtocol(Context context) {
		super(context);
	}

	@Override
	public void getData(HttpRequest.HttpMethod method, String url, RequestParams params,
			IResponseCallback<DataSourceModel<String>> callback) {
		super.getData(method, url, params, callback);
	}
	/**
	 * One instance is reused across calls. A reply without "success" is reported as a parse failure.
	 */
	public DataSourceModel<String> ds;

	@Override
	protected DataSourceModel<String> parseJson(String jsonString) {
		// ds is created lazily and shared across calls, so a caller still holding an earlier
		// result sees its info overwritten.
		if(ds == null){
			ds = new DataSourceModel<String>();
		}
		try {
			JSONObject jsonO =  new JSONObject(jsonString);
			// getString turns non-string values into text, e.g. true becomes "true".
			ds.info = jsonO.getString("success");
		} catch (Exception e) {
			return null;
		}
		return ds;
	}
}
