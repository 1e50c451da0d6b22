package com.bradetra.anjia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
