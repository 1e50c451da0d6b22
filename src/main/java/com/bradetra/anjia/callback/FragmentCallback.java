/*
 * Single-method listener through which a fragment hands a Bundle back to its caller.
 */
package com.bradetra.anjia.callback;

import android.os.Bundle;

public interface FragmentCallback {
	public void call(Bundle bundle);
}
