package org.videolan.libvlc;

import android.util.Log;
import android.view.Surface;

/**
 * Stand-in for LibVLC's old Java API (a native renderer, not rebuilt here): it logs under the tag
 * "LibVLC" the stream it is asked to play and the surface it is given, and renders nothing.
 */
public class LibVLC {
	private static final String TAG = "LibVLC";
	private boolean iomx = false;

	public boolean useIOMX() {
		return iomx;
	}

	public void setIomx(boolean iomx) {
		this.iomx = iomx;
	}

	public void readMedia(String mrl, boolean novideo) {
		Log.i(TAG, "readMedia " + mrl);
	}

	public void attachSurface(Surface surface, IVideoPlayer player, int width, int height) {
		Log.i(TAG, "attachSurface " + width + "x" + height);
	}

	public void detachSurface() {
		Log.i(TAG, "detachSurface");
	}

	public void stop() {
		Log.i(TAG, "stop");
	}
}
