/*
 * A screen that inflates the kabao layout; its back button calls the host's backFragment.
 */
package com.bradetra.anjia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradetra.anjia.R;

/**
 * 卡包
 */
public class KabaoFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null root, the layout's own root layout parameters are dropped.
		View v = inflater.inflate(R.layout.kabao, null);
		v.findViewById(R.id.back).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			mTabsActivity.backFragment();
		}
	}
}
