/*
 * Hosts one video view inside a frame and plays a file given by path. The view lives in a static
 * field, so the methods of every instance act on the view created by the most recent constructor.
 * init must set the URI before start is called. start clears the background to transparent, and
 * stop sets it back to black after ending playback. destroy stops playback and unchecks the
 * missed-calls icon while the activity is alive.
 */
package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.VideoView;

import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

public class vepVideoPlayerLayout extends SwitchableLayout implements SurfaceHolder.Callback {

    private static final String TAG = vepVideoPlayerLayout.class.getSimpleName().toUpperCase();

    private static myVideoView videoHolder;

    /**
     * Stays -1 until init records the element being played.
     */
    int id = -1;

    public vepVideoPlayerLayout(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.video_player_layout, this);

        FrameLayout frame = (FrameLayout) findViewById(R.id.video_frame);
        videoHolder = new myVideoView(context);
        videoHolder.setBackgroundResource(R.drawable.trasp);

        frame.addView(videoHolder);
    }


    public VideoView getVideoView() {
        return videoHolder;
    }

    public int getVideoId() {
        return id ;
    }

    public void init(String path, int elementId) {
        this.id = elementId;

        // The string goes through Uri.parse, and playback does not begin until start is called.
        videoHolder.setVideoURI(Uri.parse(path));
        videoHolder.requestFocus();
    }

	public void start() {
        if(videoHolder != null) {
            videoHolder.setBackgroundResource(android.R.color.transparent);
            videoHolder.start();
        }
	}
	public void stop() {
        if(videoHolder != null) {
            videoHolder.stopPlayback();
            videoHolder.setBackgroundResource(android.R.color.black);
        }
	}

	public boolean isPlaying() {
        return videoHolder != null && videoHolder.isPlaying();
    }

	@Override
	public void saveChanges() {
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public void destroy() {
        stop();
        // The activity may be gone or finishing when the layout is torn down, so both cases are
        // checked before its icon is touched.
        if (VimarVideoEntryphoneActivity.getInstance() != null && !VimarVideoEntryphoneActivity.getInstance().isFinishing()) {
			if(VimarVideoEntryphoneActivity.getInstance().missedCallsIcon != null) {
		        VimarVideoEntryphoneActivity.getInstance().missedCallsIcon.setChecked(false);
			}
        }
	}

	/**
	 * The surface callbacks do nothing, because the video view manages its own surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format,
			int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}

}
