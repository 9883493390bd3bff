package it.velreria.vimar.videoentryphone.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an MJPEG stream frame by frame: each JPEG part of the multipart response, from its start
 * marker to its end marker, is decoded and shown as it comes, until stopPlayback.
 */
public class MjpegView extends ImageView {
	private volatile InputStream source;

	public MjpegView(Context context) {
		super(context);
	}

	public void setSource(InputStream stream) {
		final InputStream in = new BufferedInputStream(stream);
		source = in;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] frame;
					while (source == in && (frame = readFrame(in)) != null) {
						final Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
						if (bitmap != null) {
							post(new Runnable() {
								@Override
								public void run() {
									setImageBitmap(bitmap);
								}
							});
						}
					}
				} catch (IOException e) {
					// the stream was closed by stopPlayback or by the camera
				}
			}
		}).start();
	}

	/**
	 * The next JPEG of the stream (0xFFD8 to 0xFFD9), or null at its end.
	 */
	static byte[] readFrame(InputStream in) throws IOException {
		int previous = -1;
		int current;
		while ((current = in.read()) != -1 && !(previous == 0xFF && current == 0xD8)) {
			previous = current;
		}
		if (current == -1) {
			return null;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xFF);
		frame.write(0xD8);
		previous = current;
		while ((current = in.read()) != -1) {
			frame.write(current);
			if (previous == 0xFF && current == 0xD9) {
				return frame.toByteArray();
			}
			previous = current;
		}
		return null;
	}

	public void stopPlayback() {
		InputStream in = source;
		source = null;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
