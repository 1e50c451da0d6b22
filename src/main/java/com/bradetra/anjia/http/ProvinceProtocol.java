/*
 * Sends a request through the base class and builds a list of ProvinceModel from the result JSON.
 * Each entry in "allprovinces" supplies an id and a name. Its city data is the value stored under
 * that id in the "allcitys" object, kept as a string.
 */
package com.bradetra.anjia.http;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.model.DataSourceModel;
import com.bradetra.anjia.model.ProvinceModel;
import com.bradetra.anjia.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvinceProtocol extends BaseProtocol<DataSourceModel<ProvinceModel>> {
	private SharePreferenceUtil sp;
	public ProvinceProtocol(Context context) {
		super(context);
		sp = new SharePreferenceUtil(context);
	}

	@Override
	public void getData(HttpRequest.HttpMethod method, String url, RequestParams params,
			IResponseCallback<DataSourceModel<ProvinceModel>> callback) {
		super.getData(method, url, params, callback);
	}

	/**
	 * One instance is reused across calls. If parsing fails, the list from the last successful
	 * parse stays; with none, null reports the failure.
	 */
	public DataSourceModel<ProvinceModel> dataSource;
	@Override
	protected DataSourceModel<ProvinceModel> parseJson(String jsonString) {
		if(dataSource == null){
			dataSource = new DataSourceModel<ProvinceModel>();
		}
		try {
			List<ProvinceModel> provinces = new ArrayList<ProvinceModel>();
			JSONObject json = new JSONObject(jsonString);
			JSONArray jsonpro = json.getJSONArray("allprovinces");
			JSONObject jsoncity = json.getJSONObject("allcitys");
			// E.g. allprovinces [{"id":"11","name":"A"}] with allcitys {"11":[...]} yields one
			// province whose cityjson is that array's text; an id absent from allcitys throws and
			// aborts the whole parse.
			for(int i=0; i<jsonpro.length(); i++) {
				ProvinceModel prov = new ProvinceModel();
				prov.setId(jsonpro.getJSONObject(i).getString("id"));
				prov.setName(jsonpro.getJSONObject(i).getString("name"));
				prov.setCityjson(jsoncity.getString(prov.getId()));
				provinces.add(prov);
			}
			// The list is replaced only after every entry parses, so a partial list is never
			// stored.
			dataSource.list = provinces;
		} catch (Exception e) {
		}
		return dataSource.list == null ? null : dataSource;
	}
}
