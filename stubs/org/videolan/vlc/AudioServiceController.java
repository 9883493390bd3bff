package org.videolan.vlc;

import android.content.Context;

/**
 * Stand-in for VLC's old Java API (a native renderer, not rebuilt here): its audio service, which
 * has nothing to bind to here.
 */
public class AudioServiceController {
	private static final AudioServiceController instance = new AudioServiceController();

	public static AudioServiceController getInstance() {
		return instance;
	}

	public void bindAudioService(Context context) {
	}
}
