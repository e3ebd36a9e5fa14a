package com.lorvalia.gtpin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
