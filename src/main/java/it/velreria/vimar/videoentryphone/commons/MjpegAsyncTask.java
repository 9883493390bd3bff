package it.velreria.vimar.videoentryphone.commons;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an IP camera's MJPEG URL off the main thread; once it is open, the progress bar goes and
 * the stream goes to the view.
 */
public class MjpegAsyncTask extends AsyncTask<String, Void, InputStream> {
	private static final String TAG = MjpegAsyncTask.class.getSimpleName();
	private final MjpegView mjpegView;
	private final ProgressBar progressBar;

	public MjpegAsyncTask(MjpegView mjpegView, ProgressBar progressBar) {
		this.mjpegView = mjpegView;
		this.progressBar = progressBar;
	}

	@Override
	protected InputStream doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			return connection.getInputStream();
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + urls[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(InputStream stream) {
		progressBar.setVisibility(View.GONE);
		if (stream != null) {
			mjpegView.setSource(stream);
		}
	}
}
