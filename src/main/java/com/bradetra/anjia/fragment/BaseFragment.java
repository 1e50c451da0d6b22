/*
 * Base class for the app's fragments. onAttach keeps the host as a MainActivity for subclasses to
 * use. outMethod is an empty hook that subclasses override for requests from outside, such as
 * BACK. askLocation answers a web page's location request through a dialog.
 */
package com.bradetra.anjia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.webkit.GeolocationPermissions;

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
		// The cast throws if the fragment is attached to any other activity.
		mTabsActivity = (MainActivity) activity;
	}

	public void outMethod(Object o, MethodType methodType) {
	}

	/** Asks the user whether a web page may use the location, for this request only. */
	protected void askLocation(final String origin, final GeolocationPermissions.Callback callback) {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// retain is false, so the answer holds for this request only and is not remembered
				// for the origin.
				callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
			}
		};
		new AlertDialog.Builder(getActivity()).setMessage(origin + " 请求获取您的位置")
				.setPositiveButton("允许", answer).setNegativeButton("拒绝", answer).setCancelable(false).show();
	}
}
