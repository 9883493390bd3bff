package it.velreria.vimar.videoentryphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The bus's call broadcast, and the rules the receiver applies to it. */
public class IncomingCallReceiverTest extends PanelHarness {

	@Test
	public void videoCallStartsTheScreenWithItsType() {
		Intent started = busReports(0);

		assertEquals(VimarVideoEntryphoneActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("COM_TYPE", -1));
		assertFalse(started.hasExtra("IGNORE_INTENT"));
		assertTrue(VideoEntryphoneApplication.autoOpen);
	}

	@Test
	public void runningScreenGetsTheIntentMarked() {
		open();

		Intent started = busReports(1);

		assertTrue(started.getBooleanExtra("IGNORE_INTENT", false));
		assertFalse(VideoEntryphoneApplication.autoOpen);
	}

	@Test
	public void masterAndAbsenceRules() {
		flag("MASTER", 0);
		assertNull(busReports(0));

		flag("MASTER", 2);
		flag("USER_ABSENT", 1);
		assertNull(busReports(0));

		flag("USER_ABSENT", 0);
		assertEquals(0, busReports(0).getIntExtra("COM_TYPE", -1));
	}

	@Test
	public void doorEventsKeepTheFlagWithoutTheScreen() {
		assertNull(busReports(10));
		assertEquals(1, flag("DOOR_OPEN"));

		assertNull(busReports(11));
		assertEquals(0, flag("DOOR_OPEN"));
	}

	@Test
	public void unconfiguredPanelEntersConfigModeUntilCommunicationEnds() {
		flag("CONFIGURED_VTS10", 0);

		busReports(0);
		assertTrue(VideoEntryphoneApplication.isConfigMode);

		assertEquals(16, busReports(16).getIntExtra("COM_TYPE", -1));
		assertEquals(1, flag("CONFIGURED_VTS10"));
	}

	@Test
	public void unknownTypeEndsAsBadValueAndIsLogged() throws Exception {
		File log = new File("/mnt/extsd/video_entryphone.log");
		log.getParentFile().mkdirs();
		log.delete();
		flag("SDCARD", 1);
		flag("VIDEO_ENTRYPHONE_LOG", 1);

		assertNull(busReports(13));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("UNKNOWN changed to BAD_VALUES value = 13 changed to value = -1"));

		VimarApiDoorEntry.setIdnComType(-1);
		assertEquals(-1, new IncomingCallReceiver().getComType());
		VimarApiDoorEntry.setIdnComType(15);
		assertEquals(15, new IncomingCallReceiver().getComType());
		log.delete();
	}
}
