/*
 * Reacts to each door-entry broadcast by reading the current communication type from the native
 * interface through getComType, then updating stored status flags and possibly opening the video
 * entryphone screen. Nothing happens when the MASTER flag is 0, and types that map to -1 are only
 * logged. Type 16 and type 11 can switch CONFIGURED_VTS10 from 0 to 1, and types 10 and 11 save
 * the DOOR_OPEN flag without opening the screen. Every other type launches
 * VimarVideoEntryphoneActivity with COM_TYPE, except when USER_ABSENT is 1 and MASTER is 2. State
 * is shared with the activity through static fields of VideoEntryphoneApplication.
 */
package it.velreria.vimar.videoentryphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.lib.beans.StatusFlagDTO;
import it.velreria.vimar.lib.model.WriteVideoEntryphoneLog;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

public class IncomingCallReceiver extends BroadcastReceiver{
	
	private static String TAG = IncomingCallReceiver.class.getSimpleName();
	/**
	 * Name of the last type read, set by getComType and used in the log line, so getComType must
	 * run before that line is written.
	 */
	private String comtype_event;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		int comType;

		// MASTER is read once and used twice: 0 stops here, and 2 combined with USER_ABSENT
		// suppresses the launch further down.
		StatusFlagDTO statusFlagMasterConf = VideoEntryphoneApplication.getContentWrapper().getStatusFlag("MASTER");
		if(statusFlagMasterConf.getValue() == 0) { //panel is disabled from master
			Log.w(TAG, "VIDEO ENTRY PHONE NOT CONFIGURED IGNORING");
			return;
		}
		
		// Also fills comtype_event; codes not listed in the switch come back as -1.
		comType = getComType();

		StatusFlagDTO config,video_entryphone_log,sd_flag;
		video_entryphone_log = VideoEntryphoneApplication.getContentWrapper().getStatusFlag("VIDEO_ENTRYPHONE_LOG");
		sd_flag = VideoEntryphoneApplication.getContentWrapper().getStatusFlag("SDCARD");
		
		// The log line is written only when both flags exist and equal 1, and it is written before
		// the -1 check, so rejected codes are logged too.
		if((sd_flag != null) && (sd_flag.getValue() == 1) && ((video_entryphone_log != null) && (video_entryphone_log.getValue() == 1))) {
			WriteVideoEntryphoneLog.writeLog(comtype_event+ " value = " + comType);
		}
		
		// Example: a native code of 13 hits the default case and logs "UNKNOWN changed to
		// BAD_VALUES value = 13 changed to value = -1", then stops here.
		if(comType == -1) {
			return;
		}

		StatusFlagDTO flagAbsent;
		boolean doorEvent = false;
		
		// Read once and reused by the end, door and launch branches below.
		config = VideoEntryphoneApplication.getContentWrapper().getStatusFlag("CONFIGURED_VTS10");

		if(comType == 16) { //COMMUNICATION_END
			// Only the value 0 is changed to 1 and saved; any other value is left as stored.
			if((config != null) && (config.getValue() == 0)) {
				config.setValue(1);
				VideoEntryphoneApplication.getContentWrapper().setStatusFlag(config); 
			}
			
		} else if((comType == 10) ||
				(comType == 11)) { //DOOR_OPEN or DOOR_CLOSED
			// In both branches the new DOOR_OPEN value is saved after the if/else.
			StatusFlagDTO door = VideoEntryphoneApplication.getContentWrapper().getStatusFlag("DOOR_OPEN");
			if(comType == 10) {
				door.setValue(1);
			} else {
				door.setValue(0);
				// DOOR_CLOSED while not yet configured marks the panel configured and ends any
				// call the running activity holds.
				if((config != null) && (config.getValue() == 0)) {
					config.setValue(1);
					VideoEntryphoneApplication.getContentWrapper().setStatusFlag(config);
					if(VimarVideoEntryphoneActivity.getInstance() != null) {
						VimarVideoEntryphoneActivity.getInstance().stopCall(true); //on DOOR_CLOSED stop the running call
					}
				}
			}
			VideoEntryphoneApplication.getContentWrapper().setStatusFlag(door);
			// Keeps door events from opening the activity below.
			doorEvent = true;
		}
		
