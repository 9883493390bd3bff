package it.velreria.vimar.videoentryphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The panel as Robolectric hosts it: a fresh process each test (the app's static state as at
 * start), the data in ContentDataWrapper's database, the bus played through its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelHarness {
	protected static final String BUS = "VimarApiDoorEntry";

	protected Application app;
	protected ActivityController<VimarVideoEntryphoneActivity> controller;
	protected VimarVideoEntryphoneActivity screen;

	@Before
	public void freshProcess() throws Exception {
		setStatic(VideoEntryphoneApplication.class, "wrapper", null);
		setStatic(VideoEntryphoneApplication.class, "nativeInterface", null);
		VideoEntryphoneApplication.active = false;
		VideoEntryphoneApplication.autoOpen = false;
		VideoEntryphoneApplication.isConfigMode = false;
		setStatic(VimarVideoEntryphoneActivity.class, "instance", null);
		setStatic(VimarVideoEntryphoneActivity.class, "mp", null);
		setStatic(CameraManager.class, "cameraManager", null);
		VimarApiDoorEntry.setIdnComType(-1);
		// The host plays every sound that the panel asks for as one second of audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		VideoEntryphoneApplication.getContentWrapper().getCurrentUser();
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A private field of the app, where the screen shows nothing of it. */
	protected static Object get(Class<?> type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected void sql(String statement, Object... args) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(ContentDataWrapper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			db.execSQL(statement, args);
		}
	}

	protected void item(String type, String value, String targa, String function, String description) {
		sql("INSERT INTO configurable_items (type, value, targa, function, description) VALUES (?, ?, ?, ?, ?)", type, value, targa, function, description);
	}

	protected void flag(String name, int value) {
		sql("UPDATE status_flags SET value = ? WHERE name = ?", value, name);
	}

	protected void setting(String name, String value) {
		sql("INSERT OR REPLACE INTO settings (name, value) VALUES (?, ?)", name, value);
	}

	protected int flag(String name) {
		return VideoEntryphoneApplication.getContentWrapper().getStatusFlag(name).getValue();
	}

	/** Starts the screen as the launcher does, with the given extras. */
	protected VimarVideoEntryphoneActivity open(Intent intent) {
		controller = Robolectric.buildActivity(VimarVideoEntryphoneActivity.class, intent).setup();
		screen = controller.get();
		idle();
		return screen;
	}

	protected VimarVideoEntryphoneActivity open() {
		return open(new Intent(app, VimarVideoEntryphoneActivity.class));
	}

	/** The bus reports a call type: the broadcast goes to the receiver, and what it started opens the screen. */
	protected Intent busReports(int comType) {
		VimarApiDoorEntry.setIdnComType(comType);
		app.sendBroadcast(new Intent("it.velreria.vimar.action.INCOMING_CALL"));
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started == null) {
			return null;
		}
		Intent asSent = new Intent(started);
		if (controller != null) {
			controller.pause().newIntent(started).resume();
			idle();
		} else {
			open(started);
		}
		return asSent;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for what another thread of the app (a Timer, a stream) does, for at most 30 s. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The commands the bus was sent, in order. */
	protected static List<String> sent() {
		List<String> commands = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BUS)) {
			commands.add(item.msg);
		}
		return commands;
	}

	protected static void clearSent() {
		ShadowLog.clear();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) screen.findViewById(id);
	}

	protected void click(int id) {
		View view = view(id);
		view.performClick();
		idle();
	}

	/** The shown view with that text, for the controls that have no id. */
	protected View withText(String text) {
		return withText(screen.getWindow().getDecorView(), text);
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The host's surface for the call's video is created, as it is once the view is shown. */
	protected void surfaceCreated() {
		SurfaceView surface = view(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	protected void surfaceDestroyed() {
		SurfaceView surface = view(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
	}
}
