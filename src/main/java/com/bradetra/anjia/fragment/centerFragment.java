/*
 * Shows the account page: it greets the stored user name, shows the hongbao view only for users
 * without a car number, and routes row clicks to other fragments through MainActivity. onAttach
 * keeps the host activity before onCreateView runs. onCreateView clears the application state,
 * reads userRecord and only then builds the views, because initView reads that record. The logout
 * row opens a confirmation dialog built in exitdialog.
 */
package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradetra.anjia.MainActivity;
import com.bradetra.anjia.R;
import com.bradetra.anjia.app.LocationApplication;
import com.bradetra.anjia.app.UserRecord;
import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.SharePreferenceUtil;
import com.bradetra.anjia.view.LogoutDialog;

public class centerFragment extends BaseFragment implements
		AliTailorClientConstants, View.OnClickListener {

	private RelativeLayout back;
	private RelativeLayout setinfolayout;
	private RelativeLayout kabaolayout;
	private RelativeLayout logoutlayout;

	private TextView username;
	private TextView hongbao;

	private UserRecord userRecord;
	private LocationApplication app;

	private MainActivity mactivity;
	private SharePreferenceUtil preferenceUtil;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a MainActivity; any other host throws
		// ClassCastException.
		mactivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.center, null);

		app = (LocationApplication) getActivity().getApplication();
		// clear runs every time the view is created, before userRecord is read.
		app.clear();
		userRecord = app.getUserRecord();
		preferenceUtil = new SharePreferenceUtil(mactivity);

		initView(v);
		initData();

		return v;
	}

	private void initView(View v) {
		username = (TextView) v.findViewById(R.id.username);
		// userRecord must be set before initView runs, since it is read here.
		username.setText("欢迎 , " + userRecord.getUserName());

		setinfolayout = (RelativeLayout) v.findViewById(R.id.setinfolayout);
		kabaolayout = (RelativeLayout) v.findViewById(R.id.kabaolayout);
		logoutlayout = (RelativeLayout) v.findViewById(R.id.logoutlayout);
		hongbao = (TextView) v.findViewById(R.id.hongbao);

		setinfolayout.setOnClickListener(this);
		kabaolayout.setOnClickListener(this);
		logoutlayout.setOnClickListener(this);

		back = (RelativeLayout) v.findViewById(R.id.back);

		back.setOnClickListener(this);

		// hongbao is visible when there is no user object or its car number is null, and hidden
		// otherwise.
		if (userRecord.getUser() != null
				&& userRecord.getUser().getCarnum() != null) {
			hongbao.setVisibility(View.GONE);
		} else {
			hongbao.setVisibility(View.VISIBLE);
		}

	}

	private void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// back is wired to the same listener as the menu rows, so all clicks pass through this
			// switch.
			mactivity.backFragment();
			break;
		case R.id.setinfolayout:
			InformationFragment info = new InformationFragment();
			mactivity.changeFragment(info);
			break;
		case R.id.kabaolayout:
			KabaoFragment kabaof = new KabaoFragment();
			mactivity.changeFragment(kabaof);
			break;
		case R.id.logoutlayout:
			exitdialog();
			break;
		default:
			break;
		}
	}

	protected void exitdialog() {
		final LogoutDialog dialog = new LogoutDialog(mactivity, "确认退出吗？", "取消",
				"确认");
		dialog.setConfirmOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCancelOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				userRecord.setPwd("");
				userRecord.getUser().clearAll();
				userRecord.setUserName("");

				userRecord.save(mactivity);

				mactivity.changeFragment(new LoginFragment(), true);
			}
		});
		dialog.show();
	}

}
