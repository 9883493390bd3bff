package it.velreria.vimar.lib.beans;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the panel library's bean: the views where the screen shows the time and the date.
 */
public class ClockData {
	private final Context context;
	private final TextView clock;
	private final TextView date;

	public ClockData(Context context, TextView clock, TextView date) {
		this.context = context;
		this.clock = clock;
		this.date = date;
	}

	public Context getContext() {
		return context;
	}

	public TextView getClock() {
		return clock;
	}

	public TextView getDate() {
		return date;
	}
}
