/*
 * Runs as a sticky, unbound service whose only work is a broadcast receiver, registered on create
 * and removed on destroy. The receiver accepts vendor-specific headset events and a custom action;
 * when the event carries command +XEVENT with arguments 1, 9, 1 as a set command, it broadcasts a
 * custom action and opens MainActivity.
 */
package com.bradetra.anjia;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.bradetra.anjia.util.AliTailorClientConstants;
import com.bradetra.anjia.util.UtilsLog;

public class BlueToothEventService extends Service implements
		AliTailorClientConstants {
	private static final String TAG = "BlueToothEventService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so if the system kills the process the service is recreated and onCreate
		// registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate!");
		super.onCreate();

		// 动态注册蓝牙唤醒消息广播
		IntentFilter intentfilter = new IntentFilter();
		intentfilter
				.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
		intentfilter.addAction("com.jia.lanya");
		// Only the intent's categories must appear in the filter, so a plain custom-action
		// broadcast with no category still matches.
		intentfilter.addCategory("android.bluetooth.headset.intent.category.companyid." + Integer.toString(BluetoothAssignedNumbers.PLANTRONICS));
		// Senders must hold the Bluetooth permission for their broadcasts to reach this receiver.
		registerReceiver(myBroadcastReceiver, intentfilter, Manifest.permission.BLUETOOTH, null);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy!");
		super.onDestroy();

		unregisterReceiver(myBroadcastReceiver);
	}

	private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "BroadcastReceiver onReceive!");
			String action = intent.getAction();
			if ("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals(action) || (action != null && action.endsWith("com.jia.lanya"))) {
				String cmd;
				Object args;
				int cmdType;
				// Unparcelling extras can throw a runtime exception; such an event is logged and
				// dropped.
				try {
					cmd = intent.getStringExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_CMD");
					args = intent.getSerializableExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
					cmdType = intent.getIntExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE", 0);
				} catch (RuntimeException e) {
					Log.w(TAG, "Unreadable headset event extras", e);
					return;
				}
				// A missing or non-array args value becomes null and fails the check below.
				Object[] cmdArgs = args instanceof Object[] ? (Object[]) args : null;

				// Each argument must be a boxed Integer; a Long 1 would not match.
				if ("+XEVENT".equals(cmd) && cmdArgs != null && cmdArgs.length == 3
						&& Integer.valueOf(1).equals(cmdArgs[0])
						&& Integer.valueOf(9).equals(cmdArgs[1])
						&& Integer.valueOf(1).equals(cmdArgs[2])
						&& cmdType == BluetoothHeadset.AT_CMD_TYPE_SET) {
					startMainActivity(context);
				}
			}
		}

		private void startMainActivity(Context context) {
			UtilsLog.i("devtag", "================拉起来");
			Intent intent = new Intent();
			intent.setAction("com.anjia.tts");
			context.sendBroadcast(intent);
			Intent mIntent = new Intent();
			mIntent.setClass(context, MainActivity.class);
			mIntent.putExtra("value", "yuyin");
			// Needed because the context is not an activity; starting an activity from it without
			// a new task throws.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
	};
}
