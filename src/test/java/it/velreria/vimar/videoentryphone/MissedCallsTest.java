package it.velreria.vimar.videoentryphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.velreria.vimar.lib.beans.MissedCallDTO;
import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.lib.model.DBConstants;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;
import it.velreria.vimar.videoentryphone.beans.CurrentState;
import it.velreria.vimar.videoentryphone.layouts.VideoLayout;
import it.velreria.vimar.videoentryphone.utils.MissedCallsUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The missed calls, their recording and their notification. */
public class MissedCallsTest extends PanelHarness {
	private final ContentDataWrapper data() {
		return VideoEntryphoneApplication.getContentWrapper();
	}

	private MissedCallDTO call(String file, int viewed) {
		MissedCallDTO call = new MissedCallDTO();
		call.setTimestamp("1");
		call.setFileName(file);
		call.setInfo(new File(file).getName());
		call.setViewed(viewed);
		data().addMissedCall(call);
		return call;
	}

	private String notification() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(ContentDataWrapper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT description FROM notifications WHERE module_name = ?", new String[]{app.getPackageName()})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private View row(int position, int id) {
		ListView list = view(R.id.missedcalls_listview);
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void missedCallsListPlaysAndStopsAndMarksSeen() throws Exception {
		File recording = File.createTempFile("VIMAR_VIDEO_", ".mp4");
		call(recording.getPath(), 0);
		call("/sdcard/lost_calls/VIMAR_VIDEO_old.mp4", 1);
		open(new Intent(app, VimarVideoEntryphoneActivity.class).putExtra("SHOW_MISSED_CALLS_LAYOUT", true));

		ListView list = view(R.id.missedcalls_listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(recording.getName(), ((TextView) row(1, R.id.call_info)).getText().toString());
		assertTrue(((ToggleButton) row(1, R.id.call_notification_led)).isChecked());
		assertFalse(((ToggleButton) row(0, R.id.call_notification_led)).isChecked());

		View play = row(1, R.id.call_play_pause_button);
		play.performClick();
		assertEquals(0, data().countCallsUnseen());
		assertEquals(R.drawable.icon_stop, shadowOf(((android.widget.ImageButton) play).getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.icon_play, shadowOf(((android.widget.ImageButton) play).getDrawable()).getCreatedFromResId());

		row(0, R.id.call_container).performClick();
		assertEquals(1, data().countCallsUnseen());

		screen.onBackPressed();
		idle();
		assertNotNull(view(R.id.inactive_panel_key_button));
	}

	@Test
	public void deletingACallFlagsItRemovesItsFileAndTellsTheWebService() throws Exception {
		File recording = File.createTempFile("VIMAR_VIDEO_", ".mp4");
		call(recording.getPath(), 0);
		open();
		click(R.id.missedCallsIcon);

		row(0, R.id.call_delete_button).performClick();

		assertEquals(0, ((ListView) view(R.id.missedcalls_listview)).getAdapter().getCount());
		assertFalse(recording.exists());
		assertEquals(1, data().getMissedCalls().get(0).getDeleteFlag());
		assertTrue(data().getUndeletedMissedCalls().isEmpty());
		await(() -> ShadowLog.getLogsForTag("WSCallThread").size() == 1);
		assertEquals("action 2 file " + recording.getPath(), ShadowLog.getLogsForTag("WSCallThread").get(0).msg);
	}

	@Test
	public void unansweredVideoCallIsStoredAfterTheAnswerDelay() throws Exception {
		setting(DBConstants.CALLS_SETTINGS_STATUS, "1");
		setting(DBConstants.CALLS_SETTINGS_ANSWER_DELAY, "0");
		open();
		busReports(0);

		surfaceCreated();
		VideoLayout video = (VideoLayout) CurrentState.currentLayout;

		// The delay is over at once, but the call is stored only when its 10 s recording ends.
		Thread.sleep(1000);
		idle();
		assertTrue(data().getMissedCalls().isEmpty());
		await(() -> data().getMissedCalls().size() == 1);
		assertNull(get(VideoLayout.class, video, "m_mediaRecorder"));
		MissedCallDTO stored = data().getMissedCalls().get(0);
		assertTrue(stored.getFileName().startsWith("/sdcard/lost_calls/VIMAR_VIDEO_"));
		assertEquals(1, stored.getUploadFlag());
		assertTrue(stored.getInfo().endsWith(" 10sec"));
	}

	@Test
	public void answerBeforeTheDelayDiscardsTheRecording() throws Exception {
		setting(DBConstants.CALLS_SETTINGS_STATUS, "1");
		open();
		busReports(0);
		surfaceCreated();
		assertNotNull(get(VideoLayout.class, null, "saveVideoTimer"));

		click(R.id.talkBtn);

		assertNull(get(VideoLayout.class, null, "saveVideoTimer"));
		assertTrue(data().getMissedCalls().isEmpty());
	}

	@Test
	public void answeringMachineRecordsTheCallerWhileTheUserIsAway() throws Exception {
		flag("USER_ABSENT", 1);
		open();
		clearSent();

		busReports(0);
		assertTrue(sent().containsAll(List.of("setAudioOnOff true", "setSoundPathToEntryphone true")));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> data().getMissedCalls().size() == 1);
		assertTrue(data().getMissedCalls().get(0).getInfo().endsWith(" 20sec"));

		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return sent().contains("setIdnComStop");
		});
		assertTrue(sent().containsAll(List.of("setSoundPathToEntryphone false", "soundPathToDoorOff", "soundPathToRoomOff")));
		assertNotNull(view(R.id.inactive_panel_key_button));
	}

