package com.dornefen.indrive;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
