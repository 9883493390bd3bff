package it.velreria.vimar.videoentryphone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
