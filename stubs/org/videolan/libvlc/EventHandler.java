package org.videolan.libvlc;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Stand-in for LibVLC's old Java API (a native renderer, not rebuilt here): the one list of
 * handlers that the player's events go to.
 */
public class EventHandler {
	private static final EventHandler instance = new EventHandler();
	private final ArrayList<Handler> handlers = new ArrayList<Handler>();

	public static EventHandler getInstance() {
		return instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public synchronized void removeHandler(Handler handler) {
		handlers.remove(handler);
	}
}
