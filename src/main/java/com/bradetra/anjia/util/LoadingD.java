/*
 * Holds at most one loading dialog in a static field. showDialog hides any earlier dialog before
 * creating a new one. hideDialog dismisses the dialog, ignores a failure when its window is
 * already gone, and then clears the reference so that later calls do nothing.
 */
package com.bradetra.anjia.util;

import android.app.Dialog;
import android.content.Context;

import com.bradetra.anjia.R;

/**
 * The one "loading" dialog of the app; hiding it when none shows does nothing.
 */
public class LoadingD {
	private static Dialog dialog;

	public static void showDialog(Context context) {
		hideDialog();
		dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(R.layout.loading_dialog);
		dialog.setCancelable(true);
		dialog.show();
	}

	public static void hideDialog() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (RuntimeException e) {
				// the window it belonged to is gone
			}
			dialog = null;
		}
	}
}