		/*
		 * if user is absent and master value is 2, don't notify
		 */
		boolean flagForce=false;
		flagAbsent = VideoEntryphoneApplication.getContentWrapper().getStatusFlag("USER_ABSENT");
		if(!((flagAbsent.getValue() == 1) && (statusFlagMasterConf.getValue() == 2))) {

			/*
			 * the doorEvent not advice user unless comType is video_auto_activation
			 */
			if(!doorEvent || (comType == 5)) { 
				// Inside this block comType is never 10 or 11, so the screen opens for every other
				// accepted type; when the application reports itself active, the intent is flagged
				// further down instead of setting autoOpen.
				if(VideoEntryphoneApplication.active) {
					flagForce = true;
				} else {
					VideoEntryphoneApplication.autoOpen = true;
				}

				Intent i = new Intent(context, VimarVideoEntryphoneActivity.class);
				// A value of 0 or below turns on config mode; nothing in this receiver turns it
				// off again.
				if((config != null) && (config.getValue() <= 0)) {
					VideoEntryphoneApplication.isConfigMode = true;
				}
				i.putExtra("COM_TYPE", comType);
				/*
				 * if activity is running, mark the intent to be ignored
				 */
				if((flagForce) && (VimarVideoEntryphoneActivity.getInstance() != null)) {
					i.putExtra("IGNORE_INTENT", true);
				}
				// Needed because the activity is started from a receiver context, which has no
				// task of its own.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}

	}
	
	
	/**
	 * Returns the native code unchanged for 0 to 12, 15, 16 and -1, and -1 for anything else,
	 * naming the event in comtype_event on the way.
	 */
	public int getComType() {
		int com_type;
		VimarApiDoorEntry nativeInterface =  VideoEntryphoneApplication.getNativeInterface();
		com_type = nativeInterface.getIdnComType();
		Log.d(TAG, "com_type: "+com_type);
		switch (com_type) {
		case 0:
			Log.i(TAG, "com_type: VIDEO_DOOR_ENTRY_CALL");
			comtype_event = "VIDEO_DOOR_ENTRY_CALL";
			break;			
		case 1:
			Log.i(TAG, "com_type: AUDIO_DOOR_ENTRY_CALL");
			comtype_event = "AUDIO_DOOR_ENTRY_CALL";
			break;
		case 2:
			Log.i(TAG, "com_type: INTERCOM_CALL");
			comtype_event = "INTERCOM_CALL";
			break;	
		case 3:
			Log.i(TAG, "com_type: CENTRAL_UNIT_CALL");
			comtype_event = "CENTRAL_UNIT_CALL";
			break;	
		case 4:
			Log.i(TAG, "com_type: LANDING_DOORBELL_CALL");
			comtype_event = "LANDING_DOORBELL_CALL";
			break;
		case 5:
			Log.i(TAG, "com_type: VIDEO_AUTO_ACTIVATION");
			comtype_event = "VIDEO_AUTO_ACTIVATION";
			break;
		case 6:
			Log.i(TAG, "com_type: CCTV_AUTO_ACTIVATION");
			comtype_event = "CCTV_AUTO_ACTIVATION";
			break;
		case 7:
			Log.i(TAG, "com_type: INTERCOM_VIDEO_CALL");
			comtype_event = "INTERCOM_VIDEO_CALL";
			break;
		case 8:
			Log.i(TAG, "com_type: LANDING_VIDEO_CALL");
			comtype_event = "LANDING_VIDEO_CALL";
			break;
		case 9:
			Log.i(TAG, "com_type: LANDING_AUDIO_CALL");
			comtype_event = "LANDING_AUDIO_CALL";
			break;
		case 10:
			Log.i(TAG, "com_type: DOOR_OPEN");
			comtype_event = "DOOR_OPEN";
			break;
		case 11:
			Log.i(TAG, "com_type: DOOR_CLOSED");
			comtype_event = "DOOR_CLOSED";
			break;		
		case 12:
			Log.i(TAG, "com_type: AUDIO_CONNECTED");
			comtype_event = "AUDIO_CONNECTED";
			break;	
		case 16:
			Log.i(TAG, "com_type: COMMUNICATION_END");
			comtype_event = "COMMUNICATION_END";
			break;
		case 15:
			Log.i(TAG, "com_type: BUSY");
			comtype_event = "BUSY";
			break;
	
		case -1:
			Log.i(TAG, "com_type: BAD_VALUES");
			comtype_event = "BAD_VALUES";
			break;
		default:
			Log.i(TAG, "com_type: UNKNOWN changed to BAD_VALUES");
			// Keeps the original code in the text so the log line shows what was replaced.
			comtype_event = "UNKNOWN changed to BAD_VALUES value = " + com_type + " changed to";
			com_type = -1;
			break;
		}

		return com_type;
	}


}
