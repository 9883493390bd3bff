package it.velreria.vimar.lib.model;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import it.velreria.vimar.lib.beans.ClockData;
import it.velreria.vimar.lib.beans.StatusFlagDTO;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Stand-in for the panel library's helpers that the screens share: the SD card, the screen's
 * idle and in-call settings, drawables by name, the state icons, ringtones and the clock.
 */
public class VimarCommonUtils {
	private static final String RINGTONES_PATH = "/system/media/audio/ringtones/";

	public static String getExteranlSDPath() {
		return "/mnt/extsd";
	}

	public static boolean deleteExtenalFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Idle: the screen may turn off again.
	 */
	public static void enableScreenSettings(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * In a call: the screen stays on.
	 */
	public static void disableScreenSettings(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The drawable of that name in the caller's package, 0 when there is none.
	 */
	public static int getImageId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static void updateSDIcon(Context context, ContentDataWrapper wrapper, ImageView sdIcon) {
		showWhenSet(wrapper.getStatusFlag("SDCARD"), sdIcon);
	}

	public static void updateStatusIcons(Context context, ImageView absent, ImageView mute, ImageView door, ImageView sdcard) {
		ContentDataWrapper wrapper = new ContentDataWrapper(context);
		showWhenSet(wrapper.getStatusFlag("USER_ABSENT"), absent);
		showWhenSet(wrapper.getStatusFlag("MUTE"), mute);
		showWhenSet(wrapper.getStatusFlag("DOOR_OPEN"), door);
		updateSDIcon(context, wrapper, sdcard);
	}

	private static void showWhenSet(StatusFlagDTO flag, ImageView icon) {
		icon.setVisibility(flag != null && flag.getValue() == 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The ringtone of that name, from the system's ringtones, as the player's source.
	 */
	public static void setFile(Context context, String name, MediaPlayer mp) throws IOException {
		mp.setDataSource(RINGTONES_PATH + name);
	}

	public static void updateClock(ClockData clock) {
		Date now = new Date();
		clock.getClock().setText(DateFormat.getTimeFormat(clock.getContext()).format(now));
		clock.getDate().setText(DateFormat.getLongDateFormat(clock.getContext()).format(now));
	}
}
