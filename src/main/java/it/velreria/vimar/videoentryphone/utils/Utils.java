/*
 * Sends three volume settings to the door-entry native interface in a fixed order, with a 200 ms
 * pause between calls. A null interface is only logged, and an exception from any call skips the
 * calls after it.
 */
package it.velreria.vimar.videoentryphone.utils;

import android.util.Log;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	
	public static void setModuleVolumes(VimarApiDoorEntry nativeInterface) {
		Log.e(TAG, "##########Setting module volumes###########");
		if(nativeInterface != null) {
			try {
				nativeInterface.setVolSound(0);
				try {
					// An interrupted pause is printed, and the next setting is still sent.
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				nativeInterface.setVolFI(3);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				nativeInterface.setVolFE(3);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.e(TAG, "##########################################");
	}
}
