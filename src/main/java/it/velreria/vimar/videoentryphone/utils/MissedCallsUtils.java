/*
 * Runs the answering-machine sequence for an unanswered call: an optional recorded message, a
 * beep, a timed video recording and a closing beep that ends the call. playAnsweringMachingMsg
 * starts the sequence, and each media player's completion listener starts the next step. A Timer
 * ends the recording, stores it as a missed call, queues its upload and prunes older internal
 * recordings. The recorder, the players, the current call, the timer and the forceStop flag are
 * static and shared by every step. forceStop aborts the sequence and discards the recording in
 * progress.
 */
package it.velreria.vimar.videoentryphone.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import it.velreria.vimar.lib.beans.MissedCallDTO;
import it.velreria.vimar.lib.beans.SettingItemDTO;
import it.velreria.vimar.lib.beans.StatusFlagDTO;
import it.velreria.vimar.lib.model.DBConstants;
import it.velreria.vimar.lib.model.VimarCommonUtils;
import it.velreria.vimar.lib.model.VimarConstants;
import it.velreria.vimar.lib.model.WSCallThread;
import it.velreria.vimar.videoentryphone.CameraManager;
import it.velreria.vimar.videoentryphone.VideoEntryphoneApplication;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MissedCallsUtils {
    private static MediaRecorder mediaRecorder;
    private static MediaPlayer beepMP = null;
    private static MediaPlayer messageMP = null;
    private static MissedCallDTO call;
    private static Timer stopRecTimer = null;
    /**
     * Once this flag is set, playBeep and recMissedCall do nothing, so the sequence halts; only
     * playAnsweringMachingMsg clears it.
     */
    private static boolean forceStop = false;

	private static final String TAG = MissedCallsUtils.class.getSimpleName();
	/**
	 * The name joins the storage folder, the prefix, the current time as
	 * year_month_day_hourminutesecond and the extension, so two recordings started within the same
	 * second get the same name.
	 */
	public static String generateMissedCallFileName() {
        String folder = getMissedCallsFolderName();
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date now = new Date();
        return folder+Constants.MISSED_CALLS_PREFIX+dformat.format(now)+Constants.MISSED_CALLS_EXTENSION;
    }


	public static String getMissedCallsFolderName() {
		String folder = "/sdcard/lost_calls";
		// The external path is used only when this setting parses to 1 and the SDCARD flag is 1. A
		// missing or non-numeric setting keeps the internal folder.
		SettingItemDTO saveOnSD = VideoEntryphoneApplication.getContentWrapper().getSettingByName(DBConstants.CALLS_SETTINGS_SAVE_ON_SD);

		StatusFlagDTO sdStatusFlag = VideoEntryphoneApplication.getContentWrapper().getStatusFlag("SDCARD");
		boolean hasSd = (sdStatusFlag != null && sdStatusFlag.getValue() == 1);

		try {
			if(saveOnSD != null && Integer.parseInt(saveOnSD.getValue()) == 1 && hasSd) {
				folder = VimarConstants.EXTERNAL_MISSED_CALLS_PATH;
			}
		} catch(Exception e) {
		}

		File dir = new File(folder);
		// The folder is created on every call, and the returned path ends with a separator so that
		// a file name can be appended directly.
		dir.mkdirs();



		if(!folder.endsWith("//")) {
			folder = folder +"/";
		}

		return folder;
	}

	/**
	 * Removes database entries only, not files. For an internal folder, every stored call is
	 * dropped except the one named fileName and those on the external card. An external folder
	 * leaves the database untouched.
	 */
	public static void removeInternalMissedCalls(String folder, String fileName) {
		try {
			if(folder.contains(VimarCommonUtils.getExteranlSDPath())) {
			} else {
				ArrayList<MissedCallDTO> toDelete = new ArrayList<MissedCallDTO>();
				for(MissedCallDTO temp : VideoEntryphoneApplication.getContentWrapper().getMissedCalls()) {
					if(!temp.getFileName().equals(fileName) && !temp.getFileName().contains(VimarCommonUtils.getExteranlSDPath())){
						toDelete.add(temp);
					}
				}

				for(MissedCallDTO temp : toDelete) {
					VideoEntryphoneApplication.getContentWrapper().removeMissedCall(temp);
				}
			}
		} catch(Exception e) {

		}
	}

	public static void cleanInternalFolder(String except) {
		try {
			File internalDir = new File("/sdcard/lost_calls");
			// list returns null when the folder is missing; the loop then throws into the catch,
			// which also skips the database pass.
			String[] files = internalDir.list();
			for(String fileName : files) {
				String filePath = "/sdcard/lost_calls"+File.separator+fileName;
				// Only files with the missed-call prefix and extension are deleted, and the file
				// whose full path equals except is kept.
				if(fileName.startsWith(Constants.MISSED_CALLS_PREFIX) && fileName.endsWith(Constants.MISSED_CALLS_EXTENSION) && !filePath.equals(except)) {
					boolean result = VimarCommonUtils.deleteExtenalFile("/sdcard/lost_calls"+File.separator+fileName);
					Log.i(TAG, "DELETED FILE "+fileName+" = "+result);
				}
			}


			// Database entries are then pruned as in removeInternalMissedCalls, except that the
			// kept entry is matched by substring.
			for(MissedCallDTO temp : VideoEntryphoneApplication.getContentWrapper().getMissedCalls()) {
				if(!temp.getFileName().contains(except) && !temp.getFileName().contains(VimarCommonUtils.getExteranlSDPath())){
					VideoEntryphoneApplication.getContentWrapper().removeMissedCall(temp);
				}
			}
		} catch(Exception e) {
		}
	}

	public static void forceStop() {
		// Repeated calls do nothing until the flag is cleared. Each player is stopped and released
		// only if it is still playing.
		if(!forceStop) {
			forceStop = true;

			try {
				if(beepMP != null && beepMP.isPlaying()) {
					beepMP.stop();
					beepMP.reset();
					beepMP.release();
					beepMP = null;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			try {
				if(messageMP != null && messageMP.isPlaying()) {
					messageMP.stop();
					messageMP.reset();
					messageMP.release();
					messageMP = null;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			stopRec();

		}
	}

	public static void stopRec() {
		try {
			if(mediaRecorder != null) {
				try {
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;

					// During a forced stop the partial recording file is deleted, so an aborted
					// call leaves nothing on disk.
					if(forceStop && call != null) {
						File file = new File(call.getFileName());
						if(file != null && file.exists()) {
							file.delete();
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					// A stop that fails (nothing recorded yet) still releases the recorder.
					mediaRecorder.release();
					mediaRecorder = null;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// Cancelling the timer also covers a forced stop that comes before the scheduled task
			// has run.
			if(stopRecTimer != null) {
				stopRecTimer.cancel();
				stopRecTimer.purge();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    public static void recMissedCall(final Context context, boolean videoOnly, long timeInMS) {
		if(!forceStop) {
			mediaRecorder = new MediaRecorder();


			final String folder = MissedCallsUtils.getMissedCallsFolderName();
			final String path = MissedCallsUtils.generateMissedCallFileName();
			  try {
				  	// Android requires the camera to be unlocked before it is handed to the
				  	// recorder, and the sources to be set before the output format, with the
				  	// encoders and size after it. A failure here is only printed; prepare then
				  	// fails below and the recording is skipped.
				  	CameraManager.get().getCamera().unlock();
					mediaRecorder.setCamera(CameraManager.get().getCamera());
				    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				    if(!videoOnly) {
				    	mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				    }
				    mediaRecorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
				    if(!videoOnly) {
				    	mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				    }
				    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				    mediaRecorder.setVideoSize(720, 288);
			  } catch(Exception e ) {
				  e.printStackTrace();
			  }

			SimpleDateFormat aformat = new SimpleDateFormat("yyyy MM dd  HH:mm:ss");
			Date now = new Date();
			String descr = aformat.format(now);
			call = new MissedCallDTO();
			call.setTimestamp(""+now.getTime());
			call.setFileName(path);
			// The duration is in whole seconds by integer division: 20000 ms gives 20sec and 1500
			// ms gives 1sec.
			call.setInfo(descr+" "+(timeInMS/1000)+"sec");

			mediaRecorder.setOutputFile(path);

			// If prepare or start fails the timer below still ends the sequence, but stores no call.
			boolean started = false;
			if ( mediaRecorder!= null )
			{
				try{
					mediaRecorder.prepare();
					mediaRecorder.start();
					started = true;
				}catch ( IllegalStateException e ){
				}catch ( IOException e ){
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Copied into a final local so that the timer task can read it.
			final boolean recording = started;

			stopRecTimer = new Timer();
			// Runs once on the timer thread after timeInMS. Older internal entries are removed
			// before the new call is added, so the new call is not pruned. The closing beep plays
			// whether or not the recording started.
			stopRecTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(recording) {
						removeInternalMissedCalls(folder, call.getFileName());
					}
					stopRec();

					if(recording) {
						try {
							call.setUploadFlag(1);
							VideoEntryphoneApplication.getContentWrapper().addMissedCall(call);
							Log.e(TAG, "Trying to save call in the WS");
							new WSCallThread(context, 1, call.getFileName()).start();

							cleanInternalFolder(call.getFileName());
						} catch(Exception e) {
						}
					}

					playBeep(context, true);
				}
			}, timeInMS);
		}
    }

    /**
     * last decides what follows the beep. false starts a 20-second recording with audio; true
     * turns off the sound paths and, unless a forced stop is set, closes the call. If loading or
     * starting the asset fails, no completion fires and the sequence ends here.
     */
    private static void playBeep(final Context context, final boolean last) {
		if(!forceStop) {
			beepMP = new MediaPlayer();
			beepMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				AssetFileDescriptor afd = context.getAssets().openFd("ringback.mp3");
				beepMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				beepMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer arg0) {
						Log.e(TAG, "REACHED media player end");
						if(!last) {
							recMissedCall(context, false, 20000L);
						} else {
							VideoEntryphoneApplication.getNativeInterface().setSoundPathToEntryphone(false);
							VideoEntryphoneApplication.getNativeInterface().soundPathToDoorOff();
							VideoEntryphoneApplication.getNativeInterface().soundPathToRoomOff();

							//Chiusura automatica del ricevitore
							if(!forceStop) {
								VimarVideoEntryphoneActivity.getInstance().stopCall(true);
							}
						}


						try {
							beepMP.reset();
							beepMP.release();
							beepMP = null;
						} catch(Exception e) {
							e.printStackTrace();
						}
				    }
				});
				beepMP.prepare();
				beepMP.start();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public static void playAnsweringMachingMsg(final Context context) {
		// Clears any earlier forced stop so that a new sequence can run.
		forceStop = false;
		File file = new File("/mnt/sdcard/answering_machine_voice_call");
		// Without a recorded message file, the sequence starts straight at the beep.
		if(!file.exists()) {
			playBeep(context, false);
		} else {
			messageMP = new MediaPlayer();
			try {
				messageMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
				messageMP.setDataSource("/mnt/sdcard/answering_machine_voice_call");
				messageMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer arg0) {
						MissedCallsUtils.playBeep(context, false);
						messageMP.reset();
						messageMP.release();
						messageMP = null;
				    }
				});
				messageMP.prepare();
				messageMP.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
