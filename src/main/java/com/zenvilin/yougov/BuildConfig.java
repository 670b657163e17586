package com.zenvilin.yougov;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
