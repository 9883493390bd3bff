package it.velreria.vimar.videoentryphone.beans;

import it.velreria.vimar.videoentryphone.layouts.SwitchableLayout;

/**
 * What the screen shows now, shared by the activity and its layouts: the command panel (0
 * inactive, 1 active call, 2 missed calls, 3 IP camera) and the centre layout with the one before.
 */
public class CurrentState {
	public static int currentPanel = 0;
	public static SwitchableLayout currentLayout;
	public static SwitchableLayout previusLayout;
}
