/*
 * Shows the intercom's video: a local camera preview through CameraManager when no url is given,
 * or an RTSP stream played by LibVLC when one is. The SurfaceHolder callbacks drive both paths:
 * surfaceCreated starts playback or preview, surfaceChanged attaches the surface to LibVLC, and
 * surfaceDestroyed tears things down. In camera mode an incoming call can be recorded with
 * MediaRecorder. Two timers then decide whether the clip is kept as a missed call and uploaded,
 * while answered() discards it. LibVLC reports the video size through setSurfaceSize, which posts
 * to a handler so changeSurfaceSize can resize the view and its cropping frame.
 */
package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.velreria.vimar.lib.beans.MissedCallDTO;
import it.velreria.vimar.lib.beans.SettingItemDTO;
import it.velreria.vimar.lib.beans.StatusFlagDTO;
import it.velreria.vimar.lib.model.DBConstants;
import it.velreria.vimar.lib.model.VimarCommonUtils;
import it.velreria.vimar.lib.model.WSCallThread;
import it.velreria.vimar.videoentryphone.CameraManager;
import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.VideoEntryphoneApplication;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;
import it.velreria.vimar.videoentryphone.utils.Constants;
import it.velreria.vimar.videoentryphone.utils.MissedCallsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

public class VideoLayout extends SwitchableLayout implements SurfaceHolder.Callback, IVideoPlayer {
	private static final String TAG = VideoLayout.class.getSimpleName().toUpperCase();
	private static final int FADE_OUT = 1;
	private static final int FADE_OUT_INFO = 4;
	private static final int SHOW_PROGRESS = 2;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;

	// size of the video
	private int mVideoHeight;
	/**
	 * Set from setSurfaceSize; changeSurfaceSize treats a zero product of width and height as no
	 * video yet.
	 */
	private int mVideoWidth;
	private int mSarNum;
	private int mSarDen;

	// Camera variables
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private FrameLayout surfaceViewFrame;
	private MediaRecorder m_mediaRecorder;
	private boolean record = false;

	private boolean answerTimeoutElapsed = false;
	/**
	 * Replaced in the constructor by the answer-delay setting, read in seconds and multiplied by
	 * 1000; it keeps 10 s if the setting is missing or not a number.
	 */
	private long timeoutAnswer = 10 * 1000; // in milliseconds

	private long timeoutRec = 10 * 1000; // 10 secondi di registrazione
	/**
	 * Static, so both timers are shared by every VideoLayout; each startRec replaces them and
	 * stopRec cancels and clears them.
	 */
	private static Timer stopRecTimer;
	private static Timer saveVideoTimer;

	private String folder;
	private String path;
	private MissedCallDTO call;

	private ProgressBar videoProgressBar;
	boolean userAbsent;
	
	private LibVLC mLibVLC;
	private String url;

	private final static int SURFACE_BEST_FIT = 0;
	private final static int SURFACE_FIT_HORIZONTAL = 1;
	private final static int SURFACE_FIT_VERTICAL = 2;
	private final static int SURFACE_FILL = 3;
	private final static int SURFACE_ORIGINAL = 6;
	/**
	 * Nothing shown reassigns this, so changeSurfaceSize always takes the SURFACE_FILL branch;
	 * SURFACE_SIZE is a compile-time constant, which lets it be used here before its declaration
	 * and also as the message code sent to mHandler.
	 */
	private int mCurrentSize = SURFACE_SIZE;
	private final static int SURFACE_SIZE = SURFACE_FILL;
	
	/**
	 * Defaults used as the display size until the first global layout pass replaces them with the
	 * real size of surfaceViewFrame.
	 */
	private int video_width = 650;
	private int video_height = 467;
	/**
	 * Mask of low width bits cleared when rounding up; with RGBX_8888 at 4 bytes per pixel it is
	 * 16 / 4 - 1 = 3, so widths become multiples of 4 pixels.
	 */
	private int surfaceAlign;

	public final static String GET_CAMERA_PARAMETERS = "GET_CAMERA_PARAMETERS";

