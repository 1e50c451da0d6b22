/*
 * Starts the Bluetooth event service whenever this receiver gets any broadcast, regardless of the
 * intent's action or extras.
 */
package com.bradetra.anjia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("debuglog", "============== 收到广播");
		Intent i = new Intent(context,BlueToothEventService.class);
		context.startService(i);
	}

}
