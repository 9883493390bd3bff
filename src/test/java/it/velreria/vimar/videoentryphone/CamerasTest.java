package it.velreria.vimar.videoentryphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;
import it.velreria.vimar.videoentryphone.beans.CurrentState;
import it.velreria.vimar.videoentryphone.commons.MjpegView;
import it.velreria.vimar.videoentryphone.layouts.MjpegCameraViewLayout;
import it.velreria.vimar.videoentryphone.layouts.VideoLayout;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Analog cameras on the bus, IP cameras (MJPEG and RTSP) in the IP camera panel. */
public class CamerasTest extends PanelHarness {
	private ServerSocket camera;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@After
	public void closeCamera() throws Exception {
		if (camera != null) {
			camera.close();
		}
	}

	/** An MJPEG camera on this machine: each request gets frames of these widths, 8 pixels high. */
	private int mjpegCamera(int... widths) throws Exception {
		camera = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!camera.isClosed()) {
				try (Socket client = camera.accept()) {
					requests.add(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine());
					OutputStream out = client.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					for (int width : widths) {
						ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
						ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
						out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						out.write(jpeg.toByteArray());
						out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
						out.flush();
						Thread.sleep(200);
					}
				} catch (Exception e) {
					// closed
				}
			}
		}).start();
		return camera.getLocalPort();
	}

	private void ipCamera(String codec, String ip, int port, int channel, String width, String height) throws Exception {
		JSONObject json = new JSONObject().put("name_tag", codec).put("cam_codec_tag", codec).put("network_protocol_tag", "http://")
				.put("username_tag", "admin").put("password_tag", "secret").put("ip_address_tag", ip).put("ip_port_tag", "" + port)
				.put("channel_tag", channel).put("width_tag", width).put("height_tag", height).put("elvox_stream_index_tag", 1);
		item("VIDEOCAM", json.toString(), null, null, codec);
	}

	private void openIpPanel() {
		open(new Intent(app, VimarVideoEntryphoneActivity.class).putExtra("entrypoint", "telecamere"));
	}

	private void showCamera(int position) {
		click(R.id.buttonCameraList);
		GridView grid = view(R.id.gridview);
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_button).performClick();
		idle();
	}

	private String played() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LibVLC");
		for (int i = logs.size() - 1; i >= 0; i--) {
			if (logs.get(i).msg.startsWith("readMedia ")) {
				return logs.get(i).msg.substring("readMedia ".length());
			}
		}
		return null;
	}

	@Test
	public void analogCameraListSwitchesOneOn() throws Exception {
		item("VIDEOCAM", "3", "B", null, "Gate");
		item("VIDEOCAM", "1", "A", null, "Garden");
		ipCamera("ELVOX", "127.0.0.1", 554, 1, "", "");
		open();

		click(R.id.cameraListIcon);
		GridView grid = view(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_button).performClick();

		await(() -> sent().contains("setTlcOn 33 3"));
	}

	@Test
	public void cycleButtonStepsThroughTheCameras() throws Exception {
		item("VIDEOCAM", "3", "B", null, "Gate");
		item("VIDEOCAM", "1", "A", null, "Garden");
		open();

		for (String expected : new String[]{"setTlcOn 33 3", "setTlcOn 32 1", "setTlcOn 33 3"}) {
			clearSent();
			click(R.id.cameraCycleIcon);
			await(() -> sent().contains(expected));
		}
	}

	@Test
	public void cameraActivationFromTheBusShowsItsVideo() {
		open();

		busReports(5);

		assertNotNull(view(R.id.talkBtn));
		assertTrue(CurrentState.currentLayout instanceof VideoLayout);
	}

	@Test
	public void ipEntrypointOpensTheCameraPanelInListMode() {
		openIpPanel();

		assertEquals("Cameras", ((TextView) view(R.id.ContentTitle)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.navButtonsContainer).getVisibility());
		assertEquals(View.GONE, view(R.id.timerContainer).getVisibility());
		assertFalse(view(R.id.buttonNextCam).isEnabled());
		assertEquals(View.GONE, view(R.id.cameraListIcon).getVisibility());
		assertEquals(View.GONE, view(R.id.missedCallsIcon).getVisibility());
	}

	@Test
	public void mjpegCameraShowsEachFrameAsItComes() throws Exception {
		ipCamera("MJPG_AXIS", "127.0.0.1", mjpegCamera(16, 24), -1, "", "");
		openIpPanel();

		showCamera(0);
		MjpegView frames = (MjpegView) ((android.view.ViewGroup) view(R.id.frameContent)).getChildAt(0);

		await(() -> frames.getDrawable() != null);
		await(() -> ((BitmapDrawable) frames.getDrawable()).getBitmap().getWidth() == 24);
		assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
	}

	@Test
	public void mjpegUrlsPerCodec() throws Exception {
		int port = mjpegCamera(16);
		ipCamera("MJPG_AXIS", "127.0.0.1", port, 2, "640", "480");
		ipCamera("MJPG_AXIS", "127.0.0.1", port, -1, "640", "480");
		ipCamera("MJPG_MOBOTIX", "127.0.0.1", port, -1, "320", "240");
		openIpPanel();

		for (int i = 0; i < 3; i++) {
			showCamera(i);
			int seen = i + 1;
			await(() -> requests.size() == seen);
		}

		assertEquals("GET /axis-cgi/mjpg/video.cgi?ch2&resolution=640x480 HTTP/1.1", requests.get(0));
		assertEquals("GET /axis-cgi/mjpg/video.cgi?resolution=640x480 HTTP/1.1", requests.get(1));
		assertEquals("GET /?resolution=320x240 HTTP/1.1", requests.get(2));
	}

	@Test
	public void rtspUrlsPerCodecGoToThePlayer() throws Exception {
		ipCamera("ELVOX", "127.0.0.1", 554, 2, "", "");
		ipCamera("ELVOX", "127.0.0.1", 554, -1, "640", "480");
		ipCamera("RTSP", "127.0.0.1", 554, 1, "", "");
		sql("UPDATE configurable_items SET value = replace(value, '\"admin\"', '\"\"') WHERE id = 5");
		openIpPanel();

		String[] expected = {"rtsp://admin:secret@127.0.0.1:554/ch2/sub", "rtsp://127.0.0.1:554/ch1/sub?resolution=640x480", "rtsp://127.0.0.1"};
		for (int i = 0; i < 3; i++) {
			showCamera(i);
			surfaceCreated();
			String url = expected[i];
			await(() -> url.equals(played()));
		}
	}

	@Test
	public void loopTimerPreviousNextAndStop() throws Exception {
		ipCamera("ELVOX", "127.0.0.1", 554, 1, "", "");
		ipCamera("MJPG_AXIS", "127.0.0.1", 9, 1, "", "");
		openIpPanel();

		click(R.id.buttonCameraLoop);
		assertEquals(View.VISIBLE, view(R.id.timerContainer).getVisibility());
		assertEquals(View.GONE, view(R.id.navButtonsContainer).getVisibility());
		await(() -> CurrentState.currentLayout instanceof VideoLayout);
		click(R.id.decreaseTimer);
		assertEquals(10, ((SeekBar) view(R.id.timerSeekBar)).getProgress());

		click(R.id.buttonStopCam);
		assertEquals(View.VISIBLE, view(R.id.navButtonsContainer).getVisibility());
		showCamera(0);
		click(R.id.buttonNextCam);
		assertTrue(CurrentState.currentLayout instanceof MjpegCameraViewLayout);
		click(R.id.buttonPreviousCam);
		assertTrue(CurrentState.currentLayout instanceof VideoLayout);
	}

	@Test
	public void doorCallDuringTheCameraLoopIsNotHungUpByTheLoop() throws Exception {
		ipCamera("ELVOX", "127.0.0.1", 554, 1, "", "");
		ipCamera("ELVOX", "127.0.0.1", 555, 1, "", "");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("camera_loop_period_key", 1000).commit();
		openIpPanel();
		click(R.id.buttonCameraLoop);
		await(() -> CurrentState.currentLayout instanceof VideoLayout);

		clearSent();
		busReports(0);
		Thread.sleep(2500);
		idle();

		assertFalse(sent().contains("setIdnComStop"));
		assertNotNull(view(R.id.talkBtn));
	}

	@Test
	public void ipVolumeMovesTheMusicStream() throws Exception {
		ipCamera("ELVOX", "127.0.0.1", 554, 1, "", "");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		openIpPanel();
		controller.pause().resume();
		idle();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		showCamera(0);

		click(R.id.increaseVolume);

		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void emptyIpAddressOnlyShowsAToast() throws Exception {
		ipCamera("MJPG_AXIS", "", 80, 1, "", "");
		openIpPanel();

		showCamera(0);

		assertEquals("The camera has no IP address", ShadowToast.getTextOfLatestToast());
		assertNull(view(R.id.frameContent));
	}
}
