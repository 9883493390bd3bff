package it.velreria.vimar.videoentryphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): runs the app in Robolectric as the panel would. The Application and the
 * launcher come from the manifest; the bus stand-in reports a video call, the call broadcast goes
 * to IncomingCallReceiver, and the intent it started opens the screen. Prints both screens and what
 * the bus was sent.
 */
public class PanelStart extends PanelHarness {

	@Test
	public void start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherActivity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> launched = Robolectric.buildActivity(launcherActivity, launcher).setup();
		print("Idle screen", launched.get());

		VimarApiDoorEntry.setIdnComType(0);
		app.sendBroadcast(new Intent("it.velreria.vimar.action.INCOMING_CALL"));
		idle();
		Intent call = shadowOf(app).getNextStartedActivity();
		System.out.println("IncomingCallReceiver started: " + call + " " + call.getExtras());
		launched.pause().newIntent(call).resume();
		idle();
		print("Call screen", launched.get());

		System.out.println("== Sent to the bus");
		for (String command : sent()) {
			System.out.println("  " + command);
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
