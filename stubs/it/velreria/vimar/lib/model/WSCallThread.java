package it.velreria.vimar.lib.model;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the client of the panel's remote web service, which is not had here: the thread
 * only logs what it would send (action 1: a new recording, 2: a deleted one).
 */
public class WSCallThread extends Thread {
	private static final String TAG = WSCallThread.class.getSimpleName();
	private final int action;
	private final String fileName;

	public WSCallThread(Context context, int action, String fileName) {
		this.action = action;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		Log.i(TAG, "action " + action + " file " + fileName);
	}
}
