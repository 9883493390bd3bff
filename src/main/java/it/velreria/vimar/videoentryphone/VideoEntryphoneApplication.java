/*
 * Holds process-wide state: onCreate stores the Application as a static context, and the first
 * call to getContentWrapper or getNativeInterface builds one shared instance that later calls
 * reuse. The static flags active, autoOpen and isConfigMode are written by IncomingCallReceiver.
 * getContentWrapper builds its wrapper from the stored context, so it needs onCreate to have run
 * first.
 */
package it.velreria.vimar.videoentryphone;

import android.app.Application;
import android.content.Context;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.lib.model.ContentDataWrapper;

public class VideoEntryphoneApplication extends Application {
	
	public static final int LAYOUT_PANEL_ACTIVE=1;
	public static final int LAYOUT_PANEL_INACTIVE=0;
	public static final int LAYOUT_PANEL_MISSED_CALLS=2;
	public static final int LAYOUT_PANEL_IP_CAMERA=3;
	private static Context context;
	
	public static boolean active = false;
	public static boolean autoOpen = false;
	public static boolean isConfigMode = false;

	private static ContentDataWrapper wrapper;
	private static VimarApiDoorEntry nativeInterface;
	
	@Override
	public void onCreate() {
		context = this;
		super.onCreate();
	}
	
	/**
	 * Return the content wrapper 
	 */
	public static ContentDataWrapper getContentWrapper() {
		if(wrapper == null) {
			// Built once, using the context stored in onCreate.
			wrapper = new ContentDataWrapper(context);
		}
		return wrapper;
	}
	
	/**
	 * Return the native instance for VimarApiDoorEntry
	 */
	public static VimarApiDoorEntry getNativeInterface() {
    	if(nativeInterface == null) {
    		nativeInterface = new VimarApiDoorEntry();
    	}
    	
    	return nativeInterface;
	}
	
	public static Context getContext() {
		return context;
	}
}
