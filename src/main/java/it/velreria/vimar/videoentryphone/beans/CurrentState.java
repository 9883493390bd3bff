package it.velreria.vimar.videoentryphone.beans;

import it.velreria.vimar.videoentryphone.VideoEntryphoneApplication;
import it.velreria.vimar.videoentryphone.layouts.SwitchableLayout;

/**
 * What the screen shows now, shared by the activity and its layouts: the command panel (one of
 * VideoEntryphoneApplication's LAYOUT_PANEL_ codes) and the centre layout with the one before.
 */
public class CurrentState {
	public static int currentPanel = VideoEntryphoneApplication.LAYOUT_PANEL_INACTIVE;
	public static SwitchableLayout currentLayout;
	public static SwitchableLayout previusLayout;
}
