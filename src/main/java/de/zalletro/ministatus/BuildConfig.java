package de.zalletro.ministatus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
