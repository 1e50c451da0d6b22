/*
 * Lists ten car entries built locally and opens a CarStyleFragment when one is tapped. Like
 * AreaFragment, it registers a receiver for "com.anjia.destroy" that pops this fragment, so a pick
 * in CarStyleFragment also closes this screen. The receiver is unregistered in onDestroyView, and
 * the back button pops the fragment.
 */
package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.adapter.CarNameAdapter;
import com.bradetra.anjia.model.CarModel;
import com.bradetra.anjia.util.AliTailorClientConstants;

import java.util.ArrayList;
import java.util.List;

public class CarNameFragment extends BaseFragment implements
		AliTailorClientConstants, View.OnClickListener ,AdapterView.OnItemClickListener{
	private ListView listview;
	private MainActivity mactivity;
	private RelativeLayout back;
	private BroadcastReceiver br;
	private List<CarModel> list;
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
		View v=inflater.inflate(R.layout.carname, null);
		br = new BroadcastReceiver() {  
            @Override  
            public void onReceive(Context context, Intent intent) {  
                mactivity.backFragment();
            }  
        }; 
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.anjia.destroy");  
        // Each onCreateView registers a fresh receiver, and the matching unregister in
        // onDestroyView keeps at most one active per view.
        mactivity.registerReceiver(br, filter);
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
		list = new ArrayList<CarModel>();
		// Ids run from "0" to "9", each name gets its index appended, and all items share one
		// image URL.
		for(int i=0;i<10;i++){
			CarModel cm =new CarModel();
			cm.setId(i+"");
			cm.setName("宝马"+i);
			cm.setImgurl("http://pic.58pic.com/01/16/82/46bOOOPIC86.jpg");
			list.add(cm);
		}
		CarNameAdapter adapter = new CarNameAdapter(mactivity, list);
		listview.setAdapter(adapter);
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
		// The tapped position is not passed on; CarStyleFragment builds its own fixed list.
		CarStyleFragment cf=new CarStyleFragment();
		mactivity.changeFragment(cf);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mactivity.unregisterReceiver(br);
	}
}
