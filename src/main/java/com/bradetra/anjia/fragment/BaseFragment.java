package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bradetra.anjia.MainActivity;

/**
 * Base of every screen: knows the MainActivity that hosts it.
 */
public class BaseFragment extends Fragment {
	/** What a screen is asked to do from outside. */
	public enum MethodType {
		BACK
	}

	protected MainActivity mTabsActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mTabsActivity = (MainActivity) activity;
	}

	public void outMethod(Object o, MethodType methodType) {
	}
}
