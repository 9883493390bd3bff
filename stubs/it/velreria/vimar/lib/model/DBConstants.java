package it.velreria.vimar.lib.model;

import android.net.Uri;

/**
 * Stand-in for the panel library's names of its shared data: the call settings and the address
 * on which a change to the missed calls is announced.
 */
public class DBConstants {
	public static final String CALLS_SETTINGS_STATUS = "CALLS_SETTINGS_STATUS";
	public static final String CALLS_SETTINGS_SAVE_ON_SD = "CALLS_SETTINGS_SAVE_ON_SD";
	public static final String CALLS_SETTINGS_ANSWER_DELAY = "CALLS_SETTINGS_ANSWER_DELAY";

	public static final Uri CONTENT_URI_MISSED_CALLS = Uri.parse("content://it.velreria.vimar.lib/missed_calls");
}
