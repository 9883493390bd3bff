package org.videolan.libvlc;

/**
 * Stand-in for LibVLC's old Java API (a native renderer, not rebuilt here): what is told the size
 * of the decoded video.
 */
public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int sar_num, int sar_den);
}
