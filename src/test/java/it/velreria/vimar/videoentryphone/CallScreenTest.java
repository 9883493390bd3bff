package it.velreria.vimar.videoentryphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.GridView;
import android.widget.ToggleButton;

import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;
import it.velreria.vimar.videoentryphone.beans.CurrentState;
import it.velreria.vimar.videoentryphone.layouts.VideoLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

/** Ringing, answering, hanging up, the door, the functions and the intercoms. */
public class CallScreenTest extends PanelHarness {

	private MediaPlayer ringtone() {
		return (MediaPlayer) get(VimarVideoEntryphoneActivity.class, null, "mp");
	}

	private boolean ringing() {
		return ringtone() != null && ringtone().isPlaying();
	}

	private void ringsWith(String ringtone) {
		assertEquals(DataSource.toDataSource("/system/media/audio/ringtones/" + ringtone), shadowOf(ringtone()).getDataSource());
		assertTrue(ringing());
	}

	@Test
	public void videoCallRingsAndShowsTheCameraOnTheActivePanel() throws Exception {
		flag("RINGTONE_TIMEOUT", 1000);
		open();

		busReports(0);

		ringsWith("Ring_Classic_02.ogg");
		assertNotNull(view(R.id.talkBtn));
		assertTrue(CurrentState.currentLayout instanceof VideoLayout);
		assertNotNull(get(VimarVideoEntryphoneActivity.class, screen, "pendingCallTimeout"));
		surfaceCreated();
		assertTrue(shadowOf(CameraManager.get().getCamera()).isPreviewing());
		await(() -> ringtone().isPlaying() == false);

		surfaceDestroyed();
		assertNull(CameraManager.get().getCamera());
	}

	@Test
	public void ringtoneFollowsTheCallTypeAndMuteSilencesIt() throws Exception {
		open();

		busReports(4);
		ringsWith("Ring_Synth_02.ogg");
		click(R.id.hangBtn);

		busReports(7);
		ringsWith("Ring_Digital_02.ogg");
		assertTrue(CurrentState.currentLayout instanceof VideoLayout);
		click(R.id.hangBtn);

		flag("MUTE", 1);
		controller.pause().resume();
		busReports(0);
		assertFalse(ringing());
	}

	@Test
	public void talkButtonAnswersMutesAndUnmutes() throws Exception {
		open();
		busReports(0);
		clearSent();

		click(R.id.talkBtn);
		assertEquals(Arrays.asList("setAudioOnOff true", "soundPathToDoorOn"), sent());
		assertFalse(ringing());
		assertNull(get(VimarVideoEntryphoneActivity.class, screen, "pendingCallTimeout"));

		clearSent();
		click(R.id.talkBtn);
		click(R.id.talkBtn);
		assertEquals(Arrays.asList("setMute true", "setMute false"), sent());
	}

	@Test
	public void hangButtonTellsTheBusAndReturnsToIdle() throws Exception {
		open();
		busReports(0);
		click(R.id.talkBtn);
		clearSent();

		click(R.id.hangBtn);

		assertTrue(sent().containsAll(Arrays.asList("setAudioOnOff false", "setIdnComStop")));
		assertNotNull(view(R.id.inactive_panel_key_button));
		assertNull(view(R.id.talkBtn));
	}

	@Test
	public void endOfCommunicationFromTheBusReturnsToIdleWithoutCommands() throws Exception {
		open();
		busReports(0);
		clearSent();

		busReports(16);

		assertFalse(sent().contains("setIdnComStop"));
		assertNotNull(view(R.id.inactive_panel_key_button));
	}

	@Test
	public void keyOpensTheConfiguredDoorAndEndsTheCall() throws Exception {
		item("DOOR", "7", "B", "1", "Gate");
		open();
		clearSent();

		click(R.id.inactive_panel_key_button);
		assertEquals(Arrays.asList("setVcCmd 0 0 33"), sent());

		busReports(0);
		clearSent();
		click(R.id.active_panel_key_button);
		assertEquals("setVcCmd 0 0 0", sent().get(0));
		assertTrue(sent().contains("setIdnComStop"));
		assertNotNull(view(R.id.inactive_panel_key_button));
	}

	@Test
	public void doorDestinationRules() {
		item("DOOR", "12", null, null, "Door");
		open();
		clearSent();
		click(R.id.inactive_panel_key_button);

		sql("UPDATE configurable_items SET value = '200'");
		controller.pause().resume();
		click(R.id.inactive_panel_key_button);

		sql("UPDATE configurable_items SET targa = 'Z'");
		controller.pause().resume();
		click(R.id.inactive_panel_key_button);

		assertEquals(Arrays.asList("setVcCmd 0 0 12", "setVcCmd 0 0 0", "setVcCmd 0 0 32"), sent());
	}

	@Test
	public void functionButtonsSendTheirCommands() {
		item("ADDICTIONAL", "1", "C", "F3", "Light");
		item("ADDICTIONAL", "2", null, "AUX2", "Gate");
		open();
		clearSent();

		click(R.id.functionButton1);
		click(R.id.functionButton2);
		busReports(0);
		withText("F1").performClick();
		withText("F2").performClick();
		withText("AUX1").performClick();

		assertEquals(Arrays.asList("setVcCmd 1 3 34", "setVcCmd 2 2 -2"), sent().subList(0, 2));
		assertTrue(sent().containsAll(Arrays.asList("setVcCmd 1 1 -2", "setVcCmd 1 2 -2", "setVcCmd 2 1 -2")));
	}

	@Test
	public void expandedGridRunsTheRestOfTheFunctions() {
		for (int i = 1; i <= 5; i++) {
			item("ADDICTIONAL", "" + i, null, i == 5 ? "F" : "AUX" + i, "Function " + i);
		}
		open();
		click(R.id.functionButtonExpand);
		GridView grid = view(R.id.gridview);
		clearSent();

		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_button).performClick();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_button).performClick();

		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(Arrays.asList("setVcCmd 2 4 -2"), sent());
	}

	@Test
	public void intercomCallIsConnectedWhenTheBusReportsIt() throws Exception {
		item("INTERCOM", "0", null, null, "Kitchen");
		item("INTERCOM", "5", null, null, "Office");
		open();
		click(R.id.intercomIcon);
		GridView grid = view(R.id.gridview);
		clearSent();

		grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_button).performClick();
		idle();
		assertEquals(Arrays.asList("setIntCall 5"), sent());
		assertTrue(((ToggleButton) view(R.id.talkBtn)).isChecked());

		busReports(2);
		assertTrue(sent().contains("soundPathToDoorOn"));
		assertFalse(ringing());
	}

	@Test
	public void intercomZeroGoesThroughTheCommandChannel() {
		item("INTERCOM", "0", null, null, "Kitchen");
		open();
		click(R.id.intercomIcon);
		GridView grid = view(R.id.gridview);
		clearSent();

		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_button).performClick();

		assertEquals(Arrays.asList("setVcCmd 5 0 -2"), sent());
	}
}
