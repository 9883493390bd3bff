/*
 * Shows an MJPEG camera stream. The constructor adds a stream view into the inflated frame and
 * immediately starts an async task that feeds it from the given URL while driving the progress
 * bar. destroy cancels that task and stops the view.
 */
package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.commons.MjpegAsyncTask;
import it.velreria.vimar.videoentryphone.commons.MjpegView;

public class MjpegCameraViewLayout extends SwitchableLayout {
    private LayoutInflater inflater;
    private LinearLayout layout;
    private FrameLayout frame;
    private ProgressBar progressBar;
    private MjpegAsyncTask mjpegTask;
    private MjpegView mjpegView;

    public MjpegCameraViewLayout(Context context, String url) {

        super(context);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = (LinearLayout) inflater.inflate(R.layout.mjpeg_view_layout, this);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        frame = (FrameLayout) layout.findViewById(R.id.frameContent);

        mjpegView = new MjpegView(context);
        frame.addView(mjpegView);

        mjpegTask = new MjpegAsyncTask(mjpegView, progressBar);
        // Streaming starts during construction, so every new instance begins loading at once.
        mjpegTask.execute(url);


    }

    @Override
    public String getName() {

        return "MJPEG Layout";
    }

    @Override
    public void saveChanges() {
    }

    @Override
    public void destroy() {
        // cancel(true) lets the task's running thread be interrupted.
        if (mjpegTask != null)
            mjpegTask.cancel(true);

        // stopPlayback runs on a new thread, so destroy returns without waiting for playback to
        // stop.
        Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mjpegView != null) {
                    mjpegView.stopPlayback();
                }
            }

        });
        stopThread.start();
    }

}
