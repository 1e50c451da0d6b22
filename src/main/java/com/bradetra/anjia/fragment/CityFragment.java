/*
 * Shows a list of cities for the area named in the fragment arguments and stores the tapped city
 * on the shared LocationApplication. onCreateView reads the "name" and "cityjson" arguments,
 * builds the view, parses the JSON array into CityModel items and binds them through CityAdapter.
 * A tap writes the city's name and id to the application, pops this fragment through
 * MainActivity.backFragment and sends a "com.anjia.destroy" broadcast. The activity reference
 * captured in onAttach must be set before onCreateView runs.
 */
package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.adapter.CityAdapter;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.model.CityModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.UtilsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CityFragment extends BaseFragment implements AliTailorClientConstants,View.OnClickListener, AdapterView.OnItemClickListener {

	private RelativeLayout back;

	private MainActivity mactivity;

	private ListView listview;

	private TextView area;

	private String name = "";

	private String cityjson = "";

	/**
	 * Holds the parsed cities in adapter order, so a row position indexes straight into it.
	 */
	private List<CityModel> list;

	String city = "";

	String cityid = "";

	private LocationApplication app;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		mactivity = (MainActivity) activity;
	};
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.city,null);
		// The arguments must be present; a null Bundle would make the next line throw.
		Bundle b = getArguments();
		name = b.getString("name");
		// Keeps the application object so the tap handler can store the selected city where other
		// code can read it.
		app = (LocationApplication) mactivity.getApplication();
		cityjson = b.getString("cityjson");
		initView(v);
		initData();
		return v;
	}

	private void initView(View v){
		listview = (ListView) v.findViewById(R.id.list);
		listview.setOnItemClickListener(this);

		area = (TextView) v.findViewById(R.id.area);
		area.setText(name);

		back = (RelativeLayout) v.findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	private void initData() {
		list = parseJson(cityjson);
		CityAdapter adapter = new CityAdapter(mactivity, list);
		listview.setAdapter(adapter);
		// Replaces the listener registered in initView, so taps reach this handler rather than the
		// fragment's own onItemClick.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Writes the selection before leaving, so the result is already on the application
				// when the previous screen and broadcast receivers respond.
				app.city = list.get(position).getName();
				app.cityid = list.get(position).getId();
				mactivity.backFragment();
				Intent intent = new Intent();
				intent.setAction("com.anjia.destroy");
				mactivity.sendBroadcast(intent);
			}
		});
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.back:
			mactivity.backFragment();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UtilsLog.i("berton", "============ "+list.get(position));
	}

	/**
	 * Expects an array of objects with string "id" and "name" keys; for example
	 * [{"id":"7","name":"A"}] gives one CityModel with id "7" and name "A".
	 */
	private List<CityModel> parseJson(String json) {
		List<CityModel> list = new ArrayList<CityModel>();
		JSONArray jsoncity;
		try {
			jsoncity = new JSONArray(json);

			for (int i = 0; i < jsoncity.length(); i++) {
				CityModel cm = new CityModel();
				cm.setId(jsoncity.getJSONObject(i).getString("id"));
				cm.setName(jsoncity.getJSONObject(i).getString("name"));
				list.add(cm);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}


}