	/**
	 * A null url selects camera mode, in which the USER_ABSENT flag is read; any other url selects
	 * streaming, in which a LibVLC instance is fetched.
	 */
	public VideoLayout(Context context, String url) {
		super(context);

		this.url = url;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_surface_layout, this);

		CameraManager.init(context);
		videoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
		
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceViewFrame = (FrameLayout) findViewById(R.id.preview_view_frame);
		ViewTreeObserver vto = surfaceViewFrame.getViewTreeObserver(); 
		// Runs after the first layout, when the frame's measured size is known, then removes
		// itself so later layouts do not overwrite the values.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		  public void onGlobalLayout() { 		    
			  try {
				  video_width = surfaceViewFrame.getWidth(); 
				  video_height = surfaceViewFrame.getHeight(); 
				  
				  ViewTreeObserver obs = surfaceViewFrame.getViewTreeObserver();
				  obs.removeOnGlobalLayoutListener(this); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		  } 
		});
		
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		final PixelFormat info = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
		final int bytesPerPixel = info.bytesPerPixel;
		// align the surface width to 16 bytes
		surfaceAlign = 16 / bytesPerPixel - 1;
		// The surfaceCreated, surfaceChanged and surfaceDestroyed callbacks on this object are
		// what start and stop both preview and playback.
		surfaceHolder.addCallback(this);

		// Listen for changes to media player
		// eventHandler is already set here because field initializers run before the constructor
		// body. It is removed again in destroyVlc.
		EventHandler.getInstance().addHandler(eventHandler);
		
		if (url != null) {
			try {
				mLibVLC = Util.getLibVlcInstance();
				// Hardware decoding through IOMX is switched off whenever the library reports it
				// in use.
				if (mLibVLC != null && mLibVLC.useIOMX()) {
					mLibVLC.setIomx(false);	
				}
				
			} catch (LibVlcException e) {
				Log.d(TAG, "LibVLC initialisation failed");
				// Returning here also skips reading the answer delay, so timeoutAnswer keeps its
				// 10 s default.
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
		} else {
			final StatusFlagDTO flagUserAbsent = VideoEntryphoneApplication.getContentWrapper().getStatusFlag(
					"USER_ABSENT");

			// Only a stored value of 1 counts as absent; a missing flag leaves the user present,
			// which permits recording.
			if (flagUserAbsent != null && flagUserAbsent.getValue() == 1) {
				userAbsent = true;
			} else {
				userAbsent = false;
			}
		}

		SettingItemDTO callDelay = VideoEntryphoneApplication.getContentWrapper().getSettingByName(
				DBConstants.CALLS_SETTINGS_ANSWER_DELAY);
		if (callDelay != null) {
				try {
					// For example, a setting value of "5" gives 5000 ms; on a parse error the
					// previous value stays.
					timeoutAnswer = Long.parseLong(callDelay.getValue()) * 1000;
					answerTimeoutElapsed = false;
				} catch (Exception ignored) {
				}
		}
	}

	/**
	 * Stops playback and unregisters eventHandler from the shared EventHandler, so no further
	 * player events reach this layout; called both from destroy and from the event handler.
	 */
	private void destroyVlc() {
		if (mLibVLC != null) {
			mLibVLC.stop();
		}
		EventHandler.getInstance().removeHandler(eventHandler);
	}

	@Override
	public void destroy() {
		destroyVlc();

		if (url != null) {
			try {
				CameraManager.get().stopPreview();
				CameraManager.get().closeDriver();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
	  * Receives LibVLC events through a weak reference to the layout, so a pending message does
	  * not keep a discarded layout alive; the event code is read from the message's "event" int.
	  */
	 private static class VideoPlayerEventHandler extends WeakHandler<VideoLayout> {
	        public VideoPlayerEventHandler(VideoLayout owner) {
	            super(owner);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            VideoLayout layout = getOwner();
	            if (layout == null) // WeakReference could be GC'ed early
	                return;

	            switch (msg.getData().getInt("event")) {
	                case 260:
	                    Log.i(TAG, "MediaPlayerPlaying");
	                    break;
	               
					case 261:
	                    Log.i(TAG, "MediaPlayerPaused");
	                    break;
	                case 262:
	                    Log.i(TAG, "MediaPlayerStopped");
	                    break;
	                case 265:
	                    Log.i(TAG, "MediaPlayerEndReached");
	                	
	                	// Playback finished, so the player is stopped and its handler removed.
	                	layout.destroyVlc();
	                    
	                    break;
	                case 266:
	                    Log.i(TAG, "MediaPlayerEncounteredError");
	                    
	                    // On a stream error the user sees a toast, the player is stopped, and the
	                    // activity's onCameraPressed is invoked with null.
	                    Toast.makeText(VideoEntryphoneApplication.getContext(), R.string.error_opening_stream, Toast.LENGTH_SHORT).show();
	                    
	                	layout.destroyVlc();
	                	
	                	VimarVideoEntryphoneActivity.getInstance().onCameraPressed(null);
	                    
	                    break;
	                case 268:
	                    break;
	                case 274:
	                	// This event stops the player only when its "data" value is 0; other
	                	// values are ignored.
	                	if(msg.getData().getInt("data") == 0) {
	                		Log.i(TAG, "Video track lost, switching to audio");
	                		layout.destroyVlc();
	                	}
	                	break;
	                case 512:
	                    Log.i(TAG, "MediaListItemAdded");
	                    break;
	                case 514:
	                    Log.i(TAG, "MediaListItemDeleted");
	                    break;
	                default:
	                    Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
	                    break;
	            }
	        }
	    };

	    /**
	     * Runs changeSurfaceSize on this handler's thread when setSurfaceSize posts SURFACE_SIZE;
	     * other message codes are ignored.
	     */
	    private static class VideoPlayerHandler extends WeakHandler<VideoLayout> {
	        public VideoPlayerHandler(VideoLayout owner) {
	            super(owner);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            VideoLayout layout = getOwner();
	            if(layout == null) // WeakReference could be GC'ed early
	                return;

	            switch (msg.what) {
	                case SURFACE_SIZE:
	                    layout.changeSurfaceSize();
	                    break;
	            }
	        }
	    };
	    
	    /**
	     * Created in field initializers, before the constructor body, so the constructor can
	     * already register eventHandler.
	     */
	    private final Handler eventHandler = new VideoPlayerEventHandler(this);
	    private final Handler mHandler = new VideoPlayerHandler(this);
	    
	    /**
	     * Binds the audio service and then hands the url to LibVLC on a new thread, so readMedia
	     * does not run on the caller's thread; nothing is read if LibVLC failed to load.
	     */
	    private void playRtspWithVlc(String rtspUrl) {
	    	Log.e(TAG, "RTSP_from: " + rtspUrl);

			AudioServiceController.getInstance().bindAudioService(VideoLayout.this.getContext());
			
			final String rtspUrlFinal = rtspUrl;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (mLibVLC != null) {
						mLibVLC.readMedia(rtspUrlFinal, false);
					}	
				}
			}).start();

		}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The activity's record flag is consumed and cleared, so it applies to this one surface
		// only.
		record = VimarVideoEntryphoneActivity.getInstance().getRecordCallFlag();
		VimarVideoEntryphoneActivity.getInstance().setRecordCallFlag(false);
		try {
			if (url != null) {
				// The progress bar stays visible until changeSurfaceSize first runs, that is,
				// until LibVLC reports a video size.
				videoProgressBar.setVisibility(View.VISIBLE);
				
				playRtspWithVlc(url);
			} else {
				CameraManager.get().openDriver(holder, record);
				CameraManager.get().startPreview();
				
				
				// Recording needs all three: the consumed flag, not being in configuration mode,
				// and the user not marked absent.
				if (record && !VideoEntryphoneApplication.isConfigMode && !userAbsent) {
					startRec(holder);
				}
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Configures MediaRecorder on the preview camera, writes to a timestamped file in the
	 * missed-calls folder and starts two timers. stopRecTimer ends the clip after timeoutRec, and
	 * saveVideoTimer marks the answer timeout after timeoutAnswer. The clip is saved only once
	 * both have fired and answered() did not discard it first.
	 */
	public void startRec(SurfaceHolder holder) {

		try {
			// MediaRecorder.setCamera requires the camera to be unlocked from the app's own Camera
			// object first.
			CameraManager.get().getCamera().unlock();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (m_mediaRecorder == null) {
				m_mediaRecorder = new MediaRecorder();
			} else {
				m_mediaRecorder.reset();
			}

			// The source is set before the output format, and the format before the encoder and
			// size, as MediaRecorder's setup order requires.
			m_mediaRecorder.setCamera(CameraManager.get().getCamera());
			m_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			m_mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			m_mediaRecorder.setVideoSize(720, 288);
		} catch (Exception ignored) {
		}

		SimpleDateFormat aformat = new SimpleDateFormat("yyyy MM dd  HH:mm:ss");
		SimpleDateFormat dformat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		Date now = new Date();
		folder = MissedCallsUtils.getMissedCallsFolderName();
		// The file name is the folder, a fixed prefix, the time as yyyy_MM_dd_HHmmss and a fixed
		// extension, so recordings started in different seconds get distinct names.
		path = folder + Constants.MISSED_CALLS_PREFIX + dformat.format(now) + Constants.MISSED_CALLS_EXTENSION;

		String descr = aformat.format(now);

		// Save the missed call entry
		call = new MissedCallDTO();
		call.setTimestamp("" + now.getTime());
		call.setFileName(path);
		// With the 10 s timeoutRec, the info reads as the formatted date and time followed by "
		// 10sec".
		call.setInfo(descr + " " + timeoutRec / 1000 + "sec");

		m_mediaRecorder.setOutputFile(path);

		// Set the preview display
		m_mediaRecorder.setPreviewDisplay(holder.getSurface());

		// Prepare configured MediaRecorder
		if (m_mediaRecorder != null) {
			try {
				m_mediaRecorder.prepare();
			} catch (IllegalStateException ignored) {
			} catch (java.io.IOException ignored) {
			}
		}

		try {
			m_mediaRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "Error in recorder start:");
			e.printStackTrace();
			// Nothing is recorded (start also fails after a failed prepare), so no call is saved.
			record = false;
		}

		// Start a timer to stop the recording just in case
		stopRecTimer = new Timer();
		// When this fires the recording ends but the file is kept; stopRec(false) saves it only if
		// the answer timeout has already passed.
		stopRecTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				stopRec(false);
			}
		}, timeoutRec);

		// Start a timer to send back the video if timed out
		saveVideoTimer = new Timer();
		// If the answer timeout comes first, the recorder is still set and saving is left to
		// stopRec; if recording already ended, the call is saved here. Both sides hold the
		// layout's lock, so the flag and the recorder check cannot interleave.
		saveVideoTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				saveVideoTimer.cancel();
				// A recording still running is saved by stopRec when it ends, so the file is whole.
				synchronized (VideoLayout.this) {
					answerTimeoutElapsed = true;
					if (m_mediaRecorder == null) {
						saveRec();
					}
				}
			}
		}, timeoutAnswer);
	}

	/**
	 * Called when the call is picked up in time: the recording is stopped and its file deleted.
	 * After the answer timeout it does nothing, leaving the clip to be saved.
	 */
	public void answered() {
		// Stop timer and recording
		if (record && !answerTimeoutElapsed) {
			stopRec(true);
		}
	}

	/**
	 * Synchronized on the layout, the same lock the saveVideoTimer task takes, so releasing the
	 * recorder and checking answerTimeoutElapsed stay consistent across the two timers and
	 * answered().
	 */
	private synchronized void stopRec(boolean deleteFile) {
		Log.e(TAG, "Stop recording");
		Log.e(TAG, "Delete file ? " + deleteFile);

		try {
			// A second call finds stopRecTimer null; the resulting exception is caught so the rest
			// still runs.
			stopRecTimer.cancel();
			stopRecTimer = null;
		} catch (Exception ignored) {
		}

		try {
			if (m_mediaRecorder != null) {
				try {
					m_mediaRecorder.stop();
					m_mediaRecorder.release();
					m_mediaRecorder = null;

				} catch (Exception e) {
					e.printStackTrace();
					// A stop that fails (nothing recorded yet) still releases the recorder.
					m_mediaRecorder.release();
					m_mediaRecorder = null;
				}
			}

			// When the file is kept, the call is saved here if the answer timeout has elapsed,
			// else by saveVideoTimer when it does.
			if (!deleteFile) {
				if (answerTimeoutElapsed) {
					saveRec();
				}
				return;
			}

			try {
				// Cancelling the save timer here keeps a discarded clip from being stored as a
				// missed call.
				saveVideoTimer.cancel();
				saveVideoTimer = null;
			} catch (Exception ignored) {
			}

			if (call == null) {
				return;
			}

			// Delete the just saved file, retrying once on failure
			try {
				// deleteExtenalFile is tried a second time when the first attempt returns false.
				boolean result = VimarCommonUtils.deleteExtenalFile(call.getFileName());
				if (!result) {
					VimarCommonUtils.deleteExtenalFile(call.getFileName());
				}
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves only when recording started and the answer timeout has passed: the call is stored with
	 * upload flag 1, the internal folder is cleaned relative to this file, and a WSCallThread is
	 * started for it.
	 */
	private void saveRec() {
		if (record && answerTimeoutElapsed) {
			try {
				call.setUploadFlag(1);
				VideoEntryphoneApplication.getContentWrapper().addMissedCall(call);
				Log.e(TAG, "Trying to save call in the WS");
				// Cleaning internal folder
				MissedCallsUtils.cleanInternalFolder(call.getFileName());
				// Save to the WS
				new WSCallThread(VideoLayout.this.getContext(), 1, call.getFileName()).start();
				
			} catch (Exception ignored) {
			}
		}
		
	}

	// Surface to stream video from the camera
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// If the surface goes away during an unanswered recording before the timeout, the clip is
		// stopped and deleted as for an answered call.
		if (record && !answerTimeoutElapsed) {
			stopRec(true);
		}
		try {
			// Only camera mode releases the camera here; streaming just detaches the LibVLC
			// surface below.
			if (url == null) {
				Log.e(TAG, "Release Camera");
				CameraManager.get().stopPreview();
				CameraManager.get().closeDriver();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mLibVLC != null) {
			mLibVLC.detachSurface();	
		}
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (format == PixelFormat.RGBX_8888)
			Log.d(TAG, "Pixel format is RGBX_8888");
		else if (format == PixelFormat.RGB_565)
			Log.d(TAG, "Pixel format is RGB_565");
		else if (format == ImageFormat.YV12)
			Log.d(TAG, "Pixel format is YV12");
		else
			Log.d(TAG, "Pixel format is other/unknown");

		// Passing this as the IVideoPlayer lets LibVLC call back setSurfaceSize with the video
		// dimensions.
		if (mLibVLC != null) {
			mLibVLC.attachSurface(holder.getSurface(), this, width, height);
		}
	}

	@Override
	public void saveChanges() {

	}

	@Override
	public String getName() {
		return VideoLayout.class.getSimpleName().toUpperCase();
	}

	 @Override
	    public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
	        // A zero width or height leaves the stored values unchanged and posts nothing.
	        if (width * height == 0)
	            return;
	        mVideoHeight = height;
	        mVideoWidth = width;
	        mSarNum = sar_num;
	        mSarDen = sar_den;
	        // The resize is posted to mHandler rather than done here, so changeSurfaceSize runs on
	        // the handler's looper thread.
	        Message msg = mHandler.obtainMessage(SURFACE_SIZE);
	        mHandler.sendMessage(msg);
	    }

	 /**
	  * Sizes the surface buffer to the video, and the view and frame to the display area. Example:
	  * a 650x467 frame in landscape and a 722x576 video with a 1:1 sample ratio keep dw 650 and dh
	  * 467 under SURFACE_FILL; w becomes 724, the view is 650 * 724 / 722 = 651 wide, and the
	  * frame crops it to 650x467.
	  */
	 private void changeSurfaceSize() {
	         Log.e(TAG, "size");

		 videoProgressBar.setVisibility(View.GONE);
		 
	        int dw = video_width;
	        int dh = video_height;
	        
	        Log.e(TAG, "Video width x height: " + video_width + " x " + video_height);

	        boolean portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	        // Swaps width and height when their ratio disagrees with the orientation; for example,
	        // 650x467 in portrait becomes 467x650.
	        if ((dw > dh && portrait) || (dw < dh && !portrait)) {
	            int d = dw;
	            dw = dh;
	            dh = d;
	        }

	        // sanity check
	        if(dw * dh == 0 || mVideoWidth * mVideoHeight == 0 ) {
	            Log.e(TAG, "Invalid surface size");
	            return;
	        }

	        // compute the aspect ratio
	        double ar, vw;
	        // Applies the sample aspect ratio: 720x576 with 16:15 gives vw = 768 and ar = 768 /
	        // 576 ≈ 1.333, while 1:1 uses the pixel ratio directly.
	        double density = (double) mSarNum / mSarDen;
	        if (density == 1.0) {
	            /* No indication about the density, assuming 1:1 */
	            vw = mVideoWidth;
	            ar = mVideoWidth / (double) mVideoHeight;
	        } else {
	            /* Use the specified aspect ratio */
	            vw = mVideoWidth * density;
	            ar = vw / mVideoHeight;
	        }

	        // compute the display aspect ratio
	        double dar = dw / (double) dh;

	        // Best fit and the fixed-ratio modes shrink whichever side overflows; for example, ar
	        // 1.333 in a 650x467 area (dar ≈ 1.39) gives dw = (int)(467 * 1.333) = 622.
	        switch (mCurrentSize) {
	            case SURFACE_BEST_FIT:
	                if (dar < ar)
	                    dh = (int) (dw / ar);
	                else
	                    dw = (int) (dh * ar);
	                break;
	            case SURFACE_FIT_HORIZONTAL:
	                dh = (int) (dw / ar);
	                break;
	            case SURFACE_FIT_VERTICAL:
	                dw = (int) (dh * ar);
	                break;
	            case SURFACE_FILL:
	                break;
	            case SURFACE_16_9:
	                ar = 16.0 / 9.0;
	                if (dar < ar)
	                    dh = (int) (dw / ar);
	                else
	                    dw = (int) (dh * ar);
	                break;
	            case SURFACE_4_3:
	                ar = 4.0 / 3.0;
	                if (dar < ar)
	                    dh = (int) (dw / ar);
	                else
	                    dw = (int) (dh * ar);
	                break;
	            case SURFACE_ORIGINAL:
	                dh = mVideoHeight;
	                dw = (int) vw;
	                break;
	        }

	        // align width to surfaceAlign
	        int w = mVideoWidth + surfaceAlign & ~surfaceAlign;

	        // w is (mVideoWidth + surfaceAlign) & ~surfaceAlign, since + binds tighter than &; 722
	        // becomes 724 and 720 stays 720.
	        surfaceHolder.setFixedSize(w, mVideoHeight);

	        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
			// The view is widened by the same factor as the padded buffer, so the extra columns
			// fall outside the frame set below, which crops to dw x dh.
			lp.width = dw * w / mVideoWidth;
	        lp.height = dh;
	        surfaceView.setLayoutParams(lp);

	        // set frame size (crop if necessary)
	        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)surfaceViewFrame.getLayoutParams();
	        p.width = dw;
	        p.height = dh;
	        surfaceViewFrame.setLayoutParams(p);

	        surfaceView.invalidate();
	 }
}
