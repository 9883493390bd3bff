package it.velreria.vimar.lib.model;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the panel library's entryphone log: a dated line a call event, appended to a file
 * on the SD card.
 */
public class WriteVideoEntryphoneLog {
	private static final String LOG_FILE = "video_entryphone.log";

	public static synchronized void writeLog(String message) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + "\n";
		try (FileWriter writer = new FileWriter(VimarCommonUtils.getExteranlSDPath() + "/" + LOG_FILE, true)) {
			writer.write(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
