/*
 * Listener for an asynchronous request: onStart fires first, then either onFailure with an
 * ErrorModel or onSuccess with the result. Overriding the progress hook onLoading is optional.
 */
package com.bradetra.anjia.callback;

import com.bradetra.anjia.model.ErrorModel;

public abstract class IResponseCallback<T> {
	public abstract void onStart();

	public abstract void onFailure(ErrorModel model);

	public abstract void onSuccess(T t);

	public void onLoading(long total, long current, boolean isUploading) {

	}
}
