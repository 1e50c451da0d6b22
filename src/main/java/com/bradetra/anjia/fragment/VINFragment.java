/*
 * Looks up the vehicle styles the server returns for a VIN and submits the one the user picks.
 * onCreateView reads main_vin and engine_no from the arguments. initViews then builds the list
 * around stylelist, and initData creates both request callbacks before it starts the first lookup,
 * so the views exist before any response arrives. The refresh button repeats the lookup with the
 * edited text. A row selection reaches MyHandler, which records pos and submits that style. Both
 * callbacks log in again with the stored credentials on error code 1005 and then retry their
 * request.
 */
package com.bradetra.anjia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.adapter.VinAdapter;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.callback.IResponseCallback;
import com.bradetra.anjia.http.SimpleProtocol;
import com.bradetra.anjia.model.CarStyleModel;
import com.bradetra.anjia.model.ErrorModel;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.CheckLogin;
import com.bradetra.anjia.util.LoadingD;
import com.bradetra.anjia.util.Utils;
import com.bradetra.anjia.util.UtilsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class VINFragment extends BaseFragment implements
		AliTailorClientConstants, View.OnClickListener {

	private MainActivity parentActivity;
	private UserRecord userRecord;

	private TextView vintext;
	private TextView stylevalue;
	private EditText vinvalue;
	private Button refresh;

	private ListView list;
	private VinAdapter adapter;
	private List<CarStyleModel> stylelist;
	/**
	 * VIN of the last successful lookup; commitVIN always sends this value, not the current text
	 * of the input field.
	 */
	private String main_vin = "";
	/**
	 * VIN of the lookup in flight. Only vinCallback.onSuccess copies it into main_vin, so a failed
	 * lookup leaves the submitted VIN unchanged.
	 */
	private String searchedVin = "";
	private LocationApplication app;
	private int screenWidth = 0;
	private CheckLogin loginChecker;

	/**
	 * Index into stylelist of the last selected row. It stays -1 until MyHandler receives a
	 * selection, and commitCallback indexes stylelist with it.
	 */
	private int pos = -1;

	private SimpleProtocol vinProtocol;
	private SimpleProtocol commitProtocol;
	private IResponseCallback<String> vinCallback;
	private IResponseCallback<String> commitCallback;

	private MyHandler handler;
	private String engine_no = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		parentActivity = (MainActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.vin, null);
		userRecord = ((LocationApplication) parentActivity.getApplication())
				.getUserRecord();
		app = (LocationApplication) parentActivity.getApplication();
		Bundle args = getArguments();

		DisplayMetrics dm = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		// getArguments must not return null here, or this call throws; a missing key leaves the
		// field null.
		main_vin = args.getString("main_vin");
		engine_no = args.getString("engine_no");

		// Created before initViews because the adapter is constructed with this handler.
		handler = new MyHandler();

		initViews(v);
		initData();

		return v;
	}

	private void initViews(View v) {
		refresh = (Button) v.findViewById(R.id.refresh);
		vinvalue = (EditText) v.findViewById(R.id.vinvalue);

		vintext = (TextView) v.findViewById(R.id.vintext);

		list = (ListView) v.findViewById(R.id.list);
		// The adapter's backing list. The callbacks clear and refill this same instance and then
		// notify, so the field must not be reassigned.
		stylelist = new ArrayList<CarStyleModel>();
		adapter = new VinAdapter(parentActivity, stylelist, handler);
		list.setAdapter(adapter);

		stylevalue = (TextView) v.findViewById(R.id.stylevalue);

		refresh.setOnClickListener(this);

	}

	private void initData() {
		vinvalue.setText(main_vin);
		loginChecker = new CheckLogin(parentActivity);

		vinProtocol = new SimpleProtocol(parentActivity);
		vinCallback = new IResponseCallback<String>() {

			@Override
			public void onSuccess(String response) {
				UtilsLog.i("berton", response);
				LoadingD.hideDialog();
				main_vin = searchedVin;
				// The list is cleared before parsing, so a JSONException part way through leaves
				// only the rows parsed so far, and the adapter is not notified in that case.
				stylelist.clear();
				try {
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each array element is read back as a string and parsed on its own into a
						// CarStyleModel; its selection flag always starts false.
						CarStyleModel cs = new Gson().fromJson(
								jsonArray.getString(i), CarStyleModel.class);
						cs.setSelected(false);
						stylelist.add(cs);
					}
					// The header shows PP and CXI of the first style; an empty array leaves the
					// previous header text in place.
					if (stylelist.size() > 0) {
						stylevalue.setText("您的车型 : "
								+ stylelist.get(0).getPP() + " - "
								+ stylelist.get(0).getCXI());
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(parentActivity);
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				// On code 1005 no toast appears; the retry after login uses the current text of
				// vinvalue rather than searchedVin.
				if (errorModel.getCode() != 1005) {
					Utils.toastShow(parentActivity, errorModel.getMsg());
				}
				LoadingD.hideDialog();

				if (errorModel.getCode() == 1005) {// token_error
					loginChecker
							.setLoginCallback(new CheckLogin.LoginCallback() {

								@Override
								public void onSuccess(UserRecord record) {
									getVIN(vinvalue.getText().toString());
								}

								@Override
								public void onCancle() {

								}
							});
					loginChecker.login(userRecord.getUserName(),
							userRecord.getPwd());
				}

			}

		};

		commitProtocol = new SimpleProtocol(parentActivity);
		commitCallback = new IResponseCallback<String>() {

			@Override
			public void onSuccess(String response) {
				LoadingD.hideDialog();
				Utils.toastShow(parentActivity, "提交成功！");
				// Clearing every flag before marking pos leaves exactly one selected row.
				changestatus();
				stylelist.get(pos).setSelected(true);
				adapter.notifyDataSetChanged();

				mTabsActivity.backFragment();
				mTabsActivity.changeFragment(new InformationFragment());
			}

			@Override
			public void onStart() {
				LoadingD.showDialog(parentActivity);
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
				LoadingD.hideDialog();
				if (errorModel.getCode() != 1005) {
					Utils.toastShow(parentActivity, errorModel.getMsg());
				}

				if (errorModel.getCode() == 1005) {// token_error
					loginChecker
							.setLoginCallback(new CheckLogin.LoginCallback() {

								@Override
								public void onSuccess(UserRecord record) {
									// The retry resubmits the same row at pos with main_vin.
									commitVIN(stylelist.get(pos), main_vin);
								}

								@Override
								public void onCancle() {

								}
							});
					loginChecker.login(userRecord.getUserName(),
							userRecord.getPwd());
				}
			}
		};

		// The first lookup uses the VIN passed in the arguments.
		getVIN(main_vin);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			getVIN(vinvalue.getText().toString());
			break;
		default:
			break;
		}
	}

	private void getVIN(String vin) {
		// Kept so that onSuccess can adopt it as main_vin.
		searchedVin = vin;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("vinNum", vin);
		// The token is read from userRecord on every call rather than stored in this fragment.
		params.addQueryStringParameter("token",
				userRecord.getUser().getToken());

		vinProtocol.getData(HttpRequest.HttpMethod.GET,
				"http://203.0.113.10/ajwebsite/index.php/api/user/searchfromliyang",
				params, vinCallback);
	}

	private void commitVIN(CarStyleModel cm, String vin) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("vinNum", vin);
		params.addQueryStringParameter("token",
				userRecord.getUser().getToken());
		params.addQueryStringParameter("CJ", cm.getCJ());
		params.addQueryStringParameter("PP", cm.getPP());
		params.addQueryStringParameter("CXI", cm.getCXI());
		params.addQueryStringParameter("CX", cm.getCX());
		params.addQueryStringParameter("XSMC", cm.getXSMC());
		params.addQueryStringParameter("NK", cm.getNK());
		params.addQueryStringParameter("PFBZ", cm.getPFBZ());
		params.addQueryStringParameter("CLLX", cm.getCLLX());
		params.addQueryStringParameter("ZDJG", cm.getZDJG());
		// engine_no comes from the fragment arguments and is sent along with the style fields.
		params.addQueryStringParameter("engineNum", engine_no);

		commitProtocol.getData(HttpRequest.HttpMethod.GET,
				"http://203.0.113.10/ajwebsite/index.php/api/user/submitcarinfo",
				params, commitCallback);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 carries the row index; stylelist.get throws if it is out of range.
				pos = msg.arg1;
				UtilsLog.i("berton", "=========berton id ======" + pos);
				CarStyleModel cm = stylelist.get(pos);
				// app.model is set before the request, so it holds the choice even if the
				// submission fails.
				app.model = cm.getPP() + " - " + cm.getCXI();
				commitVIN(cm, main_vin);
				break;

			}
			super.handleMessage(msg);
		}
	}

	private void changestatus() {
		for (int i = 0; i < stylelist.size(); i++) {
			stylelist.get(i).setSelected(false);
		}
	}
}
