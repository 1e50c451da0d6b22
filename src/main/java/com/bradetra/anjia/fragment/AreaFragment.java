/*
 * Shows a list of provinces fetched from a server and opens a CityFragment for the tapped one.
 * onCreateView registers a receiver for "com.anjia.destroy" that pops this fragment. initView then
 * wires the list and back button, and initData builds the adapter and the request callback and
 * sends the request when the list is empty. The callback appends results to the shared list, drops
 * repeated ids and refreshes the adapter. A failure with code 1005 logs in again with the stored
 * credentials and retries. The receiver is unregistered in onDestroyView.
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

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.adapter.AreaAdapter;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.http.ProvinceProtocol;
import com.bradetra.anjia.model.DataSourceModel;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.model.ProvinceModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.CheckLogin;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.UtilsLog;

import java.util.ArrayList;
import java.util.List;

public class AreaFragment extends BaseFragment implements
		AliTailorClientConstants, View.OnClickListener ,AdapterView.OnItemClickListener{
	private ListView listview;
	private MainActivity mactivity;
	private List<ProvinceModel> list;
	private AreaAdapter adapter;
	private ProvinceProtocol provinceProtocol;
	private IResponseCallback<DataSourceModel<ProvinceModel>> provinceCallback;
	private RelativeLayout back;
	private LocationApplication app;
	private UserRecord urd;
	private CheckLogin loginChecker;
	private BroadcastReceiver br;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mactivity=(MainActivity)activity;
		// The list is created on attach, not with the view, so the adapter and callback share one
		// instance that survives view rebuilds while the fragment stays attached.
		list = new ArrayList<ProvinceModel>();
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.area, null);
		br = new BroadcastReceiver() {  
            @Override  
            public void onReceive(Context context, Intent intent) {  
                UtilsLog.i("berton","收到广播==================");
                mactivity.backFragment();
            }  
        }; 
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.anjia.destroy");  
        // Registered on the activity, so it must be matched by the unregisterReceiver in
        // onDestroyView. CarStyleFragment sends this action after a pick.
        mactivity.registerReceiver(br, filter);
		loginChecker = new CheckLogin(mactivity);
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
		adapter = new AreaAdapter(mactivity, list);
		listview.setAdapter(adapter);
		app = (LocationApplication) mactivity.getApplication();
		urd = app.getUserRecord();
		provinceProtocol =new ProvinceProtocol(mactivity);
		provinceCallback=new IResponseCallback<DataSourceModel<ProvinceModel>>(){
				@Override
				public void onStart() {
					LoadingD.showDialog(mactivity);	
				}

				@Override
				public void onSuccess(DataSourceModel<ProvinceModel> t) {
					LoadingD.hideDialog();
					list.addAll(t.list);
					// removeDuplicateWithOrder edits the list in place and returns that same
					// object, so the field still refers to the list handed to AreaAdapter.
					// Assigning a new list here would leave the adapter showing stale rows.
					list=removeDuplicateWithOrder(list);
					UtilsLog.i("berton","============"+t.list.size()+(t.list.isEmpty()?"":t.list.get(0).getName()));
					adapter.notifyDataSetChanged();
					
				}
				@Override
				public void onFailure(ErrorModel errorModel) {
					LoadingD.hideDialog();
					// Only code 1005 starts a re-login; other failures just hide the dialog. On
					// login success, getProvince resends with the same callback.
					if(errorModel.getCode()==1005){
						loginChecker.setLoginCallback(new CheckLogin.LoginCallback() {
							@Override
							public void onSuccess(UserRecord userRecord) {
								getProvince();
							}
							@Override
							public void onCancle() {
								
							}
						});
						loginChecker.login(urd.getUserName(), urd.getPwd());
					}
					
				}};
		// Because the list outlives the view, a rebuilt view reuses the loaded items and sends no
		// second request.
		if(list == null || list.size()==0){
			getProvince();
		}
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
	public void onDestroyView() {
		super.onDestroyView();
		mactivity.unregisterReceiver(br);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CityFragment cf=new CityFragment();
		Bundle b=new Bundle();
		b.putString("name", list.get(position).getName());
		// CityFragment receives the tapped province's name and its cityjson string as arguments.
		b.putString("cityjson", list.get(position).getCityjson());
		cf.setArguments(b);
		mactivity.changeFragment(cf);
	}
	private void getProvince(){
		RequestParams params = new RequestParams();
		// The request needs the stored user's token. urd is set in initData, so getProvince works
		// only after initData has run.
		params.addQueryStringParameter("token", urd.getUser().getToken());
		provinceProtocol.getData(HttpRequest.HttpMethod.GET,
				"http://203.0.113.10/ajwebsite/index.php/api/user/getprovincecity",
				params, provinceCallback);
	}
	/**
	 * For each index i, walks j from the end down to i+1 and removes any item whose getId equals
	 * item i's, keeping first occurrences in their order. Example: ids [1,2,1,3,2]; i=0 removes
	 * index 2, giving [1,2,3,2]; i=1 removes index 3, giving [1,2,3]. Counting j downward means a
	 * removal never shifts an index still to be checked. The cost is quadratic, and a null getId
	 * throws.
	 */
	public static List<ProvinceModel> removeDuplicateWithOrder(List<ProvinceModel> list) {  
	    for ( int i = 0 ; i < list.size() - 1 ; i ++ ) {  
	        for ( int j = list.size() - 1 ; j > i; j -- ) {  
	        	if (list.get(j).getId().equals(list.get(i).getId())) {  
	                list.remove(j);  
	            }  
	        }  
	    }  
	    return list;  
	} 
}
