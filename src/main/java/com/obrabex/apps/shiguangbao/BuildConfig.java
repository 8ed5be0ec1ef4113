package com.obrabex.apps.shiguangbao;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
