/*
 * Sends one HTTP request per getData call through xUtils and turns the reply into a typed result
 * for an IResponseCallback. Replies carrying a non-blank "type" go whole to the subclass's
 * parseJson. Otherwise a statusCode of 0 becomes an error read from "error", and any other status
 * has its "result" string parsed. Parse errors, null parse results on the status path and network
 * failures reach the callback's onFailure as an ErrorModel. A server error code of 100 also sends
 * a "no_login" broadcast through the stored Context.
 */
package com.bradetra.anjia.http;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.R;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.UtilsLog;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProtocol<T> implements AliTailorClientConstants,ErrorConstants {
	protected WeakReference<IResponseCallback<T>> mTarget;
	private IResponseCallback<T> target;
	protected Context context;
	protected HttpUtils http;
	protected String cacheUrl;
	public BaseProtocol(Context context) {
		this.context = context;
	}
	/**
	 * cacheUrl is rebuilt only when params has query pairs, e.g. url "/login" with name=a b and
	 * id=7 gives "/login?name=a+b&id=7"; otherwise it keeps the previous call's value.
	 */
	public void getData(HttpRequest.HttpMethod method, String url, RequestParams params,
			final IResponseCallback<T> callback) {
		UtilsLog.d("====", ""+url);
		mTarget = new WeakReference<IResponseCallback<T>>(callback);
		if(params!=null){
			List<NameValuePair> lparams = params.getQueryStringParams();
			if(lparams!=null){
				cacheUrl = url+"?"+URLEncodedUtils.format(lparams, "UTF-8");
			}
		}
		UtilsLog.d("====", ""+cacheUrl);
		UtilsLog.d("berton",""+cacheUrl);
		target = mTarget.get();
		if(target!=null){
			// A new HttpUtils with a 15 * 1000 = 15000 ms timeout is built for each call, so the
			// http field holds only the latest one.
			http = new HttpUtils(15 * 1000);
			http.send(method,url,params,new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(target!=null){
						try {
							JSONObject jsonResult = new JSONObject(responseInfo.result);
							UtilsLog.d("====", "新数据==="+jsonResult);
							UtilsLog.i("berton", "新数据==="+jsonResult);
							if(jsonResult.has("type")){
								// With a non-blank type the whole reply is parsed and handed to
								// onSuccess, even if parseJson returns null.
								if(jsonResult.getString("type")!=null&&!jsonResult.getString("type").trim().equals("")){
									target.onSuccess(parseJson(jsonResult.toString()));
								}else{
									ErrorModel errorModel = new ErrorModel();
									errorModel.setCode(ErrorConstants.JSONException);
									errorModel.setMsg("识别失败");
									target.onFailure(errorModel);										
								}
							}else{
								// getInt throws JSONException when statusCode is missing, and the
								// catch below reports that as a data error.
								if(jsonResult.getInt("statusCode") == 0){
									JSONObject jsonError = jsonResult.getJSONObject("error");
									ErrorModel errorModel = new Gson().fromJson(jsonError.toString(), ErrorModel.class);
									// Code 100 from the server sends the no_login broadcast before
									// the failure is delivered.
									if(errorModel.getCode()==100){
										sendBroadcast(); 
									}
									target.onFailure(errorModel);
								}else{
									T t = parseJson(jsonResult.getString("result"));
									UtilsLog.i("berton", "过滤之后新数据==="+jsonResult.getString("result"));
	
									if(t != null){
										target.onSuccess(t);
									} else {
										ErrorModel errorModel = new ErrorModel();
										errorModel.setCode(ErrorConstants.JSONException);
										errorModel.setMsg(ErrorConstants.JSONException_MSG);
										target.onFailure(errorModel);
									}
								}
							}
						} catch (JSONException e) {
							ErrorModel errorModel = new ErrorModel();
							errorModel.setCode(ErrorConstants.JSONException);
							errorModel.setMsg(ErrorConstants.JSONException_MSG);
							target.onFailure(errorModel);
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if(target!=null){
						ErrorModel errorModel = new ErrorModel();
						errorModel.setCode(error.getExceptionCode());
						// The HTTP exception code is kept, but the message is always the app's
						// connect_server_error text.
						errorModel.setMsg(context.getString(R.string.connect_server_error));
						target.onFailure(errorModel);
					}
				}

				@Override
				public void onStart() {
					super.onStart();
					if(target!=null){
						target.onStart();
					}
				}
				
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					if(target!=null){ 
						target.onLoading(total, current, isUploading);
					}					
				}
			});
		}
	}
	
	private void sendBroadcast() {

		Intent intent = new Intent("no_login");
		intent.putExtra("no_login", "no_login");
		context.sendBroadcast(intent);
	}
	/**
	 * Returning null signals a parse failure on the statusCode path.
	 */
	protected abstract T parseJson(String jsonString);
}
