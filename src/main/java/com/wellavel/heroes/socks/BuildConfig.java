package com.wellavel.heroes.socks;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
