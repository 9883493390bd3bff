package it.velreria.vimar.videoentryphone.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.lib.beans.ClockData;
import it.velreria.vimar.lib.beans.ConfigurableItemDTO;
import it.velreria.vimar.lib.beans.IPCameraDTO;
import it.velreria.vimar.lib.beans.MissedCallDTO;
import it.velreria.vimar.lib.beans.NotificationDTO;
import it.velreria.vimar.lib.beans.SettingItemDTO;
import it.velreria.vimar.lib.beans.StatusFlagDTO;
import it.velreria.vimar.lib.model.DBConstants;
import it.velreria.vimar.lib.model.VimarCommonUtils;
import it.velreria.vimar.lib.model.VimarConstants;
import it.velreria.vimar.lib.services.Binding;
import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.VideoEntryphoneApplication;
import it.velreria.vimar.videoentryphone.adapters.MissedCallRowAdapter;
import it.velreria.vimar.videoentryphone.beans.CurrentState;
import it.velreria.vimar.videoentryphone.layouts.EmptyLayout;
import it.velreria.vimar.videoentryphone.layouts.FunctionsTableLayout;
import it.velreria.vimar.videoentryphone.layouts.MjpegCameraViewLayout;
import it.velreria.vimar.videoentryphone.layouts.SwitchableLayout;
import it.velreria.vimar.videoentryphone.layouts.VideoLayout;
import it.velreria.vimar.videoentryphone.layouts.vepFunctionsLayout;
import it.velreria.vimar.videoentryphone.layouts.vepIntercomsLayout;
import it.velreria.vimar.videoentryphone.layouts.vepVideoPlayerLayout;
import it.velreria.vimar.videoentryphone.layouts.vepVideocamsLayout;
import it.velreria.vimar.videoentryphone.utils.MissedCallsUtils;
import it.velreria.vimar.videoentryphone.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VimarVideoEntryphoneActivity extends Binding {

	private static String TAG = VimarVideoEntryphoneActivity.class.getSimpleName();

	/**
	 * Overwritten for each ringing call from the RINGTONE_TIMEOUT status flag and passed to
	 * Timer.schedule as milliseconds; zero or less means no timer stops the ringtone.
	 */
	private static int DOORBELL_TIMEOUT = 0;

	/**
	 * Milliseconds that the voice-call stream stays at volume 0 after the first talk press before
	 * startCall's timer restores volume_progress.
	 */
	private static final long DELAY_ACCEPT_CALL = 1700;
	/**
	 * Armed by incomingCall and cancelled by the first talk press; if it fires first,
	 * stopCall(true) hangs up.
	 */
	private static final int PENDING_CALL_TIMEOUT = 120000; // 120000ms => 120 seconds => 2 minutes
	/**
	 * Wait before setInactiveLayout re-enables the absent and mute toggles that setActiveLayout
	 * disabled.
	 */
	private static final long DELAY_ABSENT_MUTE_BUTTON = 1300;

	/**
	 * Set by setActiveLayout's runnable and cleared by switchLayout and the inactive and
	 * missed-calls panels; code 5 outside IP mode only opens the active panel while this is false.
	 */
	private boolean activeLayout = false;

	/**
	 * True when the intent extra "entrypoint" is "telecamere"; it hides the navigation icons,
	 * keeps cameras without a targa in getCameraList, and sends code 5 to the IP panel. A call in
	 * this mode clears it through forceNormalMode, and stopCall sets it back.
	 */
	private boolean isIpCameraMode = false;

	/**
	 * Set when call code 2 or 7 arrives; a later call event while it is set first shuts down that
	 * intercom audio in checkStatus.
	 */
	private boolean intercomCallActive = false;

	/**
	 * Recreated by each activateCamera with cameras and a nonzero id; its task cancels the timer
	 * after running once.
	 */
	private static Timer cameraTimer;

	private EmptyLayout empty = null;
	private VideoLayout video = null;
	private vepVideocamsLayout videocamsLayout = null;
	private vepFunctionsLayout functionsLayout = null;
	private vepIntercomsLayout intercomsLayout = null;
	private vepVideoPlayerLayout videoplayerLayout = null;
	private MjpegCameraViewLayout mjpegCamLayout = null;


	private static VimarApiDoorEntry nativeInterface = null;
	private AudioManager am;
	private LayoutInflater inflater;

	/*
	 * Pannello principale
	 */
	private LinearLayout frame;
	private TextView app_name;
	private LinearLayout commandPanelBox;
	private LinearLayout fillableBox;

	private ImageView logoImg;

	private LinearLayout inactivePanelLayout;
	private LinearLayout activePanelLayout;
	private LinearLayout missedCallsPanelLayout;
	private LinearLayout ipCameraPanelLayout;
	private Button inactiveKey;
	private Button activeKey;
	private RelativeLayout inactiveFunctionsContainer;
	private RelativeLayout activeFunctionsContainer;
	private RelativeLayout timerStuffContainer;
	private RelativeLayout volumeStuffContainer;
	private LinearLayout vepVolumeBarContainer;
	public ToggleButton talkButton;
	private Button hangButton;
	private ToggleButton muteButton;
	private ToggleButton userAbsentButton;
	private SeekBar volumeSeekBar;
	private SeekBar timerSeekBar;
	private ImageButton buttonCameraLoop;
	private ImageButton buttonCameraList;
	private ImageButton buttonStopCam;
	private LinearLayout cameraNavButtonsContainer;
	private Button buttonPreviousCam;
	private Button buttonNextCam;
	private ImageButton buttonDecreaseVol;
	private ImageButton buttonIncreaseVol;
	private ImageButton buttonIncreaseTimer;
	private ImageButton buttonDecreaseTimer;

	private ImageView stateAbsent;
	private ImageView stateMute;
	private ImageView stateDoor;
	private ImageView stateSDcard;

	private StatusFlagDTO flagAbsent;
	private StatusFlagDTO flagMute;
	private StatusFlagDTO flagDoor;
	/**
	 * LAST_TARGA status flag, overwritten with the native id_dest at every incoming call and saved
	 * through the wrapper.
	 */
	private StatusFlagDTO lastTarga;

	private ImageButton settingsIcon = null;
	public ToggleButton missedCallsIcon = null;
	public ToggleButton intercomIcon = null;
	public ToggleButton cameraListIcon = null;
	private ImageButton cameraCycleIcon = null;

	public ToggleButton expandButton = null;

	/**
	 * chooseRingtone reads indexes 0, 1 and 2, so every call code needs at least three RINGTONE
	 * entries; getRingtone reads only index 0.
	 */
	private ArrayList<ConfigurableItemDTO> ringtones = null;
	private ArrayList<ConfigurableItemDTO> functions = null;
	private ArrayList<ConfigurableItemDTO> videocams = null;
	private ArrayList<MissedCallDTO> missedCalls = null;
	/**
	 * First DOOR item or null; openDoor sends its targa address or number, and its function "1"
	 * makes openDoor hang up after opening.
	 */
	private ConfigurableItemDTO alternativeDoor = null;

	private ClockData clock;
	private static MediaPlayer mp;

	private NotificationThread notificationThread;
	private missedCallsDataObserver callsObserver;
	/**
	 * Written by getMissedCalls, which also runs on NotificationThread, and read there to decide
	 * whether to post or remove the notification.
	 */
	private int unseenCalls = 0;
	private int videocamsSize = 0;
	private int intercomSize = 0;

	private String ringtone = null;

	/**
	 * Voice-call stream level, loaded in loadData from the wrapper's speaker volume; the analog
	 * seek-bar listener writes it back to both the stream and the wrapper. music_volume_progress
	 * is the music-stream level for IP cameras and only goes to the AudioManager.
	 */
	private int volume_progress = 0;
	private int music_volume_progress = 0;

	/**
	 * Records that setAudioOnOff(true) was sent, so stopCall and finish switch audio off only when
	 * it was switched on.
	 */
	private boolean audio = false;
	public boolean managingACall = false;
	public boolean recordCall = false;
	public boolean recordingSettingsEnable = false;

	public boolean intercomCalled = false;
	public boolean waitingAnswerCall = false;

	/**
	 * True while cameras are being looped; stopCall clears it only outside IP mode, so the IP loop
	 * survives a hang-up.
	 */
	private boolean cycle = false;
	private Timer ipCameraTimer;
	private Timer doorbellTimeout;
	private Timer pendingCallTimeout;
	/**
	 * Index of the camera shown in single view, or of the next camera during an IP loop, because
	 * performCameraActivation stores pos+1 when cycling in IP mode.
	 */
	private int cyclePosition = 0;

	/**
	 * Music level saved by disableMusicVolume; -1 means nothing was saved, and then
	 * enableMusicVolume leaves the stream alone.
	 */
	private int musicVolumeLevel = -1;

	/**
	 * 0 before the call is answered, 1 while talking, 2 after the talk toggle is unchecked and the
	 * native side muted; stopCall and a new call event unmute only from 2.
	 */
	private int talkState = 0;

	/**
	 * Loop period in milliseconds, read from and saved to the camera_loop_period_key preference;
	 * the timer bar shows it in seconds.
	 */
	private long loopPeriod = 15000;

	/**
	 * Set once a targa camera or call video is on; camera handlers first hang up through
	 * stopCall(true) while it is set, before switching to another camera.
	 */
	private boolean analogCamera = false;

	/**
	 * Set when a call arrives in IP mode, so setActiveLayout shows the call panel and stopCall
	 * rebuilds the IP panel and sets isIpCameraMode back.
	 */
	private boolean forceNormalMode = false;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored before anything else so the clock, utility calls and getInstance use this
		// activity.
		instance = this;

		nativeInterface = VideoEntryphoneApplication.getNativeInterface();

		// Permissions are joined with "|" into one string that doPoliciesCheck and manageMessage
		// search with indexOf.
		currentUser_policies = wrapper.getPermissionOfUserAsString(currentUser, 0, "|");

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		inflater = getLayoutInflater();

		frame = (LinearLayout) inflater.inflate(R.layout.vep_main_layout, null);
		app_name = (TextView) frame.findViewById(R.id.ContentTitle);
		commandPanelBox = (LinearLayout) frame.findViewById(R.id.commandPanelBox);
		fillableBox = (LinearLayout) frame.findViewById(R.id.fillableBox);

		logoImg = (ImageView) frame.findViewById(R.id.logoImg);
		logoImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each panel is inflated once here and reused; commandPanelBox only swaps which one it
		// holds.
		inactivePanelLayout = (LinearLayout) inflater.inflate(R.layout.vep_inactive_panel_layout, null);
		inactivePanelLayout.setTag("inactivePanelLayout");
		inactiveKey = (Button) inactivePanelLayout.findViewById(R.id.inactive_panel_key_button);
		inactiveKey.getBackground().setDither(true);
		inactiveFunctionsContainer = (RelativeLayout) inactivePanelLayout.findViewById(R.id.functions_container);

		activePanelLayout = (LinearLayout) inflater.inflate(R.layout.vep_active_panel_layout, null);
		activePanelLayout.setTag("activePanelLayout");
		activeKey = (Button) activePanelLayout.findViewById(R.id.active_panel_key_button);
		activeFunctionsContainer = (RelativeLayout) activePanelLayout.findViewById(R.id.functions_container);

		videoplayerLayout = new vepVideoPlayerLayout(this);

		missedCallsPanelLayout = (LinearLayout) inflater.inflate(R.layout.vep_missedcalls_panel_layout, null);
		missedCallsPanelLayout.setTag("missedCallsPanelLayout");

		RelativeLayout panelBottomRow = (RelativeLayout) activePanelLayout.findViewById(R.id.panel_bottom_row);

		// The call volume bar goes into the active panel's bottom row and is the first
		// volumeSeekBar; initIpCameraPanel later points the field at the IP panel's bar, and
		// setActiveLayout points it back.
		vepVolumeBarContainer = (LinearLayout) inflater.inflate(R.layout.vep_volumebar_layout, null);
		Button volumeLess = (Button) vepVolumeBarContainer.findViewById(R.id.lessVolume);
		Button volumeMore = (Button) vepVolumeBarContainer.findViewById(R.id.moreVolume);
		volumeSeekBar = (SeekBar) vepVolumeBarContainer.findViewById(R.id.volumeSeekBar);
		panelBottomRow.addView(vepVolumeBarContainer);

		muteButton = (ToggleButton) inactivePanelLayout.findViewById(R.id.mute_button);
		userAbsentButton = (ToggleButton) inactivePanelLayout.findViewById(R.id.userabsent_button);

		talkButton = (ToggleButton) activePanelLayout.findViewById(R.id.talkBtn);
		talkButton.setChecked(false);
		talkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startCall();
			}
		});

		hangButton = (Button) activePanelLayout.findViewById(R.id.hangBtn);
		hangButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				stopCall(true);
			}
		});

		settingsIcon = (ImageButton) frame.findViewById(R.id.settingsIcon);
		missedCallsIcon = (ToggleButton) frame.findViewById(R.id.missedCallsIcon);
		intercomIcon = (ToggleButton) frame.findViewById(R.id.intercomIcon);
		cameraCycleIcon = (ImageButton) frame.findViewById(R.id.cameraCycleIcon);
		cameraListIcon = (ToggleButton) frame.findViewById(R.id.cameraListIcon);

		stateAbsent = (ImageView) frame.findViewById(R.id.icon_state_absent);
		stateMute = (ImageView) frame.findViewById(R.id.icon_state_mute);
		stateDoor = (ImageView) frame.findViewById(R.id.icon_state_door);
		stateSDcard = (ImageView) frame.findViewById(R.id.icon_state_sdcard);
		TextView today = (TextView) frame.findViewById(R.id.date);
		TextView digitalClock = (TextView) frame.findViewById(R.id.digitalclock);

		// volume_progress is still 0 here, so the voice-call stream stays silent until loadData in
		// onResume applies the saved level.
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume_progress, 0);

		// Moving the bar sets the voice-call stream and saves the level in the wrapper;
		// FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change silent.
		analogCameraProgChangeListener = new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				volume_progress = progress;
				am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume_progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				wrapper.setSpeakerVolume(volume_progress);
			}
		};

		// Steps of one, e.g. 5 to 4; setProgress fires the bar listener, which also saves the
		// level, then the stream is set again with FLAG_PLAY_SOUND so the user hears the new
		// level.
		analogCameraDecreaseVolListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(volume_progress > 0){
					volumeSeekBar.setProgress(--volume_progress);
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume_progress, AudioManager.FLAG_PLAY_SOUND);
				}
			}
		};

		analogCameraIncreaseVolListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(volume_progress < volumeSeekBar.getMax()){
					volumeSeekBar.setProgress(++volume_progress);
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume_progress, AudioManager.FLAG_PLAY_SOUND);
				}
			}
		}; 

		// IP-camera variants act only on the music stream; the buttons change the bar and rely on
		// this listener to apply the level.
		ipCameraProgChangeListener = new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				music_volume_progress = progress;
				am.setStreamVolume(AudioManager.STREAM_MUSIC, music_volume_progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		};

		ipCameraDecreaseVolListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(music_volume_progress > 0){
					volumeSeekBar.setProgress(--music_volume_progress);
				}
			}
		};

		ipCameraIncreaseVolListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int maxVol = volumeSeekBar.getMax();
				if(music_volume_progress < maxVol){
					volumeSeekBar.setProgress(++music_volume_progress);
				}
			}
		};

		// The first bar is scaled to the voice-call stream; volumeModeIp rescales whichever bar is
		// current when the mode changes.
		volumeSeekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		volumeSeekBar.setOnSeekBarChangeListener(analogCameraProgChangeListener);
		volumeLess.setOnClickListener(analogCameraDecreaseVolListener);
		volumeMore.setOnClickListener(analogCameraIncreaseVolListener);

		commandPanelBox.addView(inactivePanelLayout);
		// CurrentState holds static fields, so the panel and layout set here are visible to the
		// adapters and layouts that read them.
		CurrentState.currentPanel = VideoEntryphoneApplication.LAYOUT_PANEL_INACTIVE;

		empty = new EmptyLayout(this);
		CurrentState.previusLayout = empty;
		CurrentState.currentLayout = empty;
		fillableBox.addView(empty);

		setContentView(frame);

		lastTarga = wrapper.getStatusFlag("LAST_TARGA");

		clock = new ClockData(instance, digitalClock, today);
		updateClock();

		// notifyForDescendants is true, so changes under any child URI of the missed-calls table
		// also reach the observer.
		callsObserver = new missedCallsDataObserver(observerHandler);
		getContentResolver().registerContentObserver(DBConstants.CONTENT_URI_MISSED_CALLS, true, callsObserver);


		// Il parametro SHOW_MISSED_CALLS_LAYOUT specifica se mostrare il layout delle chiamate perse.
		if(getIntent() != null && getIntent().hasExtra("SHOW_MISSED_CALLS_LAYOUT") && getIntent().getExtras().getBoolean("SHOW_MISSED_CALLS_LAYOUT", false)){
			// The extra is removed after use so the same intent does not reopen the missed-calls
			// panel later.
			setMissedCallsLayout();
			getIntent().removeExtra("SHOW_MISSED_CALLS_LAYOUT");
		}

		// Controllo che l'attivazione dell'activity derivi dall'attivazione del servizio delle telecamere IP
		if(this.getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("entrypoint") && getIntent().getExtras().getString("entrypoint").equals("telecamere")){
			isIpCameraMode = true;
		}
		else{
			isIpCameraMode = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// A restart request finishes this instance and relaunches with the flag cleared, so the
		// new instance does not restart again; otherwise the intent replaces getIntent, where
		// onResume reads COM_TYPE.
		if(intent != null && intent.getBooleanExtra("RESTART_ACTIVITY", false)){
			Log.d(TAG,"Restarting activity!!!");
			intent.putExtra("RESTART_ACTIVITY", false);
			this.finish();
			startActivity(intent);
		}else{
			this.setIntent(intent);
		}
	}

	/**
	 * Inflates a new IP panel on every call and wires its handlers; the caller must add the
	 * returned view to commandPanelBox. It also hides the four navigation icons and sets
	 * currentPanel to the IP panel.
	 */
	public LinearLayout initIpCameraPanel(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loopPeriod = prefs.getLong("camera_loop_period_key", 15000);

		app_name.setText(R.string.camera);

		ipCameraPanelLayout = (LinearLayout) inflater.inflate(R.layout.ip_camera_panel_layout, null);

		buttonCameraLoop = (ImageButton) ipCameraPanelLayout.findViewById(R.id.buttonCameraLoop);
		buttonCameraList = (ImageButton) ipCameraPanelLayout.findViewById(R.id.buttonCameraList);

		// Hangs up an analog camera, ends the loop back at position 0, then simulates a press on
		// the list button.
		buttonStopCam = (ImageButton) ipCameraPanelLayout.findViewById(R.id.buttonStopCam);
		buttonStopCam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(analogCamera){
					analogCamera = false;
					stopCall(true);
				}
				cycle = false;
				cyclePosition = 0;
				buttonCameraList.performClick();
			}
		});

		cameraNavButtonsContainer = (LinearLayout) ipCameraPanelLayout.findViewById(R.id.navButtonsContainer);
		buttonPreviousCam = (Button) ipCameraPanelLayout.findViewById(R.id.buttonPreviousCam);
		buttonPreviousCam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeSeekBar.setOnSeekBarChangeListener(null);
				if(analogCamera){
					analogCamera = false;
					stopCall(true);
				}
				// Wraps backwards: with 4 cameras and position 0 the index becomes 3.
				int index = cyclePosition - 1;
				if(index == -1){
					index = videocamsSize - 1;
				}
				performCameraActivation(videocams.get(index).getId());
				if(analogCamera){
					volumeModeIp(false);
				}else{
					volumeModeIp(true);
				}
			}
		});

		buttonNextCam = (Button) ipCameraPanelLayout.findViewById(R.id.buttonNextCam);
		buttonNextCam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeSeekBar.setOnSeekBarChangeListener(null);
				if(analogCamera){
					analogCamera = false;
					stopCall(true);
				}
				// Wraps forwards with the modulo: with 4 cameras position 3 gives index 0.
				int index = (cyclePosition + 1) % videocamsSize;
				performCameraActivation(videocams.get(index).getId());
				if(analogCamera){
					volumeModeIp(false);
				}else{
					volumeModeIp(true);
				}
			}
		});

		timerStuffContainer = (RelativeLayout) ipCameraPanelLayout.findViewById(R.id.timerContainer);
		timerSeekBar = (SeekBar) ipCameraPanelLayout.findViewById(R.id.timerSeekBar);
		// The bar holds seconds from 0 to 30; the default 15000 ms shows as 15.
		timerSeekBar.setMax(30);
		timerSeekBar.setProgress((int)loopPeriod/1000);

		timerSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved on release as milliseconds; setCameraLoopTimer sets cycle, so any move of
				// this bar starts the loop from the current position.
				loopPeriod = timerSeekBar.getProgress()*1000;
				PreferenceManager.getDefaultSharedPreferences(instance).edit().putLong("camera_loop_period_key", loopPeriod).commit();
				setCameraLoopTimer(cyclePosition);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		buttonDecreaseTimer = (ImageButton) ipCameraPanelLayout.findViewById(R.id.decreaseTimer);
		buttonDecreaseTimer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps down by 5 seconds, clamped to 0: 15 becomes 10 and 3 becomes 0; at 0
				// nothing changes. A period of 0 makes setCameraLoopTimer run once instead of
				// repeating.
				int currentTime = timerSeekBar.getProgress();
				if(currentTime != 0){
					currentTime -= 5;
					if(currentTime < 0){
						currentTime = 0;
					}
					timerSeekBar.setProgress(currentTime);
					loopPeriod = currentTime*1000;
					PreferenceManager.getDefaultSharedPreferences(instance).edit().putLong("camera_loop_period_key", loopPeriod).commit();
					setCameraLoopTimer(cyclePosition);
				}
			}
		});

		buttonIncreaseTimer = (ImageButton) ipCameraPanelLayout.findViewById(R.id.increaseTimer);
		buttonIncreaseTimer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps up by 5 seconds, clamped to the maximum: 28 becomes 30; at 30 nothing
				// changes.
				int currentTime = timerSeekBar.getProgress();
				int maxTime = timerSeekBar.getMax();
				if(currentTime != maxTime){
					currentTime += 5;
					if(currentTime > maxTime){
						currentTime = maxTime;
					}
					timerSeekBar.setProgress(currentTime);
					loopPeriod = currentTime*1000;
					PreferenceManager.getDefaultSharedPreferences(instance).edit().putLong("camera_loop_period_key", loopPeriod).commit();
					setCameraLoopTimer(cyclePosition);
				}

			}
		});

		volumeStuffContainer = (RelativeLayout) ipCameraPanelLayout.findViewById(R.id.volumeContainer);
		// From here volumeSeekBar is the IP panel's bar; the call bar is not updated until
		// setActiveLayout finds it again.
		volumeSeekBar = (SeekBar) ipCameraPanelLayout.findViewById(R.id.volumeSeekBar);
		buttonDecreaseVol = (ImageButton) ipCameraPanelLayout.findViewById(R.id.decreaseVolume);
		buttonIncreaseVol = (ImageButton) ipCameraPanelLayout.findViewById(R.id.increaseVolume);

		cameraCycleIcon.setVisibility(View.GONE);
		cameraListIcon.setVisibility(View.GONE);
		missedCallsIcon.setVisibility(View.GONE);
		intercomIcon.setVisibility(View.GONE);

		// With no analog camera the panel starts in list mode; otherwise it keeps the loop or
		// single view already running.
		if(!analogCamera){
			buttonCameraList.performClick();
			cameraListMode();
		}else{
			if(cycle){
				cameraCycleMode();
			}else{
				cameraSingleViewMode();
			}
		}

		if(analogCamera){
			volumeModeIp(false);
		}else{
			volumeModeIp(true);
		}

		CurrentState.currentPanel = VideoEntryphoneApplication.LAYOUT_PANEL_IP_CAMERA;

		return ipCameraPanelLayout;
	}

	private OnClickListener analogCameraIncreaseVolListener;
	private OnClickListener analogCameraDecreaseVolListener;
	private OnSeekBarChangeListener analogCameraProgChangeListener;

	private OnClickListener ipCameraIncreaseVolListener;
	private OnClickListener ipCameraDecreaseVolListener;
	private OnSeekBarChangeListener ipCameraProgChangeListener;

	/**
	 * Binds the current bar and the IP panel's two volume buttons to the music stream (IP) or the
	 * voice-call stream (analog), so initIpCameraPanel must have run first. The listener is set
	 * before the final setProgress, so that call applies the stored level to the stream, and in
	 * analog mode also saves it to the wrapper.
	 */
	private void volumeModeIp(boolean ipMode){
		// Per evitare il trigger del listener nei casi delle seguenti istruzioni
		volumeSeekBar.setOnSeekBarChangeListener(null);

		if(ipMode){
			Log.d(TAG, "music stream value: " + am.getStreamVolume(AudioManager.STREAM_MUSIC));
			volumeSeekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekBar.setOnSeekBarChangeListener(ipCameraProgChangeListener);
			buttonDecreaseVol.setOnClickListener(ipCameraDecreaseVolListener);
			buttonIncreaseVol.setOnClickListener(ipCameraIncreaseVolListener);
			volumeSeekBar.setProgress(music_volume_progress);
		}else{
			volumeSeekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
			Log.d(TAG, "GetVolumeProgress: " + volume_progress);
			volumeSeekBar.setOnSeekBarChangeListener(analogCameraProgChangeListener);
			buttonDecreaseVol.setOnClickListener(analogCameraDecreaseVolListener);
			buttonIncreaseVol.setOnClickListener(analogCameraIncreaseVolListener);
			volumeSeekBar.setProgress(volume_progress);
		}		
	}

	/**
	 * Cancels any previous loop and schedules a task 500 ms later, repeating every loopPeriod;
	 * each tick, on the UI thread, shows videocams at cyclePosition modulo the count. With 3
	 * cameras and position 0 the ticks show 0, 1, 2, then position 3 gives 3 % 3 = 0, because
	 * performCameraActivation stores pos+1 while cycling in IP mode.
	 */
	public void setCameraLoopTimer(int initForm){

		cancelCameraLoopTimer();
		cycle = true;
		ipCameraTimer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				Runnable init = new Runnable() {

					@Override
					public void run() {
						volumeSeekBar.setOnSeekBarChangeListener(null);
						if(analogCamera){
							analogCamera = false;
							stopCall(true);
						}
						int index = cyclePosition % videocamsSize;
						Log.d(TAG, "camPos: " + cyclePosition);
						performCameraActivation(videocams.get(index).getId());
						if(analogCamera){
							volumeModeIp(false);
						}else{
							volumeModeIp(true);
						}
					}
				};
				runOnUiThread(init);
			}
		};
		// A period of 0 gives one tick only, since Timer.schedule rejects a non-positive period.
		if(loopPeriod > 0){
			ipCameraTimer.schedule(timerTask, 500, loopPeriod);
		}else{
			ipCameraTimer.schedule(timerTask, 500);
		}
	}

	private void cancelCameraLoopTimer(){

		if(ipCameraTimer != null){
			try{
				ipCameraTimer.cancel();
			}catch(Exception e){}

			ipCameraTimer = null;
		}
	}

	/**
	 * List mode: the navigation, stop and volume controls are disabled and the timer controls
	 * hidden until a camera is chosen.
	 */
	private void cameraListMode(){

		VimarCommonUtils.enableScreenSettings(instance);

		buttonCameraList.setBackgroundResource(R.drawable.btn_120x170_selected);
		buttonCameraLoop.setBackgroundResource(R.drawable.btn_120x170);
		buttonStopCam.setEnabled(false);
		cameraNavButtonsContainer.setVisibility(View.VISIBLE);
		buttonPreviousCam.setEnabled(false);
		buttonNextCam.setEnabled(false);
		volumeStuffContainer.setVisibility(View.VISIBLE);
		volumeSeekBar.setEnabled(false);
		buttonIncreaseVol.setEnabled(false);
		buttonDecreaseVol.setEnabled(false);
		timerStuffContainer.setVisibility(View.GONE);
	}

	/**
	 * Loop mode: the stop button and the timer are enabled, the previous and next buttons hidden,
	 * and the volume bar bound to the stream of the camera type.
	 */
	private void cameraCycleMode(){

		VimarCommonUtils.disableScreenSettings(instance);
		buttonCameraLoop.setBackgroundResource(R.drawable.btn_120x170_selected);
		buttonCameraList.setBackgroundResource(R.drawable.btn_120x170);
		buttonStopCam.setEnabled(true);
		cameraNavButtonsContainer.setVisibility(View.GONE);
		volumeStuffContainer.setVisibility(View.VISIBLE);
		volumeSeekBar.setEnabled(true);
		buttonIncreaseVol.setEnabled(true);
		buttonDecreaseVol.setEnabled(true);
		timerStuffContainer.setVisibility(View.VISIBLE);
		timerSeekBar.setEnabled(true);

		if(analogCamera){
			volumeModeIp(false);
		}else{
			volumeModeIp(true);
		}
	}

	/**
	 * Single view: stop, previous, next and volume are enabled and the timer hidden.
	 */
	private void cameraSingleViewMode(){

		VimarCommonUtils.disableScreenSettings(instance);
		buttonCameraList.setBackgroundResource(R.drawable.btn_120x170_selected);
		buttonCameraLoop.setBackgroundResource(R.drawable.btn_120x170);
		buttonStopCam.setEnabled(true);
		buttonPreviousCam.setEnabled(true);
		buttonNextCam.setEnabled(true);
		volumeSeekBar.setEnabled(true);
		buttonIncreaseVol.setEnabled(true);
		buttonDecreaseVol.setEnabled(true);
		timerStuffContainer.setVisibility(View.GONE);

		if(analogCamera){
			volumeModeIp(false);
		}else{
			volumeModeIp(true);
		}
	}

	/**
	 * Rebuilds both function tables from the same "ADDICTIONAL" list; with more than two functions
	 * the keys get the smaller backgrounds, and with two or fewer they are left as they are.
	 */
	private void loadFunctionsBox(){

		int functionsSize = getFunctionsList();
		activeFunctionsContainer.removeAllViews();
		inactiveFunctionsContainer.removeAllViews();
		if(functionsSize > 0){
			if(functionsSize > 2){
				activeKey.setBackgroundResource(R.drawable.button_key);
				inactiveKey.setBackgroundResource(R.drawable.button_key_medium);
				inactiveKey.getBackground().setDither(true);
			}
			activeFunctionsContainer.addView(new FunctionsTableLayout(this, functions));
			inactiveFunctionsContainer.addView(new FunctionsTableLayout(this, functions));
		}
	}

	public void getRingtone(){

		ringtones = wrapper.getConfigurableItemByType("RINGTONE");
		ringtone = ringtones.get(0).getValue();
	}

	public int getFunctionsList(){

		int functionsSize = 0;
		functions = wrapper.getConfigurableItemByType("ADDICTIONAL");
		if(functions != null){
			functionsSize = functions.size();
		}
		return functionsSize;
	}

	/**
	 * Outside IP mode only items with a targa are kept: 3 items of which one has no targa give 2.
	 * Any exception, such as a null list, leaves the returned size at 0.
	 */
	public int getCameraList(){

		videocamsSize = 0;
		try{
			videocams = wrapper.getConfigurableItemByType("VIDEOCAM");
			// Fuori dalla modalita' telecamere IP vanno prese solo le telecamere
			// analogiche (quelle con la targa).
			if(!isIpCameraMode){
				ArrayList<ConfigurableItemDTO> tmp_videocams = new ArrayList<ConfigurableItemDTO>();
				for(int i = 0; i < videocams.size(); i++){
					if(videocams.get(i).getTarga() != null){
						tmp_videocams.add(videocams.get(i));
					}
				}
				videocams = tmp_videocams;
			}
			videocamsSize = videocams.size();
		}catch(Exception e){}

		return  videocamsSize;
	}

	public int getIntercomList(){

		intercomSize = 0;
		try{
			intercomSize = wrapper.getConfigurableItemByType("INTERCOM").size();
		}catch(Exception e){}

		return intercomSize;
	}

	/**
	 * Can run on NotificationThread, so the icon changes are posted to the UI thread. The icon
	 * shows the notify background only when there are undeleted calls and unseen ones, and is
	 * enabled only when the list is not empty. If the lookup fails, the previous list is kept and
	 * its size returned.
	 */
	public int getMissedCalls(){

		try {
			missedCalls = wrapper.getUndeletedMissedCalls();
			unseenCalls = wrapper.countCallsUnseen();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (missedCalls.size() > 0 && unseenCalls > 0) {
						missedCallsIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_calls_notify_button_bg));
					} else {
						missedCallsIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_calls_button_bg));
					}
					if (missedCalls.size() > 0) {
						missedCallsIcon.setEnabled(true);
					} else {
						missedCallsIcon.setEnabled(false);
					}

					if (isIpCameraMode) {
						missedCallsIcon.setVisibility(View.GONE);
					}
					else {
						missedCallsIcon.setVisibility(View.VISIBLE);
					}
				}
			});
		}catch (Exception e) {}
		
		return (missedCalls != null ? missedCalls.size() : 0);
	}

	/**
	 * Only the first DOOR item is used; if there is none, the previous value stays.
	 */
	public void getAlternativeDoor(){

		try{
			ArrayList<ConfigurableItemDTO> doors = wrapper.getConfigurableItemByType("DOOR");
			if(doors != null && doors.size() > 0){
				alternativeDoor = doors.get(0);
			}
		}catch(Exception e){}
	}

	/**
	 * Copies the three stored flags to the status icons and the two toggles; the flag objects are
	 * kept and later changed by setMute, setUserAbsent and codes 10 and 11.
	 */
	public void getStates(){

		// Stato utente assente
		flagAbsent = wrapper.getStatusFlag("USER_ABSENT");
		if(flagAbsent.getValue() == 1){
			stateAbsent.setVisibility(View.VISIBLE);
			userAbsentButton.setChecked(true);
		}else{
			stateAbsent.setVisibility(View.GONE);
			userAbsentButton.setChecked(false);
		}

		// Stato interno mute
		flagMute = wrapper.getStatusFlag("MUTE");
		if(flagMute.getValue() == 1){
			stateMute.setVisibility(View.VISIBLE);
			muteButton.setChecked(true);
		}else{
			stateMute.setVisibility(View.GONE);
			muteButton.setChecked(false);
		}

		// Stato porta aperta
		flagDoor = wrapper.getStatusFlag("DOOR_OPEN");
		if(flagDoor.getValue() == 1){
			stateDoor.setVisibility(View.VISIBLE);
		}else{
			stateDoor.setVisibility(View.GONE);
		}
	}

	/**
	 * Plain substring search in the joined permissions; IP mode hides the camera and missed-calls
	 * icons whatever the permissions.
	 */
	public void doPoliciesCheck(){

		Log.d(TAG,"isIpCameraMode? " + isIpCameraMode);
		// Se abbiamo policy di visualizzazione e non siamo in modalita' telecamere IP
		// allora rendo disponibili i pulsanti per le telecamere
		if((currentUser_policies.indexOf("VIEW_VIDEOCAMS_CYCLE") > -1) && !isIpCameraMode){
			cameraCycleIcon.setVisibility(View.VISIBLE);
			cameraListIcon.setVisibility(View.VISIBLE);
		}else{
			cameraCycleIcon.setVisibility(View.GONE);
			cameraListIcon.setVisibility(View.GONE);
		}

		if((currentUser_policies.indexOf("VIEW_MISSED_CALLS") > -1) && !isIpCameraMode){
			missedCallsIcon.setVisibility(View.VISIBLE);
		}else{
			missedCallsIcon.setVisibility(View.GONE);
		}
	}

	// Legge se la registrazione delle chiamate e' abilitata nelle impostazioni
	public void checkVideoRegistrationSettings(){
		// Recording defaults to enabled; only a stored value of "0" turns it off, and an exception
		// from the lookup leaves the previous value.
		try{
			SettingItemDTO recordingSettings = wrapper.getSettingByName(DBConstants.CALLS_SETTINGS_STATUS);
			recordingSettingsEnable = true;
			if(recordingSettings != null && recordingSettings.getValue().equals("0")){
				recordingSettingsEnable = false;
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * Carica le impostazioni
	 */
	public void loadData(){

		// getStates must run here before any handler reads flagAbsent, flagMute or flagDoor;
		// getMissedCalls also fills missedCalls, which enableNavigationIcons reads.
		checkVideoRegistrationSettings();
		getRingtone();

		if(getIntercomList() == 0){
			intercomIcon.setEnabled(false);
		}else{
			intercomIcon.setEnabled(true);
		}

		if(getCameraList() == 0){
			cameraListIcon.setEnabled(false);
		}else{
			cameraListIcon.setEnabled(true);
		}
		// The speaker level stored in the wrapper becomes the voice-call stream level, and the
		// ring stream takes the wrapper's ringtone volume.
		volume_progress = wrapper.getSpeakerVolume();
		music_volume_progress = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume_progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		am.setStreamVolume(AudioManager.STREAM_RING, wrapper.getRingtonesVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		getStates();
		getAlternativeDoor();
		getMissedCalls();

		// RELOAD_DATA is set back to 0 once the data is reloaded.
		try{
			StatusFlagDTO reloadData = wrapper.getSystemFlag("RELOAD_DATA");
			reloadData.setValue(0);
			wrapper.setSystemFlag(reloadData);
		}catch(Exception e){}

		doPoliciesCheck();
	}

	/**
	 * stopMyThread waits for the previous run to end before a new thread starts, so the two never
	 * update the notification at once.
	 */
	public void updateNotifications(){

		if(notificationThread != null)
			notificationThread.stopMyThread();

		notificationThread = new NotificationThread();
		try{
			notificationThread.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Handles one event code from the door-entry side. Codes 0, 1, 2, 4, 7, 8 and 9 start an incoming
	 * call, 12 ends the wait for an answer, 16 ends the call, 5 activates a camera, and 10 and 11
	 * set the door-open flag. Any other code, including -1, changes nothing.
	 */
	private synchronized void checkStatus(final int comType){

		/*
		 * Gestisce la tabella delle chiamate in arrivo, se si tratta di programmazione o se si tratta di pulsante
		 */
		if(comType == 0 || comType == 2 || comType == 1 || comType == 9 || comType == 8 || comType == 4 || comType == 7){

			// A call event during an intercom call shuts its audio, resets the door and room sound
			// paths from AUDIO_OUT, unmutes when muted, and clears managingACall so the event
			// below is treated as a new call.
			if(intercomCallActive){

				if(audio){
					nativeInterface.setAudioOnOff(false);
					audio = false;
				}

				if(wrapper.getSystemFlag("AUDIO_OUT").getValue() == 1){
					nativeInterface.soundPathToDoorOn();
				}else{
					nativeInterface.soundPathToDoorOff();
				}

				talkButton.setChecked(false);
				intercomCallActive = false;
				intercomCalled = false;
				waitingAnswerCall = true;
				managingACall = false;
				if(talkState == 2){
					nativeInterface.setMute(false);
				}
				talkState = 0;
				if(wrapper.getSystemFlag("AUDIO_OUT").getValue() > 0){
					nativeInterface.soundPathToRoomOn();
				}
			}

			// se FALSE allora non si sta parlando con un interno e si attiva il tutto
			if(!managingACall){

				// In IP mode the title returns to the app name, and forceNormalMode makes
				// setActiveLayout show the call panel and stopCall bring the IP panel back.
				if(isIpCameraMode){
					forceNormalMode = true;
					app_name.setText(R.string.vep_app_name);
					// The camera loop stops, else its next tick would take the call's video for an
					// analog camera and hang up.
					cancelCameraLoopTimer();
				}

				// incomingCall touches views, so the call setup runs on the UI thread; from
				// onResume runOnUiThread runs it at once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						managingACall = true;

						// When this panel called the intercom and code 2 or 7 comes back, it is
						// treated as the answer: no ringtone, and the door sound path opens at
						// once.
						if(intercomCalled && (comType == 2 || comType == 7)){
							intercomCallActive = true;
							waitingAnswerCall = true;

							nativeInterface.soundPathToDoorOn();
						}else{

							// Only code 0 with recording enabled sets recordCall, which other
							// classes read through getRecordCallFlag.
							if(comType == 0 && recordingSettingsEnable){
								recordCall = true;
							}

							if(comType == 2 || comType == 7){
								intercomCallActive = true;
							}

							chooseRingtone(comType);
							incomingCall(comType);
						}
					}
				});
			}
		}else if(waitingAnswerCall && (comType == 12)){

			// Code 12 only clears the wait set by the intercom branches; otherwise it falls
			// through to no branch.
			waitingAnswerCall = false;

			/*
			 * Terminazione programmazione e terminazione chiamata
			 */
		}else if(comType == 16){

			// The far end ended the call, so stopCall(false) resets local state without sending
			// native commands; in IP mode this happens only while an analog camera is shown.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(isIpCameraMode){
						if(analogCamera){
							analogCamera = false;
							stopCall(false);
						}
					}else{
						stopCall(false);
					}
				}
			});

			/*
			 * Attivazione telecamera
			 */
		}else if(comType == 5){

			// In IP mode, audio and the door path are switched on and unmuted, the IP panel is
			// added if missing, and a new VideoLayout with a null URL replaces the old one.
			if(isIpCameraMode){
				if(!audio){
					nativeInterface.setAudioOnOff(true);
					audio = true;
				}

				nativeInterface.soundPathToDoorOn();
				nativeInterface.setMute(false);

				if(CurrentState.currentPanel != VideoEntryphoneApplication.LAYOUT_PANEL_IP_CAMERA){
					commandPanelBox.removeAllViews();
					commandPanelBox.addView(initIpCameraPanel());
				}
				if(video != null){
					try {
						video.destroy();
					} catch (Exception e) {}
				}
				video = new VideoLayout(this, null);
				switchLayout(CurrentState.currentLayout, video);
			}else if(!activeLayout && !managingACall){
				managingACall = true;
				setActiveLayout(true);
			}

			// Set for every code 5, so the next camera switch hangs up this feed first.
			analogCamera = true;

			/*
			 * Gestisce l'immagine dello stato porta in base allo stato
			 */
		}else if(comType == 11){
			// Code 11 clears the door-open flag and code 10 sets it; both save it through the
			// wrapper.
			stateDoor.setVisibility(View.GONE);
			flagDoor.setValue(0);
			wrapper.setStatusFlag(flagDoor);

		}else if(comType == 10){
			stateDoor.setVisibility(View.VISIBLE);
			flagDoor.setValue(1);
			wrapper.setStatusFlag(flagDoor);	
		}
	}

	/*
	 * Listener dei pulsantoni della console!!!
	 */
	public void onExpandFunctionPressed(View v){

		// Checked shows the functions layout; unchecked returns to CurrentState.previusLayout,
		// which switchLayout set when the functions layout was shown.
		expandButton = (ToggleButton) v;

		if(expandButton.isChecked()){
			if(functionsLayout == null){
				functionsLayout = new vepFunctionsLayout(this);
			}
			switchLayout(CurrentState.currentLayout, functionsLayout);
		}else{
			switchLayout(CurrentState.currentLayout, CurrentState.previusLayout);
		}
	}

	/**
	 * A running analog feed is hung up first; pressing again while the list is shown only keeps
	 * the icon checked. In IP mode the loop is stopped and its position reset.
	 */
	public void onCameraPressed(View v){

		if(analogCamera){
			analogCamera = false;
			stopCall(true);
		}

		if(CurrentState.currentLayout != videocamsLayout){
			if(videocamsLayout == null){
				videocamsLayout = new vepVideocamsLayout(this);
			}
			switchLayout(CurrentState.currentLayout, videocamsLayout);
		}else{
			cameraListIcon.setChecked(true);
		}
		if(isIpCameraMode){
			cancelCameraLoopTimer();
			cyclePosition = 0;
			cycle = false;
			cameraListMode();
		}
	}

	public void onCameraCyclePressed(View v){

		// In IP mode the loop resumes from the current cyclePosition; list mode is only switched
		// to loop mode here when no camera is being shown, and otherwise activateCameraIP switches
		// it.
		if(isIpCameraMode){

			if(CurrentState.currentLayout != mjpegCamLayout && CurrentState.currentLayout != video){
				setCameraLoopTimer(0);
				cameraCycleMode();
				cycle = true;
			}else{
				setCameraLoopTimer(0);
			}
		}else{
			// Outside IP mode each press shows the next targa camera: with 3 cameras and position
			// 3 the position wraps to 0, camera 0 is shown and the position becomes 1. With no
			// cameras, address index 0 and id 0 are sent.
			try {
				if(cyclePosition >= videocamsSize){
					cyclePosition = 0;
				}else if(cyclePosition < 0){
					cyclePosition = videocamsSize - 1;
				}
				Log.d(TAG,"cyclePosition: " + cyclePosition);
				int index = 0;
				byte camera_id_value = 0;
				if(videocamsSize > 0){
					index = getTargaIndex(videocams.get(cyclePosition).getTarga());
					camera_id_value = (byte)Integer.parseInt(videocams.get(cyclePosition).getValue());
				}
				byte address = VimarConstants.TARGA_ADDRESSES[index];
				cycle = true;
				cyclePosition = cyclePosition + 1;
				activateCamera(address, camera_id_value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onIntercomPressed(View v){

		// From the missed-calls or IP panel the inactive panel is restored, but the centre content
		// is kept.
		if(VideoEntryphoneApplication.LAYOUT_PANEL_ACTIVE != CurrentState.currentPanel && CurrentState.currentPanel != VideoEntryphoneApplication.LAYOUT_PANEL_INACTIVE){
			setInactiveLayout(false);
		}

		// Same pattern as the camera list: create the layout on first use, and only recheck the
		// icon when it is already shown.
		if(CurrentState.currentLayout != intercomsLayout){
			if(intercomsLayout == null){
				intercomsLayout = new vepIntercomsLayout(this);
			}
			switchLayout(CurrentState.currentLayout, intercomsLayout);
		}else{
			intercomIcon.setChecked(true);
		}
	}

	/**
	 * Ignored while a call is in progress.
	 */
	public void onMissedCallsPressed(View v){
		if(!managingACall){
			if(CurrentState.currentLayout != videoplayerLayout){
				setMissedCallsLayout();
			}else{
				missedCallsIcon.setChecked(true);
			}
		}
	}

	public void setConfig(View v){

		nativeInterface.cmdConfig(true);
	}

	public void openDoor(View v){

		byte dest = 0;
		boolean useLast = true;
		String targa = "";
		String number = "";
		boolean closeComunication = false;
		boolean existsAlternative = true;

		// The destination comes from the first DOOR item: its targa through TARGA_ADDRESSES, else
		// its value parsed as a byte, e.g. "12" gives 12. During a call, or if parsing fails, dest
		// stays 0.
		if(alternativeDoor != null){
			targa = alternativeDoor.getTarga();
			number = alternativeDoor.getValue();

			String function = alternativeDoor.getFunction();
			if(function != null && function.equals("1")){
				closeComunication = true;
			}
		}else{
			existsAlternative = false;
		}

		if(existsAlternative && !managingACall){

			try {
				if(targa != null && targa.length() > 0){

					int index = getTargaIndex(targa);

					dest = VimarConstants.TARGA_ADDRESSES[index];
					useLast = false;
				}else if(number != null && number.length() > 0){
					dest = Byte.parseByte(number);
					useLast = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Apri porta all'ultimo interno dialogato
		if(useLast){
			dest = 0;
		}

		// Command type 0 sends the door opening to dest.
		nativeInterface.setVcCmd(0, 0, dest);

		// A door whose function is "1" ends the call 200 ms after opening; the sleep blocks the
		// calling thread.
		if(managingACall && closeComunication){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			stopCall(true);
		}
	}

	/**
	 * Matches ignoring case and surrounding spaces; an unknown targa returns 0, the same as the
	 * first entry.
	 */
	public int getTargaIndex(String targa) {

		int index = 0;
		for(int i = 0; i < VimarConstants.VIDEOCAM_TARGAS.length; i++){
			if(VimarConstants.VIDEOCAM_TARGAS[i].equalsIgnoreCase(targa.trim())){
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Looks up the item by id in the filtered videocams; an unknown id returns without activating
	 * anything. Items with a targa go to activateCamera, the rest have a JSON value parsed into an
	 * IP camera.
	 */
	public synchronized void performCameraActivation(int id){

		volumeSeekBar.setOnSeekBarChangeListener(null);

		try {
			int pos = cyclePosition;
			ConfigurableItemDTO choosenOne = null;

			for(int i = 0; i < videocamsSize; i++){
				if(videocams.get(i).getId() == id){
					choosenOne = videocams.get(i);
					pos = i;
					break;
				}
			}

			if(choosenOne == null){
				return;
			}

			boolean isIpCam = false;
			// se non c'e' targa allora e' ip cam
			if(choosenOne.getTarga() == null){
				isIpCam = true;
			}
			if(!isIpCam){
				int index = getTargaIndex(choosenOne.getTarga());
				byte address = VimarConstants.TARGA_ADDRESSES[index];
				byte number = (byte) Integer.parseInt(choosenOne.getValue());

				activateCamera(address, number);
			}else{
				JSONObject jsonObj = new JSONObject(choosenOne.getValue());

				activateCameraIP(createIpCamFromJsonObj(jsonObj));
			}

			if(isIpCameraMode){
				if(analogCamera){
					volumeModeIp(false);
				}else{
					volumeModeIp(true);
				}
			}

			// Cycling in IP mode stores the next position for the loop timer; otherwise the shown
			// position is stored.
			if(cycle && isIpCameraMode){
				cyclePosition = pos+1;
			}else{
				cyclePosition = pos;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void activateCamera(final byte targa, final byte id){

		// With cameras and a nonzero id, setTlcOn runs once on a Timer thread with delay 0, so
		// analogCamera becomes true there and not before this method returns; otherwise both
		// happen inline.
		if(videocamsSize > 0 && id != 0){
			cameraTimer = new Timer();
			cameraTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					analogCamera = true;
					try{
						cameraTimer.cancel();
					}catch(Exception e){}
					nativeInterface.setTlcOn(targa, id);
				}
			}, 0);
		}else{
			analogCamera = true;
			nativeInterface.setTlcOn(targa, id);
		}
		if(isIpCameraMode){
			if(cycle){
				cameraCycleMode();
			}else{
				cameraSingleViewMode();
			}
		}
	}

	/**
	 * Builds a stream URL for the camera's codec and shows it in an MJPEG or video layout; an
	 * empty address only shows a toast. An unknown codec switches no layout, but the panel mode is
	 * still updated.
	 */
	public void activateCameraIP(IPCameraDTO ipCam){

		if(ipCam.getIpAddress() != null && !ipCam.getIpAddress().equals("")){
			String url;
			if(ipCam.getCamCodec().equals("MJPG_AXIS")){

				// For the first MJPEG codec, channel 2 with 640 by 480 gives
				// "?ch2&resolution=640x480", channel -1 gives "?resolution=640x480", and with
				// neither nothing is added.
				String channel = "";
				if(ipCam.getChannel() != -1){
					channel = "ch" + ipCam.getChannel();
				}
				String resolution = "";
				if(!ipCam.getWidth().equals("") && !ipCam.getHeight().equals("")){
					resolution = "resolution=" + ipCam.getWidth() + "x" + ipCam.getHeight(); 
				}
				if(!channel.equals("")){
					channel = "?" + channel + (resolution.equals("") ? "" : "&" + resolution);
				}else if(!resolution.equals("")){
					channel = "?" + resolution;
				}
				// The protocol field is joined directly to the address, so it must carry its own
				// scheme separator.
				url = ipCam.getNetworkProtocol() +					//protocol
						ipCam.getIpAddress() + 						//ip
						":" + ipCam.getIpPort() + "/" +				//port
						"axis-cgi/mjpg/video.cgi" +					//video stripe
						channel;									//parameters

				Log.d(TAG, "MJPG_AXIS: " + url);
				mjpegCamLayout = new MjpegCameraViewLayout(this, url);			
				switchLayout(CurrentState.currentLayout, mjpegCamLayout);
			}else if(ipCam.getCamCodec().equals("MJPG_MOBOTIX")){

				// For the second MJPEG codec only the resolution follows the port, with no path.
				String resolution = "";
				if(!ipCam.getWidth().equals("") && !ipCam.getHeight().equals("")){
					resolution = "?resolution=" + ipCam.getWidth() + "x" + ipCam.getHeight(); 
				}

				url = ipCam.getNetworkProtocol() +					//protocol
						ipCam.getIpAddress() + 						//ip
						":" + ipCam.getIpPort() +	 				//port
						resolution;									//parameters

				mjpegCamLayout = new MjpegCameraViewLayout(this, url);			
				switchLayout(CurrentState.currentLayout, mjpegCamLayout);
			}else if(ipCam.getCamCodec().equals("RTSP")){

				// Plain RTSP uses only the address and optional resolution, without the port.
				String resolution = "";
				if(!ipCam.getWidth().equals("") && !ipCam.getHeight().equals("")){
					resolution = "?resolution=" + ipCam.getWidth() + "x" + ipCam.getHeight(); 
				}
				url = "RTSP".toLowerCase() + 										//codec
						"://" +
						ipCam.getIpAddress() + 										//ip
						resolution;													//parameters

				video = new VideoLayout(this, url);						
				switchLayout(CurrentState.currentLayout, video);
			}else if(ipCam.getCamCodec().equals("ELVOX")){

				String resolution = "";
				if(!ipCam.getWidth().equals("") && !ipCam.getHeight().equals("")){
					resolution = "?resolution=" + ipCam.getWidth() + "x" + ipCam.getHeight(); 
				}

				String username = ipCam.getUsername();
				String password = ipCam.getPassword();
				String credential = "";

				// Credentials are added only when the username is not empty; a channel of -1
				// becomes ch1, and the stream name comes from ELVOX_STREAMS by the stored index.
				if(!username.equals("")){
					credential = username + ":" + password + "@";
				}

				int channelInt = ipCam.getChannel();
				String channel = "ch" + (channelInt == -1 ? 1 : channelInt);
				url = "RTSP".toLowerCase() + 										//codec
						"://" +
						credential +												//username + password
						ipCam.getIpAddress() +										//ip
						":" + ipCam.getIpPort() + "/" + 							//port
						channel +													//channel
						"/" + VimarConstants.ELVOX_STREAMS[ipCam.getElvoxStreamIndex()] +
						resolution;													//parameters

				video = new VideoLayout(this, url);						
				switchLayout(CurrentState.currentLayout, video);
			}

			if(cycle){
				cameraCycleMode();
			}else{
				cameraSingleViewMode();
			}
		}else{
			Toast.makeText(this, R.string.empty_ip_address, Toast.LENGTH_SHORT).show();
		}
	}

	private IPCameraDTO createIpCamFromJsonObj(JSONObject jsonObj) {

		IPCameraDTO ipCamera = new IPCameraDTO();
		try {
			ipCamera.setName(jsonObj.getString("name_tag"));
			ipCamera.setCamCodec(jsonObj.getString("cam_codec_tag"));
			ipCamera.setNetworkProtocol(jsonObj.getString("network_protocol_tag"));
			ipCamera.setUsername(jsonObj.getString("username_tag"));
			ipCamera.setPassword(jsonObj.getString("password_tag"));
			ipCamera.setIpAddress(jsonObj.getString("ip_address_tag"));
			ipCamera.setIpPort(jsonObj.getString("ip_port_tag"));
			// A missing or non-integer channel falls back to 1; any other missing key stops the
			// parsing there and leaves the remaining fields at the DTO's defaults.
			try{
				ipCamera.setChannel(jsonObj.getInt("channel_tag"));
			}catch(Exception e){
				ipCamera.setChannel(1);
				e.printStackTrace();
			}
			ipCamera.setWidth(jsonObj.getString("width_tag"));
			ipCamera.setHeight(jsonObj.getString("height_tag"));
			ipCamera.setElvoxStreamIndex(jsonObj.getInt("elvox_stream_index_tag"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ipCamera;
	}

	/**
	 * Sends command type 1 with number as a byte, e.g. 300 becomes 44, to the targa's address or
	 * to 0xFE when targa is null.
	 */
	public void f(int number, String targa){

		byte value = (byte) number;
		byte address = (byte) 0xFE;

		if(targa != null){
			int pos = getTargaIndex(targa);
			address = VimarConstants.TARGA_ADDRESSES[pos];
		}
		nativeInterface.setVcCmd(1, value, address);
	}

	/**
	 * Fixed form of f with value 1 and address 0xFE; f2 sends value 2.
	 */
	public void f1(View v){
		nativeInterface.setVcCmd(1, 1, (byte) 0xFE);
	}

	public void f2(View v){
		nativeInterface.setVcCmd(1, 2, (byte) 0xFE);
	}

	/**
	 * Command type 2 with the value as a byte, always to address 0xFE; aux1 is the same with value
	 * 1.
	 */
	public void aux(int number){

		byte value = (byte) number;
		nativeInterface.setVcCmd(2, value, (byte) 0xFE);
	}

	public void aux1(View v){

		nativeInterface.setVcCmd(2, 1, (byte) 0xFE);
	}

	public void incomingCall(final int comType){

		// The id_dest reported by the native side is stored as LAST_TARGA before anything else.
		lastTarga.setValue(nativeInterface.id_dest);
		wrapper.setStatusFlag(lastTarga);

		// Normally both sound paths stay off until the talk press; in config mode or when absent
		// they open at once. setChecked does not fire the talk button's click listener, so
		// talkState stays 0.
		if(!VideoEntryphoneApplication.isConfigMode && !isUserAbsent()){
			nativeInterface.soundPathToDoorOff();
			nativeInterface.soundPathToRoomOff();
		}else{
			talkButton.setChecked(true);
			// When absent, the microphone is recorded for 250 ms into a file that is deleted
			// afterwards; any failure there is ignored.
			if (isUserAbsent()) {
				try {
					String path = "/mnt/sdcard/fake_rec";
					MediaRecorder rec = new MediaRecorder();
					rec.setAudioSource(MediaRecorder.AudioSource.MIC);
					rec.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					rec.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					rec.setOutputFile(path);
					rec.prepare();
					rec.start();
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					rec.stop();
					rec.release();
					File file = new File(path);
					if (file != null && file.exists()) {
						file.delete();
					}

				} catch (Exception e) {
				}
			}
			nativeInterface.soundPathToDoorOn();
			nativeInterface.soundPathToRoomOn();
		}

		VimarCommonUtils.disableScreenSettings(instance);

		// Code 1 opens the active panel without video; every other code also shows the call video.
		if(comType == 1){
			setActiveLayout(false);
		}else{
			setActiveLayout(true);
		}

		// Saves the music level and silences it until stopCall calls enableMusicVolume.
		disableMusicVolume();

		if(VideoEntryphoneApplication.isConfigMode){
			talkButton.setChecked(true);
		}else{

			stopRingtone();

			// Absent: the music stream is set to 10, audio and the entryphone path are turned on,
			// and the answering message plays instead of the ringtone. Not muted: module volumes
			// are set, the ringtone plays and the doorbell timeout starts. When muted, nothing
			// rings.
			if(isUserAbsent()){

				Log.d(TAG, "music stream max: " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				try {
					nativeInterface.setAudioOnOff(true);
					nativeInterface.setSoundPathToEntryphone(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				MissedCallsUtils.playAnsweringMachingMsg(instance);

			}else if(flagMute.getValue() == 0){
				Utils.setModuleVolumes(nativeInterface);
				playRingtone(ringtone);

				// Timeout ringtone if necessary...
				StatusFlagDTO ringtoneTimeout = wrapper.getStatusFlag("RINGTONE_TIMEOUT");
				if (ringtoneTimeout != null) {
					DOORBELL_TIMEOUT = ringtoneTimeout.getValue();
				} else {
					DOORBELL_TIMEOUT = 0;
				}
				startDoorbellTimout();
			}

			// Armed for every ringing or absent call, but not in config mode.
			startPendingCallTimeout();
		}
	}

	/**
	 * From the missed-calls player, back returns to the empty inactive panel instead of leaving
	 * the activity.
	 */
	@Override
	public void onBackPressed() {

		if(CurrentState.currentLayout instanceof vepVideoPlayerLayout){
			setInactiveLayout(true);
		}else{
			super.onBackPressed();
		}
	}

	private void startDoorbellTimout() {

		// SCATTA DOOR BELL TIMEOUT 
		if (DOORBELL_TIMEOUT > 0) {
			// Any earlier doorbell timer is cancelled so only the latest call's timeout stops the
			// ringtone; the task runs stopRingtone on the timer thread.
			if (doorbellTimeout != null) {
				cancelDoorbellTimeout();
			}
			doorbellTimeout = new Timer();
			doorbellTimeout.schedule(new TimerTask() {

				@Override
				public void run() {
					Log.d(TAG,"Doorbell timeout occured... Stopping ringtone after " + (DOORBELL_TIMEOUT / 1000) + " sec");
					stopRingtone();
				}
			}, (DOORBELL_TIMEOUT));

			Log.d(TAG, "Starting doorbell timeout");
		} else {
			Log.d(TAG, "Doorbell timeout not set");
		}
	}

	private void cancelDoorbellTimeout() {

		if (doorbellTimeout != null) {
			try {
				doorbellTimeout.cancel();
				doorbellTimeout.purge();
				doorbellTimeout = null;
				Log.d(TAG, "Cancelling doorbell timeout");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces any earlier timer; the hang-up is posted to the UI thread because stopCall changes
	 * views.
	 */
	private void startPendingCallTimeout() {

		if (pendingCallTimeout != null) {
			cancelPendingCallTimeout();
		}
		pendingCallTimeout = new Timer();
		pendingCallTimeout.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG,"Panding call timeout occured... Stopping call after " + (PENDING_CALL_TIMEOUT / 1000) + " sec");
						stopCall(true);
					}
				});
			}
		}, PENDING_CALL_TIMEOUT);
		Log.d(TAG, "Starting pending call timeout");
	}

	private void cancelPendingCallTimeout() {

		if (pendingCallTimeout != null) {
			try {
				pendingCallTimeout.cancel();
				pendingCallTimeout.purge();
				pendingCallTimeout = null;
				Log.d(TAG, "Cancelling pending call timeout");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Permette la comunicazione col posto esterno e ferma il ringtone
	 */
	public void startCall(){
		// Follows the talk toggle: the first check answers (talkState 0 to 1), a later check
		// unmutes (2 to 1), and unchecking mutes (to 2). The timeouts are cancelled only on the
		// first press.
		if(talkButton.isChecked()){

			if(talkState == 0){// PRIMA PRESSIONE

				cancelPendingCallTimeout();
				cancelDoorbellTimeout();

				// Azzera il volume della voce e lo ripristina dopo DELAY_ACCEPT_CALL ms
				if (am != null) {
					Log.w(TAG,"To avoid initial beep set stream voice volume to 0 for 2 seconds!");
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					Timer timer = new Timer();
					timer.schedule(new TimerTask() { 
						@Override
						public void run() {
							if (am != null) {
								Log.w(TAG, "Reset stream voice volume to: " + volume_progress);
								am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume_progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
							}
						}
					}, DELAY_ACCEPT_CALL);
				}

				// Only when the call video is the central content is it told the call was
				// answered.
				if(CurrentState.currentLayout == video){
					video.answered();
				}

				// Al POSTO ESTERNO DICO E TERMINO SUONERIE
				stopRingtone();
				nativeInterface.setAudioOnOff(true);
				audio = true;

				// STAI SENTENDO LA CONVERSAZIONE
				nativeInterface.soundPathToDoorOn();
			}else{
				nativeInterface.setMute(false);
			}
			talkState = 1;

		}else{

			nativeInterface.setMute(true);
			talkState = 2;
		}
	}


	public synchronized void stopCall(boolean executeNatives){

		Log.e(TAG,"STOP_CALL");

		// Runs the music restore and timer cancellation for both kinds of hang-up; checkStatus
		// passes false for code 16, so native hang-up commands are sent only when executeNatives
		// is true.
		enableMusicVolume();
		cancelPendingCallTimeout();
		cancelDoorbellTimeout();

		// When absent, an answering message may be playing and is stopped.
		if (isUserAbsent()) {
			MissedCallsUtils.forceStop();
		}

		// A call taken in IP mode ends by rebuilding the IP panel in list mode.
		if(forceNormalMode){
			forceNormalMode = false;
			isIpCameraMode = true;
			enableNavigationIcons();
			commandPanelBox.removeAllViews();
			commandPanelBox.addView(initIpCameraPanel());
			buttonCameraList.performClick();
		}

		stopRingtone();

		if(executeNatives){

			if(audio){
				nativeInterface.setAudioOnOff(false);
			}

			// Dico al posto esterno che ho attaccato
			nativeInterface.setIdnComStop();

			audio = false;

			if(wrapper.getSystemFlag("AUDIO_OUT").getValue() == 1){
				nativeInterface.soundPathToDoorOn();
			}else{
				nativeInterface.soundPathToDoorOff();
			}
		}

		talkButton.setChecked(false);
		managingACall = false;
		intercomCallActive = false;

		// In IP mode the loop position is kept, so a running camera loop continues after the call.
		if(!isIpCameraMode){
			cycle = false;
			cyclePosition = 0;
		}

		intercomCalled = false;
		waitingAnswerCall = false;

		// Unmutes only when the talk toggle had muted and the native side is being told about the
		// hang-up.
		if(talkState == 2 && executeNatives){
			nativeInterface.setMute(false);
		}

		talkState = 0;

		if(executeNatives){
			if(wrapper.getSystemFlag("AUDIO_OUT").getValue() > 0){
				nativeInterface.soundPathToRoomOn();
			}else if (VideoEntryphoneApplication.isConfigMode){
				nativeInterface.soundPathToRoomOff();
			}
		}

		// An activity opened by autoOpen closes itself when the call ends.
		if(VideoEntryphoneApplication.autoOpen){
			VideoEntryphoneApplication.autoOpen = false;
			this.finish();
		}

		if(VideoEntryphoneApplication.isConfigMode){
			VideoEntryphoneApplication.isConfigMode = false;
		}
		// Mettiamo il layout a schermo iniziale e disponiamo a tutto schermo
		VimarCommonUtils.enableScreenSettings(instance);
		// Outside IP mode the inactive panel returns with an empty centre.
		if(!isIpCameraMode){
			setInactiveLayout(true);
		}
	}

	/**
	 * The old layout saves and destroys itself before the new one is shown, and becomes
	 * previusLayout; a null old layout skips both steps and records the empty layout. It changes
	 * views, so it must run on the UI thread.
	 */
	public void switchLayout(SwitchableLayout oldLayout, SwitchableLayout newLayout){

		activeLayout = false;

		if(oldLayout != null){
			oldLayout.saveChanges();
			oldLayout.destroy();
			CurrentState.previusLayout = oldLayout;
		}else{
			CurrentState.previusLayout = empty;
		}
		CurrentState.currentLayout = newLayout;

		fillableBox.removeAllViews();
		fillableBox.addView(newLayout);
	}

	/**
	 * Posted to the UI thread, so it can be called from checkStatus or a timer. The absent and
	 * mute toggles stay disabled until setInactiveLayout re-enables them.
	 */
	public void setActiveLayout(final boolean showVideo){

		Runnable r = new Runnable() {

			@Override
			public void run() {

				if(userAbsentButton != null){
					userAbsentButton.setEnabled(false);
				}

				if(muteButton != null){
					muteButton.setEnabled(false);
				}

				activeLayout = true;

				// In modalita' telecamere IP si torna alla barra del volume della chiamata
				if(isIpCameraMode && vepVolumeBarContainer != null){
					// In IP mode volumeSeekBar is pointed back at the call bar inside the active
					// panel before the voice-call stream is bound.
					volumeSeekBar = (SeekBar) vepVolumeBarContainer.findViewById(R.id.volumeSeekBar);
					volumeModeIp(false);
				}

				Log.d(TAG, "ActiveLayout and ipCameraMode = " + isIpCameraMode);
				Log.d(TAG, "ForceNormalMode = " + forceNormalMode);

				// forceNormalMode clears isIpCameraMode here, so the rest of the call runs in
				// normal mode until stopCall sets it back.
				if(!isIpCameraMode || forceNormalMode){

					isIpCameraMode = false;
					disableNavigationIcons();
					try {
						commandPanelBox.removeAllViews();
					} catch (Exception e) {}
					commandPanelBox.addView(activePanelLayout);

				}

				if(video != null){
					try {
						video.destroy();
					} catch (Exception e) {}
				}

				// showVideo replaces the destroyed video with a new VideoLayout with a null URL
				// and marks an analog feed as on.
				if(showVideo){
					System.gc();
					analogCamera = true;
					video = new VideoLayout(instance, null);
					switchLayout(CurrentState.currentLayout, video);
					System.gc();
				}

				CurrentState.currentPanel = VideoEntryphoneApplication.LAYOUT_PANEL_ACTIVE;
			}
		};
		runOnUiThread(r);
	}

	public void setMissedCallsLayout(){

		Runnable r = new Runnable() {

			@Override
			public void run() {

				// Reloads the undeleted calls from the database and creates a new player layout
				// each time, which the row adapter receives so rows can play into it.
				activeLayout = false;

				try {
					commandPanelBox.removeAllViews();
				} catch (Exception e) {}

				// Recupero le chiamate dal DB
				missedCalls = VideoEntryphoneApplication.getContentWrapper().getUndeletedMissedCalls();
				ListView callsListView = (ListView) missedCallsPanelLayout.findViewById(R.id.missedcalls_listview);

				// Crea il layout per la visualizzazione del player
				videoplayerLayout = new vepVideoPlayerLayout(VimarVideoEntryphoneActivity.this);

				callsListView.setAdapter(new MissedCallRowAdapter(VimarVideoEntryphoneActivity.this, R.id.missed_call_element, missedCalls, videoplayerLayout));
				commandPanelBox.addView(missedCallsPanelLayout);

				switchLayout(CurrentState.currentLayout, videoplayerLayout);
				CurrentState.currentPanel = VideoEntryphoneApplication.LAYOUT_PANEL_MISSED_CALLS;
			}
		};
		runOnUiThread(r);
	}

	/*
	 * Riporta l'area centrale al layout vuoto e azzera i layout creati
	 */
	public void reloadLayouts(){

		// switchLayout receives null as the old layout, so the current layout is neither saved nor
		// destroyed and the empty layout becomes previusLayout; the cached layouts are then
		// dropped so the next press creates new ones.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					uncheckNavigationIcons();
					switchLayout(null, empty);
					video = null;
					videocamsLayout = null;
					functionsLayout = null;
					intercomsLayout = null;
				} catch (Exception e) {}
			}
		};
		runOnUiThread(r);
	}

	private void setInactiveLayout(final boolean clean){

		Runnable r = new Runnable() {

			@Override
			public void run() {

				activeLayout = false;
				enableNavigationIcons();

				try {
					commandPanelBox.removeAllViews();
				} catch (Exception e1) {}


				commandPanelBox.addView(inactivePanelLayout);

				// With clean false the central content stays, as when onIntercomPressed leaves the
				// missed-calls or IP panel.
				if(clean){
					switchLayout(CurrentState.currentLayout, empty);
				}
				CurrentState.currentPanel = VideoEntryphoneApplication.LAYOUT_PANEL_INACTIVE;

				TimerTask task = new TimerTask() {

					@Override
					public void run() {

						try {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									if(userAbsentButton != null){
										userAbsentButton.setEnabled(true);
									}

									if(muteButton != null){
										muteButton.setEnabled(true);
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};

				// A one-shot Timer re-enables the toggles on the UI thread after the delay.
				Timer timer = new Timer();
				timer.schedule(task, DELAY_ABSENT_MUTE_BUTTON);
			}
		};
		runOnUiThread(r);
	}

	/**
	 * Runs after the click has already flipped the toggle, so its new state is stored in the MUTE
	 * flag and the status icon.
	 */
	public void setMute(View v){

		if(muteButton.isChecked()){
			flagMute.setValue(1);
			stateMute.setVisibility(View.VISIBLE);
		}else{
			flagMute.setValue(0);
			stateMute.setVisibility(View.GONE);
		}
		wrapper.setStatusFlag(flagMute);
	}

	public boolean getRecordCallFlag(){
		return recordCall;
	}

	public void setRecordCallFlag(boolean value){
		recordCall = value;
	}

	/**
	 * Reads the toggle, not the stored flag; getStates keeps the two in step on each resume.
	 */
	public boolean isUserAbsent() {
		return userAbsentButton.isChecked();
	}

	public void setUserAbsent(View v){

		if(isUserAbsent()){
			flagAbsent.setValue(1);
			stateAbsent.setVisibility(View.VISIBLE);
		}else{
			flagAbsent.setValue(0);
			stateAbsent.setVisibility(View.GONE);
		}

		// Non dico al nativo che l'utente e' assente se il servizio e' in ascolto!!!
		SettingItemDTO statusAnsweringMachine = wrapper.getSettingByName(DBConstants.CALLS_SETTINGS_STATUS);
		// The native side is told only when the CALLS_SETTINGS_STATUS setting, the same one
		// checkVideoRegistrationSettings reads, is missing or not "1"; the flag is saved in either
		// case.
		if(statusAnsweringMachine == null || !"1".equals(statusAnsweringMachine.getValue())){
			nativeInterface.setUserAbsent(flagAbsent.getValue() == 1);
		}

		wrapper.setStatusFlag(flagAbsent);
	}

	private void uncheckNavigationIcons() {
		if(missedCallsIcon.isChecked()){
			missedCallsIcon.setChecked(false);
		}

		if(intercomIcon.isChecked()){
			intercomIcon.setChecked(false);
		}

		if(cameraListIcon.isChecked()){
			cameraListIcon.setChecked(false);
		}
	}

	private void disableNavigationIcons(){
		settingsIcon.setEnabled(false);

		missedCallsIcon.setEnabled(false);
		intercomIcon.setEnabled(false);
		cameraListIcon.setEnabled(false);
		// While cycling, the cycle icon stays enabled during a call.
		if(!cycle){
			cameraCycleIcon.setEnabled(false);
		}
	}

	/**
	 * Each icon is re-enabled only when its list is not empty; missedCalls must already be set by
	 * getMissedCalls.
	 */
	private void enableNavigationIcons(){

		settingsIcon.setEnabled(true);

		cameraCycleIcon.setEnabled(true);
		if(missedCalls.size() > 0)
			missedCallsIcon.setEnabled(true);
		if(intercomSize > 0)
			intercomIcon.setEnabled(true);
		if(videocamsSize > 0)
			cameraListIcon.setEnabled(true);
	}

	/**
	 * Set in onCreate to the most recently created activity; getInstance hands it to code outside
	 * the activity.
	 */
	private static VimarVideoEntryphoneActivity instance;

	public static VimarVideoEntryphoneActivity getInstance() {
		return instance;
	}

	public void onSettingsPressed(View v){

		// The settings screen is requested by broadcast, not opened directly.
		Intent intent = new Intent("it.velreria.vimar.action.ACTION_SETTINGS");
		sendBroadcast(intent);
	}

	@Override
	public void finish() {

		super.finish();

		// The runnable is run directly on the current thread, so the ringtone stop and native
		// hang-up happen before finish returns, even when no call is active.
		new Runnable() {

			@Override
			public void run() {
				stopRingtone();

				talkButton.setChecked(false);

				if(audio){
					nativeInterface.setAudioOnOff(false);
				}

				// Dico al posto esterno che ho attaccato
				nativeInterface.setIdnComStop();

				audio = false;
			}
		}.run();


		managingACall = false;
		cycle = false;
		cyclePosition = 0;

		// Mettiamo il layout a schermo iniziale e disponiamo a tutto schermo
		VimarCommonUtils.enableScreenSettings(this);
		VideoEntryphoneApplication.active = false;

		// After finishing, the room sound path is reopened when AUDIO_OUT is above 0, and an IP
		// camera loop is cancelled.
		if(wrapper.getSystemFlag("AUDIO_OUT").getValue() > 0){
			nativeInterface.soundPathToRoomOn();
		}

		if(isIpCameraMode){
			cancelCameraLoopTimer();
		}
	}

	@Override
	protected void onPause() {

		// Each time the activity leaves the foreground, the missed-calls notification is
		// refreshed.
		updateNotifications();
		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
		// Stopping destroys the IP video and hangs up when a VideoLayout is central, then
		// reloadLayouts empties the centre for the next return.
		if(video != null && isIpCameraMode){
			video.destroy();
		}
		if(CurrentState.currentLayout instanceof VideoLayout){
			stopCall(true);
		}
		reloadLayouts();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// loadData must run first: it sets the levels, lists and flags used below. In IP mode the
		// bar may be the IP panel's, on the music stream, so it is not given the call level.
		loadData();
		// In IP mode the bar may be the IP panel's, on the music stream, which keeps its own level.
		if (volumeSeekBar != null && !isIpCameraMode)
			volumeSeekBar.setProgress(volume_progress);
		loadFunctionsBox();

		// With IGNORE_INTENT the COM_TYPE (-1 if absent) is handled and the intent dropped, and
		// the rest of this method, including the active flag, the IP panel and the SD icon, is
		// skipped.
		if(getIntent() != null && getIntent().getBooleanExtra("IGNORE_INTENT", false)) {
			getIntent().putExtra("IGNORE_INTENT", false);
			checkStatus(getIntent().getIntExtra("COM_TYPE", -1));
			setIntent(null);
		} else {

			int comType = -1;

			// COM_TYPE is consumed and the intent dropped, so resuming again does not replay the
			// event.
			if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("COM_TYPE")){
				comType = getIntent().getExtras().getInt("COM_TYPE");
				try {
					setIntent(null);
				} catch (Exception e) {}
			}

			// With no code but a call in progress, checkStatus gets -1, which matches no branch;
			// otherwise RELOAD_DATA at 1 resets the layouts.
			if(comType != -1 || managingACall){
				checkStatus(comType);
			}else{
				try {
					if(wrapper.getSystemFlag("RELOAD_DATA").getValue() == 1){
						reloadLayouts();
					}
				} catch (Exception e) {}
			}

			VideoEntryphoneApplication.active = true;

			// The IP panel is rebuilt on each resume unless a call forced normal mode or a loop is
			// running.
			if(isIpCameraMode &&  !forceNormalMode && !cycle){
				commandPanelBox.removeAllViews();
				commandPanelBox.addView(initIpCameraPanel());
			}

			Runnable r = new Runnable() {

				@Override
				public void run() {
					VimarCommonUtils.updateSDIcon(instance, wrapper, stateSDcard);
				}
			};
			runOnUiThread(r);
		}
	}

	@Override
	protected void onDestroy() {

		// The player field is static, so the ringtone player is released here.
		if(mp != null){
			mp.stop();
			mp.release();
			mp = null;
		}

		// The entryphone sound path that incomingCall switches on for an absent user is switched
		// off.
		try {
			nativeInterface.setSoundPathToEntryphone(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		VideoEntryphoneApplication.active = false;

		getContentResolver().unregisterContentObserver(callsObserver);

		super.onDestroy();
	}

	private void playRingtone(String name){

		// Each ring uses a new player on the ring stream, looping; errors while setting the file
		// or preparing are swallowed and start is called anyway.
		if(mp != null){
			mp.reset();
			mp.release();
			mp = null;
		}
		mp = new MediaPlayer();

		stopRingtone();

		mp.setAudioStreamType(AudioManager.STREAM_RING);

		try {
			VimarCommonUtils.setFile(this, name, mp);
			mp.setLooping(true);
			mp.setVolume(wrapper.getRingtonesVolume(), wrapper.getRingtonesVolume());
		} catch (IllegalArgumentException e1) {
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}catch(Exception e){}


		try {
			mp.prepare();
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		Log.d(TAG, "Starting Ringtone");
		mp.start();

	}

	/**
	 * Stops only a playing player; playRingtone creates a new one next time.
	 */
	public void stopRingtone(){

		try {
			if(mp != null && mp.isPlaying()){
				Log.d(TAG,"Stopping Ringtone");
				mp.stop();
			}
		} catch (Exception e) {
		}
	}

	public void chooseRingtone(int comType){

		// Code 0 uses entry 0, codes 4, 8 and 9 entry 2, and the rest, 1, 2 and 7, entry 1.
		if(comType == 0){
			ringtone = ringtones.get(0).getValue();
		}else if(comType == 4 || comType == 9 || comType == 8){
			ringtone= ringtones.get(2).getValue();
		}else{
			ringtone = ringtones.get(1).getValue();
		}
	}

	/**
	 * Restores the level saved by disableMusicVolume.
	 */
	public void enableMusicVolume(){

		if(musicVolumeLevel != -1){
			am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	public void disableMusicVolume(){

		musicVolumeLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		// The bar is reset to the call level; when the analog listener is attached, this also
		// writes that level to the voice stream and the wrapper.
		if(volumeSeekBar != null){
			volumeSeekBar.setProgress(volume_progress);
		}
	}

	/**
	 * updateStatusFlag and updateClock post their work to the UI thread, so manageMessage can call
	 * them from any thread.
	 */
	public void updateStatusFlag(){

		Runnable r = new Runnable() {

			@Override
			public void run() {
				VimarCommonUtils.updateStatusIcons(instance, stateAbsent, stateMute, stateDoor, stateSDcard);
			}
		};
		runOnUiThread(r);
	}

	public void updateClock(){

		Runnable r = new Runnable() {

			@Override
			public void run() {
				VimarCommonUtils.updateClock(clock);
			}
		};
		runOnUiThread(r);
	}

	/*
	 * Gestisce i messaggi relativi agli stati
	 */
	@Override
	public void manageMessage(Message msg) {

		// 3 refreshes the status icons, 5 the clock, and 2 reloads the current user and their
		// permissions and reruns doPoliciesCheck on the UI thread; other values are ignored.
		switch (msg.what) {

		case 3:
			updateStatusFlag();
			break;

		case 5:
			updateClock();
			break;

		case 2:

			currentUser = wrapper.getCurrentUser();
			currentUser_policies = wrapper.getPermissionOfUserAsString(currentUser, 0, "|");

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					doPoliciesCheck();
				}
			});
			break;

		default:
			break;
		}
	}

	/*
	 * Gestore dei cambiamenti sulla tabella delle missedCalls
	 */
	private class missedCallsDataObserver extends ContentObserver{

		/**
		 * Built with observerHandler, so onChange is delivered on the thread that created that
		 * handler.
		 */
		public missedCallsDataObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		/**
		 * Every change to the missed-calls table restarts the notification thread from the UI
		 * thread.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateNotifications();
				}
			});
		}
	}

	/**
	 * Created with the activity, so its thread's looper delivers the observer callbacks; it
	 * handles no messages itself.
	 */
	private final Handler observerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * One run refreshes the missed-calls list and icon, then posts a notification whose
	 * description is the unseen count followed by a space, or removes all of the module's
	 * notifications when none are unseen.
	 */
	private class NotificationThread extends Thread{
		/**
		 * Cleared by stopMyThread; run checks it once, at its start.
		 */
		private volatile Thread myThread;		

		public NotificationThread(){
			this.myThread = this;
		}

		/**
		 * Clears the field, waits for the thread to end with join, then interrupts it.
		 */
		public void stopMyThread(){
			Thread tmpThread = myThread;			
			myThread = null;

			if (tmpThread != null) {
				try{
					tmpThread.join();
				}catch(InterruptedException e){					
					e.printStackTrace();
				}
				tmpThread.interrupt();
			}			
		}

		@Override
		public void run() {
			if (myThread != null) {
				try {

					getMissedCalls();

					Log.d(TAG, "missedCallsToNotify: " + unseenCalls);
					if (unseenCalls > 0) {
						String description = unseenCalls + " ";
						NotificationDTO notifyMissedCall = new NotificationDTO();
						notifyMissedCall.setModuleName(getPackageName());
						notifyMissedCall.setDescription(description);
						notifyMissedCall.setTimestamp(""+new Date().getTime());
						notifyMissedCall.setDisplay(1);			
						wrapper.insertOrUpdateNotification(notifyMissedCall);
					} else {
						wrapper.removeAllNotificationsOfModule(getPackageName());
					}
					Log.d(TAG, "missedCallsToNotify from thread: " + unseenCalls);

					// The interruption check comes after the work, and the exception it throws
					// only reaches the catch below, which prints it.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException("Stopped by ifInterruptedStop()");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public boolean isIpCameraMode() {
		return isIpCameraMode;
	}
}
