/*
 * Holds the name prefix and extension of recorded missed-call video files.
 */
package it.velreria.vimar.videoentryphone.utils;

public class Constants {
    public static final String MISSED_CALLS_PREFIX = "VIMAR_VIDEO_";
    public static final String MISSED_CALLS_EXTENSION = ".mp4";

}
