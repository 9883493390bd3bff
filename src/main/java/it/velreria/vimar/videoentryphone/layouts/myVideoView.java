package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video view in which the missed-calls player shows a recording.
 */
public class myVideoView extends VideoView {

	public myVideoView(Context context) {
		super(context);
	}
}
