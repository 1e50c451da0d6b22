/*
 * A cancellable dialog in the loading style using the dingweidialog layout, with the given text
 * set on its message view at construction.
 */
package com.bradetra.anjia.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bradetra.anjia.R;

/**
 * 定位等待框：显示传入的提示文字，可取消。
 */
public class DinweiDialog extends Dialog {

	public DinweiDialog(Context context, String message) {
		super(context, R.style.loading_dialog);
		setContentView(R.layout.dingweidialog);
		((TextView) findViewById(R.id.message)).setText(message);
		setCancelable(true);
	}
}
