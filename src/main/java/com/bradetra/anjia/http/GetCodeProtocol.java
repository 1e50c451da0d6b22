/*
 * Sends a request through the base class and reads the result JSON into a reused DataSourceModel
 * whose info is the reply's "success" text.
 */
package com.bradetra.anjia.http;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.model.DataSourceModel;

import org.json.JSONObject;

/**
 * 
* @ClassName: GetCodeProtocol 
*
 */
public class GetCodeProtocol extends BaseProtocol<DataSourceModel<String>> {

	public GetCodeProtocol(Context context) {
		super(context);
	}

	@Override
	public void getData(HttpRequest.HttpMethod method, String url, RequestParams params,
			IResponseCallback<DataSourceModel<String>> callback) {
		super.getData(method, url, params, callback);
	}

	DataSourceModel<String> dataS;
	@Override
	protected DataSourceModel<String> parseJson(String jsonString) {
		// dataS is created once and returned on every successful parse, so earlier results share
		// it; a reply without "success" leaves info as the previous call set it.
		if(dataS == null){
			dataS = new DataSourceModel<String>();
		}
		try {
			JSONObject jsonO =  new JSONObject(jsonString);
			if(jsonO.has("success")){
				dataS.info = jsonO.optString("success");
			}
		} catch (Exception e) {
			return null;
		}
		return dataS;
	}

	
	
}
