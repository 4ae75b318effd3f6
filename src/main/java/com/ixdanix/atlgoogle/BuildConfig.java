package com.ixdanix.atlgoogle;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
