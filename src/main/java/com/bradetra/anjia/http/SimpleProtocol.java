/*
 * A BaseProtocol whose parse step returns the reply text unchanged, leaving the parsing to the
 * caller.
 */
package com.bradetra.anjia.http;

import android.content.Context;

/**
 * Hands the reply's text on as it came; the caller parses it.
 */
public class SimpleProtocol extends BaseProtocol<String> {
	public SimpleProtocol(Context context) {
		super(context);
	}

	@Override
	protected String parseJson(String jsonString) {
		return jsonString;
	}
}
