/*
 * Keeps only the application context, taken once in the constructor, so jobs hold no shorter-lived
 * context.
 */
package com.albetor.sdk.auxiliary.app;

import android.content.Context;

/**
 * The application context handed to jobs.
 */
public final class AppContext {

    private final Context context;

    public AppContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context get() {
        return context;
    }
}
