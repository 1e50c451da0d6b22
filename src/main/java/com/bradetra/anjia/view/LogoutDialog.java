/*
 * A dialog in the rounded style whose message and two button labels are set at construction. The
 * caller attaches click handlers through the two setters, and those handlers must dismiss the
 * dialog themselves, since nothing here does.
 */
package com.bradetra.anjia.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bradetra.anjia.R;

/**
 * 退出确认框：提示文字和两个按钮，按钮文字与点击事件由调用者给出。
 */
public class LogoutDialog extends Dialog {
	private TextView confirm;
	private TextView cancel;

	public LogoutDialog(Context context, String message, String confirmText, String cancelText) {
		super(context, R.style.dialog_round);
		setContentView(R.layout.logout_dialog);
		((TextView) findViewById(R.id.customdialog_message)).setText(message);
		// The buttons are kept as fields so the listener setters can reach them after
		// construction.
		confirm = (TextView) findViewById(R.id.customdialog_confirm);
		cancel = (TextView) findViewById(R.id.customdialog_cancel);
		confirm.setText(confirmText);
		cancel.setText(cancelText);
	}

	public void setConfirmOnClickListener(View.OnClickListener listener) {
		confirm.setOnClickListener(listener);
	}

	public void setCancelOnClickListener(View.OnClickListener listener) {
		cancel.setOnClickListener(listener);
	}
}