	/** The device's recorder, stopped before it has written a frame, fails its stop. */
	@Implements(MediaRecorder.class)
	public static class ShadowRecorderStoppedEarly extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = ShadowRecorderStoppedEarly.class)
	public void hangingUpRightAfterTheBeepReleasesTheRecorder() throws Exception {
		flag("USER_ABSENT", 1);
		open();
		busReports(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MediaRecorder recorder = (MediaRecorder) get(MissedCallsUtils.class, null, "mediaRecorder");
		assertNotNull(recorder);

		click(R.id.hangBtn);

		assertNull(get(MissedCallsUtils.class, null, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(data().getMissedCalls().isEmpty());
	}

	@Test
	public void notificationFollowsTheUnseenCount() throws Exception {
		open();

		MissedCallDTO call = call("/sdcard/lost_calls/VIMAR_VIDEO_1.mp4", 0);
		await(() -> "1 ".equals(notification()));

		call.setViewed(1);
		data().updateMissedCall(call);
		await(() -> notification() == null);
	}

	@Test
	public void missedCallsFolderAndInternalCleanUp() throws Exception {
		assertEquals("/sdcard/lost_calls/", MissedCallsUtils.getMissedCallsFolderName());
		setting(DBConstants.CALLS_SETTINGS_SAVE_ON_SD, "1");
		assertEquals("/sdcard/lost_calls/", MissedCallsUtils.getMissedCallsFolderName());
		flag("SDCARD", 1);
		assertEquals("/mnt/extsd/lost_calls/", MissedCallsUtils.getMissedCallsFolderName());
		setting(DBConstants.CALLS_SETTINGS_SAVE_ON_SD, "yes");
		assertEquals("/sdcard/lost_calls/", MissedCallsUtils.getMissedCallsFolderName());

		File older = new File("/sdcard/lost_calls/VIMAR_VIDEO_1.mp4");
		File kept = new File("/sdcard/lost_calls/VIMAR_VIDEO_2.mp4");
		File other = new File("/sdcard/lost_calls/notes.txt");
		for (File file : new File[]{older, kept, other}) {
			file.createNewFile();
		}
		call(older.getPath(), 1);
		call(kept.getPath(), 1);
		call("/mnt/extsd/lost_calls/VIMAR_VIDEO_0.mp4", 1);

		MissedCallsUtils.cleanInternalFolder(kept.getPath());

		assertFalse(older.exists());
		assertTrue(kept.exists() && other.exists());
		assertEquals(2, data().getMissedCalls().size());
		assertFalse(data().getMissedCalls().stream().anyMatch(c -> c.getFileName().equals(older.getPath())));
		kept.delete();
		other.delete();
	}
}
