/*
 * Single-method listener through which a view passes a Bundle back to its caller.
 */
package com.bradetra.anjia.callback;

import android.os.Bundle;

public interface ViewCallback {
	public void call(Bundle bundle);
}
