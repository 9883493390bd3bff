package it.velreria.vimar.doorentry.natives;

import android.util.Log;

/**
 * Stand-in for the native interface to the panel's door-entry bus (a device, not rebuilt here).
 * Each command is logged under the tag "VimarApiDoorEntry" with its arguments, so that a run shows
 * what the bus was sent; setIdnComType plays the bus reporting a communication type.
 */
public class VimarApiDoorEntry {
	private static final String TAG = "VimarApiDoorEntry";

	private static int comType = -1;

	/** The last caller's address, as the bus reports it. */
	public int id_dest = 0;

	private int lastVcCmd = -1;

	private static void sent(String command) {
		Log.i(TAG, command);
	}

	public static void setIdnComType(int type) {
		comType = type;
	}

	public int getIdnComType() {
		return comType;
	}

	public void setIdnComStop() {
		sent("setIdnComStop");
	}

	public void setVcCmd(int cmd, int value, byte address) {
		lastVcCmd = cmd;
		sent("setVcCmd " + cmd + " " + value + " " + address);
	}

	public int getVcCmd() {
		return lastVcCmd;
	}

	public void setTlcOn(byte address, byte number) {
		sent("setTlcOn " + address + " " + number);
	}

	public void setIntCall(byte number) {
		sent("setIntCall " + number);
	}

	public void setAudioOnOff(boolean on) {
		sent("setAudioOnOff " + on);
	}

	public void setMute(boolean mute) {
		sent("setMute " + mute);
	}

	public void setUserAbsent(boolean absent) {
		sent("setUserAbsent " + absent);
	}

	public void cmdConfig(boolean config) {
		sent("cmdConfig " + config);
	}

	public void setSoundPathToEntryphone(boolean on) {
		sent("setSoundPathToEntryphone " + on);
	}

	public void soundPathToDoorOn() {
		sent("soundPathToDoorOn");
	}

	public void soundPathToDoorOff() {
		sent("soundPathToDoorOff");
	}

	public void soundPathToRoomOn() {
		sent("soundPathToRoomOn");
	}

	public void soundPathToRoomOff() {
		sent("soundPathToRoomOff");
	}

	public void setVolSound(int volume) {
		sent("setVolSound " + volume);
	}

	public void setVolFI(int volume) {
		sent("setVolFI " + volume);
	}

	public void setVolFE(int volume) {
		sent("setVolFE " + volume);
	}
}
