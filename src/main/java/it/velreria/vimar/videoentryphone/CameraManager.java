package it.velreria.vimar.videoentryphone;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The panel's one camera: opened onto a preview surface for a call, handed to MediaRecorder (after
 * unlock) to record it, and released when the call's video goes.
 */
public class CameraManager {
	private static CameraManager cameraManager;

	private Camera camera;
	private boolean previewing = false;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * record tells the camera that its frames will also be recorded.
	 */
	public void openDriver(SurfaceHolder holder, boolean record) throws IOException {
		if (camera == null) {
			camera = Camera.open();
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setRecordingHint(record);
		camera.setParameters(parameters);
		camera.setPreviewDisplay(holder);
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}
}
