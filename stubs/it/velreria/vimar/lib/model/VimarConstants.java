package it.velreria.vimar.lib.model;

/**
 * Stand-in for the panel library's constants: where recordings go on the SD card, the bus
 * addresses of the outdoor stations (targas, same order as their names) and the stream names
 * of ELVOX cameras.
 */
public class VimarConstants {
	public static final String EXTERNAL_MISSED_CALLS_PATH = "/mnt/extsd/lost_calls";

	public static final String[] VIDEOCAM_TARGAS = {"A", "B", "C", "D"};
	public static final byte[] TARGA_ADDRESSES = {0x20, 0x21, 0x22, 0x23};

	public static final String[] ELVOX_STREAMS = {"main", "sub"};
}
