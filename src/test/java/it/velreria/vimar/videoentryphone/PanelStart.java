package it.velreria.vimar.videoentryphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README): runs the app in Robolectric as the panel would. The Application and the
 * launcher come from the manifest; the bus stand-in reports a video call, the call broadcast goes
 * to IncomingCallReceiver, and the intent it started opens the screen. Prints both screens and what
 * the bus was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelStart {

	@Test
	public void start() throws Exception {
		// The host plays every sound that the panel asks for as one second of audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();
		print("Idle screen", controller.get());

		VimarApiDoorEntry.setIdnComType(0);
		app.sendBroadcast(new Intent("it.velreria.vimar.action.INCOMING_CALL"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(app).getNextStartedActivity();
		System.out.println("IncomingCallReceiver started: " + call + " " + call.getExtras());
		controller.pause().newIntent(call).resume();
		shadowOf(Looper.getMainLooper()).idle();
		print("Call screen", controller.get());

		System.out.println("== Sent to the bus");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VimarApiDoorEntry")) {
			System.out.println("  " + item.msg);
		}
	}

	private static void print(String title, Activity activity) {
		System.out.println("== " + title);
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			String line = indent + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")";
			if (view instanceof TextView) {
				line += " \"" + ((TextView) view).getText() + "\"";
			}
			if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
				line += " checked";
			}
			System.out.println(line + (view.isEnabled() ? "" : " disabled"));
			indent += "  ";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
