/*
 * Lists fixed style names. When one is tapped, it stores the name in the application's model
 * field, pops this fragment and broadcasts "com.anjia.destroy". Fragments registered for that
 * action, such as CarNameFragment and AreaFragment, then pop themselves, unwinding the selection
 * screens.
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

import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.adapter.CarStyleAdapter;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.util.AliTailorClientConstants;

import java.util.ArrayList;
import java.util.List;

public class CarStyleFragment extends BaseFragment implements
		AliTailorClientConstants, View.OnClickListener ,AdapterView.OnItemClickListener{
	private ListView listview;
	private MainActivity mactivity;
	private List<String> list;
	private RelativeLayout back;
	private LocationApplication app;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mactivity=(MainActivity)activity;
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.carstyle, null);
		// The application object is kept so the picked style can be written to its model field.
		app = (LocationApplication) mactivity.getApplication();
		initView(v);
		initData();
		return v;
	}
	private void initView(View v){
		listview = (ListView) v.findViewById(R.id.list); 
		listview.setOnItemClickListener(this);
		back = (RelativeLayout) v.findViewById(R.id.back);
		back.setOnClickListener(this);
	}
	private void initData(){
		list = new ArrayList<String>();
		list.add("宝马X1");
		list.add("宝马X3");
		list.add("宝马X4");
		list.add("宝马X5");
		list.add("宝马X7");
		list.add("宝马470");
		list.add("宝马XX");
		CarStyleAdapter adapter = new CarStyleAdapter(mactivity, list);
		listview.setAdapter(adapter);
		// Replaces the listener set to this in initView, so taps on the list run this handler.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// app.model is where the picked style becomes visible to other screens; it is set
				// before any fragment is popped.
				app.model=list.get(position);
				mactivity.backFragment();
				Intent intent = new Intent();
				// Sent after this fragment has popped itself. Each fragment still registered for
				// the action then calls backFragment, so one pick closes several screens.
				intent.setAction("com.anjia.destroy");  
				mactivity.sendBroadcast(intent);
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			mactivity.backFragment();
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CityFragment cf=new CityFragment();
		Bundle b=new Bundle();
		b.putString("name", list.get(position));
		cf.setArguments(b);
	}
}
