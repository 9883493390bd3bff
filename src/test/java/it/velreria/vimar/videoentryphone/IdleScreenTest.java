package it.velreria.vimar.videoentryphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import it.velreria.vimar.lib.model.DBConstants;
import it.velreria.vimar.videoentryphone.beans.CurrentState;
import it.velreria.vimar.videoentryphone.layouts.EmptyLayout;
import it.velreria.vimar.videoentryphone.layouts.vepFunctionsLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The idle screen, its toggles, volume, settings, service messages, leaving. */
public class IdleScreenTest extends PanelHarness {

	private int visibility(int id) {
		return view(id).getVisibility();
	}

	@Test
	public void idleScreenShowsClockStatesNavigationAndFunctions() {
		flag("MUTE", 1);
		flag("DOOR_OPEN", 1);
		flag("SDCARD", 1);
		item("VIDEOCAM", "1", "A", null, "Gate");
		item("INTERCOM", "2", null, null, "Kitchen");
		for (int i = 1; i <= 5; i++) {
			item("ADDICTIONAL", "" + i, null, "F" + i, "Function " + i);
		}
		open();

		assertEquals("Video entryphone", ((TextView) view(R.id.ContentTitle)).getText().toString());
		assertFalse(((TextView) view(R.id.digitalclock)).getText().toString().isEmpty());
		assertFalse(((TextView) view(R.id.date)).getText().toString().isEmpty());
		assertEquals(View.GONE, visibility(R.id.icon_state_absent));
		assertEquals(View.VISIBLE, visibility(R.id.icon_state_mute));
		assertEquals(View.VISIBLE, visibility(R.id.icon_state_door));
		assertEquals(View.VISIBLE, visibility(R.id.icon_state_sdcard));
		assertTrue(view(R.id.cameraListIcon).isEnabled());
		assertTrue(view(R.id.intercomIcon).isEnabled());
		assertFalse(view(R.id.missedCallsIcon).isEnabled());
		assertEquals(View.VISIBLE, visibility(R.id.missedCallsIcon));
		assertEquals("Function 1", ((TextView) view(R.id.functionText1)).getText().toString());
		assertEquals(View.VISIBLE, visibility(R.id.functionButtonExpand));

		click(R.id.functionButtonExpand);
		assertTrue(CurrentState.currentLayout instanceof vepFunctionsLayout);
		assertEquals(2, ((GridView) view(R.id.gridview)).getAdapter().getCount());
		click(R.id.functionButtonExpand);
		assertTrue(CurrentState.currentLayout instanceof EmptyLayout);
	}

	@Test
	public void muteAndAbsentTogglesKeepTheFlagsAndTellTheBus() {
		open();
		clearSent();

		click(R.id.mute_button);
		click(R.id.userabsent_button);

		assertEquals(1, flag("MUTE"));
		assertEquals(1, flag("USER_ABSENT"));
		assertEquals(View.VISIBLE, visibility(R.id.icon_state_mute));
		assertEquals(View.VISIBLE, visibility(R.id.icon_state_absent));
		assertEquals(List.of("setUserAbsent true"), sent());

		setting(DBConstants.CALLS_SETTINGS_STATUS, "1");
		click(R.id.userabsent_button);
		assertEquals(0, flag("USER_ABSENT"));
		assertEquals(List.of("setUserAbsent true"), sent());
	}

	@Test
	public void volumeBarMovesTheCallStreamAndSavesIt() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		open();
		busReports(0);

		click(R.id.moreVolume);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(5, VideoEntryphoneApplication.getContentWrapper().getSpeakerVolume());

		click(R.id.lessVolume);
		click(R.id.lessVolume);
		assertEquals(3, VideoEntryphoneApplication.getContentWrapper().getSpeakerVolume());
	}

	@Test
	public void settingsButtonAndConfigurationCommand() {
		open();
		clearSent();

		click(R.id.settingsIcon);
		withText("Config").performClick();

		assertEquals("it.velreria.vimar.action.ACTION_SETTINGS", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals(List.of("cmdConfig true"), sent());
	}

	@Test
	public void panelServiceMessagesRefreshIconsClockAndPermissions() throws Exception {
		List<Messenger> clients = new ArrayList<Messenger>();
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				clients.add(msg.replyTo);
			}
		});
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("it.velreria.vimar.lib", "PanelService"), service.getBinder());
		open();
		assertEquals(1, clients.size());

		flag("DOOR_OPEN", 1);
		clients.get(0).send(Message.obtain(null, 3));
		((TextView) view(R.id.digitalclock)).setText("");
		clients.get(0).send(Message.obtain(null, 5));
		sql("DELETE FROM user_permissions WHERE permission = 'VIEW_MISSED_CALLS'");
		clients.get(0).send(Message.obtain(null, 2));
		idle();

		assertEquals(View.VISIBLE, visibility(R.id.icon_state_door));
		assertFalse(((TextView) view(R.id.digitalclock)).getText().toString().isEmpty());
		assertEquals(View.GONE, visibility(R.id.missedCallsIcon));
		assertEquals(View.VISIBLE, visibility(R.id.cameraListIcon));
	}

	@Test
	public void logoClosesTheScreen() {
		open();
		clearSent();

		click(R.id.logoImg);

		assertTrue(screen.isFinishing());
		assertTrue(sent().contains("setIdnComStop"));
		assertFalse(VideoEntryphoneApplication.active);
	}

	@Test
	public void stoppingTheScreenEndsAVideoCall() {
		open();
		busReports(0);
		clearSent();

		controller.pause().stop();
		idle();

		assertTrue(sent().contains("setIdnComStop"));
		assertNotNull(view(R.id.inactive_panel_key_button));
	}

	@Test
	public void restartIntentRelaunchesTheScreen() {
		open();

		controller.newIntent(new Intent(app, screen.getClass()).putExtra("RESTART_ACTIVITY", true));

		assertTrue(screen.isFinishing());
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertFalse(relaunch.getBooleanExtra("RESTART_ACTIVITY", true));
	}
}
