/*
 * Runs a camera-based pulse measurement in a fragment. The preview callback converts each NV21
 * frame to a BGR OpenCV Mat and passes it to native methods that return a heart rate and a
 * per-frame detection result. A 100 ms self-rescheduling Runnable on the main thread checks finger
 * contact, draws the native waveform into an ImageView and beeps at the current rate. Starting a
 * run switches the torch and analysis on together and starts a CountDownTimer whose length comes
 * from the selected mode; when it finishes, the native RRMSSD and shE values are shown and
 * compared against fixed thresholds. Shared flags such as mThreadRun, manualclick, changepage,
 * errordetection and timer_on coordinate the click handlers, the timer and the update loop, and a
 * finished result can be stored as a row in the heart table with an image of the waveform view
 * written to external storage.
 */
package com.dratato;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ccapp.afdetect.basic.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Implements SurfaceHolder.Callback so the preview starts only once the surface exists; the
 * Runnable and AnimationListener methods are empty here, and the blink animation is loaded with
 * this class as its listener.
 */
public class HeartRateMonitor extends Fragment implements
		SurfaceHolder.Callback, Runnable, Animation.AnimationListener {

	private View V;
	private LinearLayout fast;
	private LinearLayout normal;
	private LinearLayout standard;
	private TextView fast_text;
	private TextView normal_text;
	private TextView standard_text;
	private Button flashButton;
	View.OnClickListener checkBoxListener;
	/**
	 * Recreated at every run start and every error restart, so each cancel call acts on the most
	 * recent timer only.
	 */
	CountDownTimer timer;
	private Handler mHandler;
	int k = 0;

	private double temp_RR;
	private double temp_shE;
	/**
	 * Run length in ms; mUpdate overwrites it every 100 ms from mode_number with 31000, 61000 or
	 * 121000. The extra second lets the countdown text, which subtracts one second, read about 30,
	 * 60 or 120 at the start and reach 0 in its last tick.
	 */
	private int time = 120000;
	private static String tag = "FHR";// create a tag for LOG
	private boolean optionRecord = true;
	private DBHelper dbhelper = null;

	@SuppressWarnings("deprecation")
	private Camera mCamera;
	/**
	 * Torch state that flash() toggles; releaseAll does not clear it, so onResume can switch the
	 * torch back on for a run that was paused.
	 */
	private boolean isFlash = false;
	/**
	 * Follows mThreadRun through detect(), but survives releaseAll, which clears only mThreadRun;
	 * onPause and onResume use it to tell whether a run was in progress.
	 */
	private boolean detectOn = false;
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Preview size requested in surfaceCreated and onResume; onPreviewFrame shapes its input Mat
	 * on the assumption that every frame has exactly this size.
	 */
	private int width = 320;
	private int height = 240;

	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * True while frames are analysed; when false, every preview frame calls reset() instead, and
	 * mUpdate stops drawing the waveform.
	 */
	private boolean mThreadRun;
	private TextView text;
	private TextView text_1;
	private TextView text_2;
	private TextView text_3;
	private TextView text_4;
	private TextView reminder;
	private TextView percent;
	private ProgressBar progressBar;
	private ImageButton heartRateButton2;
	private Button btnShE;
	private Button btnSave, btnAgain, btnInfo;
	private int progressStatus = 0;
	private int oldprogressStatus = 0;

	private Handler handler = new Handler();

	private SoundPool soundPool;
	private int beep;
	private int mStreamId;
	private Animation animBlink;

	// OpenCV variables
	private Camera.PreviewCallback PCB;
	/**
	 * Milliseconds since startTime, passed to getHeartRate with each analysed frame.
	 */
	private double timestamp;
	private byte[] mFrame;
	int frameSZ;
	private long startTime;
	private Bitmap img;// add for ppg waveform
	private Bitmap imgPPG; // add for ppg waveform
	private ImageView imgPPGView; // add for ppg waveform
	private double[] waveForm;
	private static long peak = 0;
	private long amp;
	/**
	 * Milliseconds between beeps, derived as 60000 / heartRate; it starts at 0, and lastPeak
	 * starts at 0, so the first drawing pass of the loop beeps at once.
	 */
	private int peakInterval = 0;
	private long lastPeak = 0;
	private int heartRate;
	private int hr;
	private int temp_hr = 0;
	int countFrame;
	/**
	 * Holds -1 until the first frame arrives, which marks the start of the frame-rate window.
	 */
	double startFrameTime;
	double frameRate;

	private String save_result;

	boolean loaded = false;

	// JNI
	public native int detection(long Cptr);

	public native int getHeartRate(long Cptr, double time);

	public native int getRedObj();

	public native double RRMSSD();

	public native double shE();

	public native int getWaveForm(long Cptr, int width, int height);

	public native void reset();

	// save history
	private String filePath;
	/**
	 * Settings read from the user table by data(); an age of "--" makes the result text and the
	 * save button skip the percentage computed from the age.
	 */
	String ageFromDB, genderFromDB, weightFromDB, heightFromDB,
			achievedthr, modeFromDB, soundFromDB;
	private boolean ageFromDBstart;
	private boolean autoclick = false;
	private boolean changepage = true;
	private TextView countdown = null;
	/**
	 * Parity decides what a start click does: odd counts start a run, even counts stop one.
	 */
	private int manualclick = 0;
	private int indexClicked = 0;
	/**
	 * Last value from detection(), written by the preview callback and read by mUpdate; 0 clears
	 * the contact error count, any other value is added to it.
	 */
	private int detectionResult;
	/**
	 * Selected mode: 1, 2 and 3 map to run lengths of 31000, 61000 and 121000 ms in mUpdate.
	 */
	private int correctcounter, mode_number;
	/**
	 * Sum of non-zero detection results since the last 0; above 4 it raises the finger-lost error.
	 */
	private int wrongcounter = 0;
	private boolean enableButton = false;
	/**
	 * When false, the finger-lost error is active and mUpdate stops drawing the waveform and
	 * beeping until a 0 result arrives.
	 */
	private boolean errordetection = true;
	/**
	 * Set about one second into a run by onTick; the finger-lost error is not raised before it is
	 * true.
	 */
	private boolean first_time = false;
	private boolean red_detection = true;
	/**
	 * While false, the idle loop leaves text_1 alone, so a finished result or an error message
	 * stays on screen.
	 */
	private boolean error_occur = true;
	/**
	 * True while the finger-lost error holds the timer cancelled; the next 0 detection result then
	 * starts a fresh timer, and onResume does not restart the old one.
	 */
	private boolean timer_on = false;
	private int red_detect = 0;
	/**
	 * Playback volume for both channels in playSound, derived once in onCreateView.
	 */
	private float volume = 0.0F;

	@Override
	public void onPause() {
		super.onPause();
		// The run's timer stops with the camera, or its onFinish would toggle a released torch.
		if (detectOn)
			timer.cancel();
		// Releases the camera and clears mThreadRun but leaves detectOn and isFlash set, which
		// onResume reads to restore a run.
		releaseAll();

		Log.d(tag, "onPause");

	}

	@Override
	public void onResume() {

		super.onResume();

		// releaseAll clears mThreadRun, so this reopens and reconfigures the camera after a pause.
		// If a measurement was running (detectOn), detection and torch are restored; isFlash
		// stayed true while the camera was released. The run's timer, cancelled in onPause,
		// counts again from the start unless the finger-lost error holds it (timer_on).
		if (!mThreadRun) {
			if (mCamera == null) {

				mCamera = Camera.open();
			}
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(width, height);
			mCamera.setParameters(params);
			try {
				mCamera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The callback must be registered again because releaseAll cleared it before releasing
			// the camera.
			mCamera.setPreviewCallback(PCB);
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();

			if (detectOn) {
				mThreadRun = true;
				if (!timer_on)
					timer.start();

				if (isFlash) {
					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(parameters);
				}
			}

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops frame delivery as soon as the surface is gone, since a preview cannot continue
		// without it.
		synchronized (this) {
			releaseAll();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			releaseAll();
			if (mUpdate != null) {
				// stop the self-rescheduling update loop
				if (mHandler != null)
					mHandler.removeCallbacks(mUpdate);
				mUpdate = null;
			}
		}

	}

	/**
	 * Clears the preview callback before stopping and releasing, so no frame is delivered to a
	 * released camera; with mCamera already null, a call only clears mThreadRun.
	 */
	private void releaseAll() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		mThreadRun = false;
	}

	/**
	 * Inflates the view, opens the camera and wires every handler. The preview size and frame
	 * callback are applied only in surfaceCreated, once the surface exists. It also starts the
	 * mUpdate loop, which keeps running until onDestroy removes it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		V = inflater.inflate(R.layout.heartrateview, container, false);
		animBlink = AnimationUtils.loadAnimation(container.getContext(),
				R.anim.blink);
		animBlink.setAnimationListener(this);

		progressBar = (ProgressBar) V.findViewById(R.id.progressBar1);
		reminder = (TextView) V.findViewById(R.id.reminder);
		text = (TextView) V.findViewById(R.id.text1);
		text.setText(" ");
		text_1 = (TextView) V.findViewById(R.id.text2);
		text_2 = (TextView) V.findViewById(R.id.text3);
		text_3 = (TextView) V.findViewById(R.id.text4);
		text_4 = (TextView) V.findViewById(R.id.text5);
		percent = (TextView) V.findViewById(R.id.percentage);
		ageFromDBstart = true;
		wrongcounter = 0;
		correctcounter = 0;
		changepage = true;
		error_occur = true;
		text_2.setVisibility(View.GONE);
		text_3.setVisibility(View.GONE);
		text_4.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		reminder.setVisibility(View.VISIBLE);
		percent.setVisibility(View.GONE);
		surfaceView = (SurfaceView) V.findViewById(R.id.preview);

		img = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);

		imgPPGView = (ImageView) V.findViewById(R.id.ppgwaveform);
		// add for ppg waveform
		imgPPG = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);

		// ----------------------AdView-------------------------------------//
		AdView adView = (AdView) V.findViewById(R.id.adView);

		AdRequest adRequest_banner = new AdRequest.Builder().build();
		// Start loading the ad in the background.
		adView.loadAd(adRequest_banner);

		// Opened here so the surface callbacks find a camera ready; surfaceCreated opens one
		// itself only when this is null.
		mCamera = Camera.open();
		mCamera.setDisplayOrientation(90);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are required for camera preview surfaces on older Android versions and are
		// ignored on newer ones.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mThreadRun = false;

		btnSave = (Button) V.findViewById(R.id.button_save);
		btnAgain = (Button) V.findViewById(R.id.button_again);
		btnInfo = (Button) V.findViewById(R.id.info_button2);
		btnSave.setVisibility(View.GONE);
		btnAgain.setVisibility(View.GONE);
		btnInfo.setVisibility(View.GONE);

		fast = (LinearLayout) V.findViewById(R.id.fast);
		fast_text = (TextView) V.findViewById(R.id.fast_text);
		// Each mode tile marks itself selected and the other two unselected. During a run it also
		// sets changepage, shows the start button again and resets the texts; mUpdate then stops
		// the run within 100 ms.
		fast.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mode_number = 1;
				fast.setBackgroundResource(R.drawable.rect_bg_lang_left_selected);
				fast_text.setTextColor(getResources().getColor(
						R.color.setting_lang_text));
				normal.setBackgroundResource(R.drawable.rect_bg_lang_middle);
				normal_text.setTextColor(getResources().getColor(
						R.color.setting_lang_background));
				standard.setBackgroundResource(R.drawable.rect_bg_lang_right);
				standard_text
						.setTextColor(getResources().getColor(R.color.setting_lang_background));
				// Only the UI is reset here; the changepage flag is what makes mUpdate abort the
				// run.
				if (mThreadRun) {
					changepage = true;
					heartRateButton2.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					percent.setVisibility(View.GONE);
					text_1.setText(getResources().getString(R.string.process_1));
					reminder.setText(getResources().getString(R.string.fast_mode));
					heartRateButton2.setBackgroundResource(R.drawable.on1);
					text.setText(" ");
				}
			}

		});

		normal = (LinearLayout) V.findViewById(R.id.normal);
		normal_text = (TextView) V.findViewById(R.id.normal_text);
		// Same behaviour as the fast tile, selecting mode 2.
		normal.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mode_number = 2;
				fast.setBackgroundResource(R.drawable.rect_bg_lang_left);
				fast_text.setTextColor(getResources().getColor(
						R.color.setting_lang_background));
				normal.setBackgroundResource(R.drawable.rect_bg_lang_middle_selected);
				normal_text.setTextColor(getResources().getColor(
						R.color.setting_lang_text));
				standard.setBackgroundResource(R.drawable.rect_bg_lang_right);
				standard_text
						.setTextColor(getResources().getColor(R.color.setting_lang_background));
				if (mThreadRun) {
					changepage = true;
					heartRateButton2.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					percent.setVisibility(View.GONE);
					text_1.setText(getResources().getString(R.string.process_2));
					reminder.setText(getResources().getString(R.string.normal_mode));
					heartRateButton2.setBackgroundResource(R.drawable.on1);
					text.setText(" ");
				}
			}

		});

		standard = (LinearLayout) V.findViewById(R.id.standard);
		standard_text = (TextView) V.findViewById(R.id.standard_text);
		// Same behaviour as the fast tile, selecting mode 3.
		standard.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mode_number = 3;
				fast.setBackgroundResource(R.drawable.rect_bg_lang_left);
				fast_text.setTextColor(getResources().getColor(
						R.color.setting_lang_background));
				normal.setBackgroundResource(R.drawable.rect_bg_lang_middle);
				normal_text.setTextColor(getResources().getColor(
						R.color.setting_lang_background));
				standard.setBackgroundResource(R.drawable.rect_bg_lang_right_selected);
				standard_text
						.setTextColor(getResources().getColor(R.color.setting_lang_text));
				if (mThreadRun) {
					changepage = true;
					heartRateButton2.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					percent.setVisibility(View.GONE);
					text_1.setText(getResources().getString(R.string.process_3));
					reminder.setText(getResources().getString(R.string.standard_mode));
					heartRateButton2.setBackgroundResource(R.drawable.on1);
					text.setText(" ");
				}
			}

		});
		
		// Restores the tile highlight for a mode_number kept by this fragment instance from an
		// earlier view; any other value, including the initial 0, falls back to mode 2.
		if (mode_number == 1){
			fast.setBackgroundResource(R.drawable.rect_bg_lang_left_selected);
			fast_text.setTextColor(getResources()
					.getColor(R.color.setting_lang_text));
		} else if (mode_number == 2){
			normal.setBackgroundResource(R.drawable.rect_bg_lang_middle_selected);
			normal_text.setTextColor(getResources()
					.getColor(R.color.setting_lang_text));
		} else if (mode_number == 3) {
			standard.setBackgroundResource(R.drawable.rect_bg_lang_right_selected);
			standard_text.setTextColor(getResources()
					.getColor(R.color.setting_lang_text));
		} else {
			normal.setBackgroundResource(R.drawable.rect_bg_lang_middle_selected);
			normal_text.setTextColor(getResources()
					.getColor(R.color.setting_lang_text));
			mode_number = 2;
		}

		
		heartRateButton2 = (ImageButton) V.findViewById(R.id.button_heart2);
		heartRateButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// onFinish decrements the count and the mode-change abort in mUpdate increments
				// it, so after either one the next click is odd again. Example: 0, click gives 1
				// and starts, finish gives 0, click gives 1 and starts again.
				manualclick++;
				wrongcounter = 0;
				// Cleared so that mUpdate does not treat this new run as interrupted by a mode
				// change.
				changepage = false;
				first_time = false;
				timer_on = false;
				if (manualclick % 2 == 1) {
					progressBar.setVisibility(View.VISIBLE);
					percent.setVisibility(View.VISIBLE);
					errordetection = true;
					heartRateButton2.setVisibility(View.GONE);
					heartRateButton2.setBackgroundResource(R.drawable.on2);

					text_1.setText(getResources().getString(R.string.measuring1));
					text.setText(getResources().getString(R.string.measuring));

					// The timer uses the current time value, set by mUpdate from mode_number, and
					// ticks once per second.
					timer = new CountDownTimer(time, 1000) {
						public void onTick(long millisUntilFinished) {
							int temp_percent = 0;
							// Progress is elapsed whole seconds: the cast applies to the
							// difference, then integer division truncates, e.g. at 61000 ms left,
							// (121000 - 61000) / 1000 = 60. The same count feeds temp_percent, so
							// the stage messages appear at 20, 50, 80 and 100 seconds.
							if (time == 121000) {
								progressStatus = (int) (time - millisUntilFinished) / 1000;
								progressBar.setProgress(progressStatus);
								temp_percent = (int) (time - millisUntilFinished) / 1000;
							}
							if (time == 61000) {
								// Two progress units per second plus an offset of two, e.g. at
								// 31000 ms left, (61000 - 31000 + 1000) * 2 / 1000 = 62.
								progressStatus = (int) (time - millisUntilFinished + 1000) * 2 / 1000;
								progressBar.setProgress(progressStatus);
								temp_percent = (int) (time - millisUntilFinished) / 1000;

								// percentage count by 10
								if (temp_percent > 1) {
									temp_percent = progressStatus
											- (progressStatus % 10);
								}
							}
							if (time == 31000) {
								// Four progress units per second plus six, e.g. at 16000 ms left,
								// (31000 - 16000 + 1500) / 250 = 66; at 1000 ms left the value is
								// 126.
								progressStatus = (int) (time - millisUntilFinished + 1500) / 250;
								progressBar.setProgress(progressStatus);
								temp_percent = (int) (time - millisUntilFinished) / 1000;

								// percentage count by 10
								if (temp_percent > 1) {
									temp_percent = progressStatus
											- (progressStatus % 10);
								}
							}
							// Whole seconds left minus one, e.g. 45500 ms left shows 44.
							percent.setText(getResources().getString(
									R.string.remaining_time)
									+ (millisUntilFinished / 1000 - 1)
									+ " secs");
							// Reached about one second into the run, when the elapsed-seconds
							// value is still 1 before any rounding.
							if (temp_percent == 1) {
								first_time = true;
							}
							// A rounded stage value can repeat over several ticks, which only sets
							// the same text again.
							if (temp_percent == 20) {
								text_1.setText(getResources().getString(
										R.string.measuring2));
							}
							if (temp_percent == 50) {
								text_1.setText(getResources().getString(
										R.string.measuring3));
							}
							if (temp_percent == 80) {
								text_1.setText(getResources().getString(
										R.string.measuring4));
							}
							if (temp_percent == 100) {
								text_1.setText(getResources().getString(
										R.string.measuring5));
							}
						}

						// Runs once when the countdown completes: error_occur false protects the
						// result text from the idle loop, and the decrement makes manualclick even
						// so the next click starts a run.
						public void onFinish() {
							error_occur = false;
							manualclick--;
							progressStatus = 0;

							// Taken from native state built during the run; once detect() below
							// clears mThreadRun, the next preview frame calls reset() and that
							// state is gone.
							temp_RR = RRMSSD();
							temp_shE = shE();

							text_2.setVisibility(View.VISIBLE);
							text_3.setVisibility(View.VISIBLE);
							text_4.setVisibility(View.VISIBLE);
							btnInfo.setVisibility(View.VISIBLE);
							text.setText(getResources().getString(
									R.string.AF_result));
							text_1.setText(String.format("ShE: %.3f", temp_shE)
									+ " "
									+ getResources().getString(
											R.string.threshold_1));
							text_2.setText(String.format("RMSSD: %.3f", temp_RR)
									+ " "
									+ getResources().getString(
											R.string.threshold_2));

							// Otherwise age must parse as an integer: heartRate is divided by 220
							// minus age and shown as a rounded percent, e.g. age 40 and 90 BPM
							// give 90 / 180 = 0.5, shown as 50%.
							if (ageFromDB.matches("--"))
								text_3.setText(getResources().getString(
										R.string.hr)
										+ ": " + heartRate + " BPM ");
							else {
								text_3.setText(getResources().getString(
										R.string.hr)
										+ ": "
										+ heartRate
										+ " BPM \n"
										+ getResources().getString(
												R.string.maximum_hr)
										+ " "
										+ (Math.round((Float
												.parseFloat(heartRate + "") / Float
												.parseFloat("" + (220 - Integer
														.parseInt(ageFromDB)))) * 100))
										+ "%");
							}

							// RMSSD below 0.13 or ShE below 0.76 selects the blue no_AF branch;
							// the red AF branch needs both at or above their limits. Example: ShE
							// 0.812 with RMSSD 0.095 takes the no_AF branch because RMSSD is under
							// 0.13.
							if ((temp_RR < 0.13) || (temp_shE < 0.76)) {
								text_4.setTextColor(Color.BLUE);
								text_4.setText(getResources().getString(
										R.string.no_AF));

								save_result = getResources().getString(
										R.string.AF_no)
										+ " "
										+ String.format("ShE: %.3f", temp_shE)
										+ String.format(" , RMSSD: %.3f",
												temp_RR);

							} else {
								text_4.setTextColor(Color.RED);
								text_4.setText(getResources().getString(
										R.string.AF));
								save_result = getResources().getString(
										R.string.AF_yes)
										+ " "
										+ String.format("ShE: %.3f", temp_shE)
										+ String.format(" , RMSSD: %.3f",
												temp_RR);
							}

							// Both calls toggle, so with the run active they switch the torch and
							// analysis off.
							flash();
							detect();
							autoclick = false;
							heartRateButton2.setVisibility(View.GONE);
							heartRateButton2
									.setBackgroundResource(R.drawable.on1);
							btnSave.setVisibility(View.VISIBLE);
							btnAgain.setVisibility(View.VISIBLE);
						}
					}.start();// timer end

				} else {
					// Reached on an even count; cancel does not call onFinish, so no result is
					// shown, and the flash and detect calls below switch the torch and analysis
					// off.
					progressStatus = 0;

					heartRateButton2.setBackgroundResource(R.drawable.on1);
					timer.cancel();
				}

				// flash() and detect() both toggle, so this pair switches the torch and analysis
				// on for a start and off for a stop; they must stay paired or isFlash and
				// mThreadRun drift apart.
				flash();
				detect();
			}
		});

		// Same start and stop logic as the heart button, except that a start first hides the
		// previous result lines and the save, again and info buttons.
		btnAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				manualclick++;
				wrongcounter = 0;
				changepage = false;
				first_time = false;
				timer_on = false;
				if (manualclick % 2 == 1) {
					btnSave.setVisibility(View.GONE);
					btnAgain.setVisibility(View.GONE);
					text_2.setVisibility(View.GONE);
					text_3.setVisibility(View.GONE);
					text_4.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					percent.setVisibility(View.VISIBLE);
					errordetection = true;
					heartRateButton2.setVisibility(View.GONE);
					heartRateButton2.setBackgroundResource(R.drawable.on2);
					text_1.setText(getResources().getString(R.string.measuring1));
					text.setText(getResources().getString(R.string.measuring));

					timer = new CountDownTimer(time, 1000) {
						public void onTick(long millisUntilFinished) {
							int temp_percent = 0;
							if (time == 121000) {
								progressStatus = (int) (time - millisUntilFinished) / 1000;
								progressBar.setProgress(progressStatus);
								temp_percent = (int) (time - millisUntilFinished) / 1000;
							}
							if (time == 61000) {
								progressStatus = (int) (time - millisUntilFinished + 1000) * 2 / 1000;
								progressBar.setProgress(progressStatus);
								temp_percent = (int) (time - millisUntilFinished) / 1000;

								// percentage count by 10
								if (temp_percent > 1) {
									temp_percent = progressStatus
											- (progressStatus % 10);
								}
							}
							if (time == 31000) {
								progressStatus = (int) (time - millisUntilFinished + 1500) / 250;
								progressBar.setProgress(progressStatus);
								temp_percent = (int) (time - millisUntilFinished) / 1000;

								// percentage count by 10
								if (temp_percent > 1) {
									temp_percent = progressStatus
											- (progressStatus % 10);
								}
							}
							percent.setText(getResources().getString(
									R.string.remaining_time)
									+ (millisUntilFinished / 1000 - 1)
									+ " secs");
							if (temp_percent == 1) {
								first_time = true;
							}
							if (temp_percent == 20) {
								text_1.setText(getResources().getString(
										R.string.measuring2));
							}
							if (temp_percent == 50) {
								text_1.setText(getResources().getString(
										R.string.measuring3));
							}
							if (temp_percent == 80) {
								text_1.setText(getResources().getString(
										R.string.measuring4));
							}
							if (temp_percent == 100) {
								text_1.setText(getResources().getString(
										R.string.measuring5));
							}
						}

						public void onFinish() {
							error_occur = false;
							manualclick--;
							progressStatus = 0;

							temp_RR = RRMSSD();
							temp_shE = shE();

							text_2.setVisibility(View.VISIBLE);
							text_3.setVisibility(View.VISIBLE);
							text_4.setVisibility(View.VISIBLE);
							btnInfo.setVisibility(View.VISIBLE);
							text.setText(getResources().getString(
									R.string.AF_result));
							text_1.setText(String.format("ShE: %.3f", temp_shE)
									+ " "
									+ getResources().getString(
											R.string.threshold_1));
							text_2.setText(String.format("RMSSD: %.3f", temp_RR)
									+ " "
									+ getResources().getString(
											R.string.threshold_2));

							if (ageFromDB.matches("--"))
								text_3.setText(getResources().getString(
										R.string.hr)
										+ ": " + heartRate + " BPM ");
							else {
								text_3.setText(getResources().getString(
										R.string.hr)
										+ ": "
										+ heartRate
										+ " BPM \n"
										+ getResources().getString(
												R.string.maximum_hr)
										+ " "
										+ (Math.round((Float
												.parseFloat(heartRate + "") / Float
												.parseFloat("" + (220 - Integer
														.parseInt(ageFromDB)))) * 100))
										+ "%");
							}

							if ((temp_RR < 0.13) || (temp_shE < 0.76)) {
								text_4.setTextColor(Color.BLUE);
								text_4.setText(getResources().getString(
										R.string.no_AF));

								save_result = getResources().getString(
										R.string.AF_no)
										+ " "
										+ String.format("ShE: %.3f", temp_shE)
										+ String.format(" , RMSSD: %.3f",
												temp_RR);

							} else {
								text_4.setTextColor(Color.RED);
								text_4.setText(getResources().getString(
										R.string.AF));
								save_result = getResources().getString(
										R.string.AF_yes)
										+ " "
										+ String.format("ShE: %.3f", temp_shE)
										+ String.format(" , RMSSD: %.3f",
												temp_RR);
							}

							flash();
							detect();
							autoclick = false;
							heartRateButton2.setVisibility(View.GONE);
							heartRateButton2
									.setBackgroundResource(R.drawable.on1);
							btnSave.setVisibility(View.VISIBLE);
							btnAgain.setVisibility(View.VISIBLE);
						}
					}.start();// timer end

				} else {
					progressStatus = 0;

					heartRateButton2.setBackgroundResource(R.drawable.on1);
					timer.cancel();
				}

				flash();
				detect();
			}
		});

		PCB = new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Camera.open() is called on the main thread, so frames are delivered there too
				// and never run alongside mUpdate. heartRate and detectionResult are written
				// only in this callback.
				mFrame = data;
				frameSZ = mFrame.length;
				timestamp = new Date().getTime() - startTime;
				countFrame++;

				// The first frame only records its time; afterwards frameRate is frames per second
				// over the window, e.g. 301 frames at 10000 ms gives about 30.1, and the tiny
				// constant keeps the divisor nonzero when two frames share a timestamp.
				if (startFrameTime == -1) {
					startFrameTime = timestamp;
				} else
					frameRate = countFrame
							/ ((timestamp - startFrameTime) / 1000.0 + 1e-13);

				if (mThreadRun) {

					Mat mRgba = new Mat();
					// An NV21 frame holds a full-height luma plane followed by a half-height
					// interleaved chroma plane, so 320 x 240 gives 360 rows of 320 bytes, 115200
					// bytes in all.
					Mat inputFrame = new Mat(height + (height / 2), width,
							CvType.CV_8UC1);
					inputFrame.put(0, 0, mFrame);
					// NV21 preview frame to BGR
					Imgproc.cvtColor(inputFrame, mRgba, Imgproc.COLOR_YUV2BGR_NV21);

					// Both native calls read the converted frame before the Mats are released
					// below. heartRate is the rate shown in BPM.
					heartRate = getHeartRate(mRgba.getNativeObjAddr(),
							timestamp);
					detectionResult = detection(mRgba.getNativeObjAddr());
					inputFrame.release();
					mRgba.release();
				} else {
					// Called on every frame while idle, so native state is empty when the next run
					// begins.
					reset();

				}
			}

		};

		// Hides itself after one press, so each shown result is saved at most once until the next
		// finished run shows the button again.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnSave.setVisibility(View.GONE);
				if (ageFromDB.matches("--")) {
					achievedthr = "--";
				} else {
					achievedthr = "("
							+ (Math.round((Float.parseFloat(hr + "") / Float
									.parseFloat("" + (220 - Integer
											.parseInt(ageFromDB)))) * 100))
							+ "%)";
				}
				// save_result holds the text built by the most recent onFinish.
				record(hr, save_result);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getResources().getString(R.string.saved));
				builder.setMessage(getResources().getString(R.string.saved_text));
				builder.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		});
		btnInfo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getResources().getString(
						R.string.max_hr));
				builder.setMessage(getResources().getString(R.string.maximumhr2)
						+ "\n" + getResources().getString(R.string.maximumhr3)
						+ "\n" + getResources().getString(R.string.maximumhr4)
						+ "\n" + getResources().getString(R.string.maximumhr5));

				builder.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		});
		// add for ppg waveform
		waveForm = new double[120];
		// Frame timestamps passed to the native code are measured from this moment.
		startTime = new Date().getTime();
		mHandler = new Handler();
		// Starts the update loop, which reposts itself every 100 ms.
		mHandler.post(mUpdate);
		// The sentinel is in place before any frame arrives, since frames are delivered on the
		// main thread only after this method returns.
		startFrameTime = -1;
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_SYSTEM);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		// Scales the current system stream level by 1/500, e.g. level 5 gives 0.01 for both
		// channels in playSound.
		volume = actualVolume / 500;
		return V;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Flips the torch between TORCH and OFF and records the new state in isFlash; mCamera must be
	 * open when this is called.
	 */
	public void flash() {
		Camera.Parameters parameters = mCamera.getParameters();
		if (isFlash) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			isFlash = false;
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			isFlash = true;
		}

		mCamera.setParameters(parameters);
	}

	/**
	 * Flips analysis on or off and keeps detectOn equal to mThreadRun; callers pair it with
	 * flash() so the torch follows.
	 */
	public void detect() {
		if (mThreadRun) {
			detectOn = false;
			mThreadRun = false;
		} else {
			mThreadRun = true;
			detectOn = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Opens the camera if releaseAll has closed it, applies the 320 x 240 preview size, attaches
	 * the surface, starts the preview and registers the frame callback; a failure to attach the
	 * surface is only logged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null)
			mCamera = Camera.open();
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(width, height);
			mCamera.setParameters(params);
			try {
				mCamera.setPreviewDisplay(surfaceHolder);
				mCamera.startPreview();

			} catch (IOException e) {
				Log.e("Opencv", "mCamera.setPreviewDisplay fails: " + e);
			}
			mCamera.setPreviewCallback(PCB);
		}
	}

	/**
	 * Returns the supported preview size with the smallest area whose width and height both fit
	 * within the given bounds, or null when none fits.
	 */
	private Camera.Size getSmallestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					this.width = size.width;
					this.height = size.height;
					if (newArea < resultArea)
						result = size;
				}
			}
		}

		return result;
	}

	@Override
	public void run() {

	}

	private void openDatabase() {
		dbhelper = new DBHelper(getActivity());

	}

	private void closeDatabase() {
		dbhelper.close();
	}

	/**
	 * Captures the waveform view, writes it to storage through saveBitmap, then inserts a heart
	 * row with the display date, the result text and the image path. saveBitmap must run first
	 * because it sets filePath, which the row reads.
	 */
	private void record(int hr, String txt) {

		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		// date uses a 12-hour clock with an English AM/PM marker for display; datess adds seconds
		// and milliseconds so file names differ between saves.
		String date = new SimpleDateFormat("yyyy-MM-dd hh:mm aa",
				Locale.ENGLISH).format(new Date());
		String datess = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SS")
				.format(new Date());

		Bitmap bitmap = takeScreenshot();
		saveBitmap(bitmap, datess);

		cv.put("date", date);
		cv.put("description", txt);
		cv.put("img_loc", "file://" + filePath);

		db.insert("heart", null, cv);

	}

	/**
	 * Releases the camera without stopping the preview or clearing the callback, unlike
	 * releaseAll.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The database helper must exist before data() reads the settings, and data() must run before
	 * soundFromDB and modeFromDB are tested.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		openDatabase();
		data();
		
		// The pool holds one stream; loaded turns true only when loading completes, and until then
		// playSound returns 0 without playing.
		if (soundFromDB.matches("true")) {
			getActivity().setVolumeControlStream(AudioManager.STREAM_SYSTEM);
			soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
			soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							loaded = true;
						}
					});
			beep = soundPool.load(getActivity(), R.raw.beep, 1);
		}
		if (modeFromDB.matches("true")) {
			heartRateButton2.setVisibility(View.VISIBLE);
		}
		// The caller may pass manulRecord in the arguments; without arguments optionRecord keeps
		// its default of true.
		Bundle bundle2 = getArguments();
		if (bundle2 != null) {
			optionRecord = bundle2.getBoolean("manulRecord");
		}
		Bundle heart = new Bundle();
		heart.putInt("hr", hr);

	}

	/**
	 * Returns only the newest user row, the one with the highest _id, through a raw query.
	 */
	private Cursor getCursor() {
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		String columns[] = { "_id", "age", "gender", "weight", "height" };
		String rawQuery = "select * from user order by _id desc limit 1";
		Cursor c = db.rawQuery(rawQuery, null);
		getActivity().startManagingCursor(c);
		return c;

	}

	/**
	 * Turning the drawing cache off and on again discards any earlier cached bitmap, so
	 * getDrawingCache renders the view as it is now; the returned bitmap belongs to the view's
	 * cache.
	 */
	public Bitmap takeScreenshot() {
		ImageView ppgwaveformview = (ImageView) V.findViewById(R.id.ppgwaveform);
		ppgwaveformview.setDrawingCacheEnabled(false);
		ppgwaveformview.setDrawingCacheEnabled(true);
		return ppgwaveformview.getDrawingCache();
	}

	/**
	 * Same capture as takeScreenshot, applied to the shareppgwaveform layout.
	 */
	public Bitmap takeScreenshotForShareFB() {
		LinearLayout shareFB = (LinearLayout) V.findViewById(R.id.shareppgwaveform);
		shareFB.setDrawingCacheEnabled(false);
		shareFB.setDrawingCacheEnabled(true);
		return shareFB.getDrawingCache();
	}

	/**
	 * Builds the path from the external storage root and the suffix, then writes the bitmap at
	 * quality 100. filePath is assigned before the write, so a failed write is only logged and the
	 * caller still records that path.
	 */
	public void saveBitmap(Bitmap bitmap, String suffixName) {
		filePath = Environment.getExternalStorageDirectory() + "/"
				+ "hrscreenshot" + "_history" + suffixName + ".png";
		File imagePath = new File(filePath);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("GREC", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("GREC", e.getMessage(), e);
		}
	}

	/**
	 * startManagingCursor lets the activity deactivate and close the cursor along with its own
	 * lifecycle.
	 */
	private Cursor getUserCursor() {
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		String[] columns = { "_id", "age", "gender", "weight", "height",
				"auto_mode_enable", "sound_enable" };
		Cursor c = db.query("user", columns, null, null,
				null, null, null);
		getActivity().startManagingCursor(c);
		return c;
	}

	/**
	 * Walks every user row and keeps the values of the last one; with no rows the settings fields
	 * stay null.
	 */
	public void data() {
		StringBuilder builder = new StringBuilder();
		Cursor c = getUserCursor();
		while (c.moveToNext()) {
			long id = c.getInt(0);
			ageFromDB = c.getString(1);
			genderFromDB = c.getString(2);
			weightFromDB = c.getString(3);
			heightFromDB = c.getString(4);
			modeFromDB = c.getString(5);
			soundFromDB = c.getString(6);

		}
	}

	/**
	 * Tries each camera index and opens every front-facing one it finds, ignoring open failures;
	 * it returns the last one opened, or null when none opened.
	 */
	private Camera openFrontFacingCameraGingerbread() {
		int cameraCount = 0;
		Camera cam = null;

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
				} catch (RuntimeException e) {

				}
			}
		}

		return cam;
	}

	/**
	 * Stacks c above s on a new ARGB bitmap as wide as the wider input and as tall as both
	 * together, e.g. 300 x 100 over 300 x 50 gives 300 x 150; a narrower image stays left-aligned
	 * and the rest stays transparent.
	 */
	public Bitmap combineImages(Bitmap c, Bitmap s) {
		Bitmap cs = null;

		int width, height = 0;

		if (c.getWidth() > s.getWidth()) {
			width = c.getWidth();
			height = c.getHeight() + s.getHeight();
		} else {
			width = s.getWidth();
			height = c.getHeight() + s.getHeight();
		}

		cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(cs);

		comboImage.drawBitmap(c, 0f, 0f, null);
		comboImage.drawBitmap(s, 0f, c.getHeight(), null);

		return cs;
	}

	/**
	 * Plays at priority 1, without looping, at normal rate and the same volume on both channels;
	 * returns the stream ID, or 0 before loading completes.
	 */
	public int playSound(int selectedSound) {
		return loaded ? soundPool.play(selectedSound, volume, volume, 1, 0, 1f)
				: 0;
	}

	/**
	 * Main-thread loop, rescheduled every 100 ms from its last line and stopped only in onDestroy.
	 * Each pass aborts a run after a mode change, refreshes the mode text and run length, tracks
	 * finger contact, then draws the waveform and beeps.
	 */
	private Runnable mUpdate = new Runnable() {
		public void run() {

			// A mode tile sets changepage during a run. This aborts the run: the timer is
			// cancelled without onFinish, manualclick becomes even so the next click starts
			// afresh, and flash and detect switch the torch and analysis off.
			if (changepage && mThreadRun) {
				error_occur = true;
				first_time = false;
				wrongcounter = 0;
				timer.cancel();
				manualclick++;
				text_2.setVisibility(View.GONE);
				text_3.setVisibility(View.GONE);
				text_4.setVisibility(View.GONE);
				flash();
				detect();
			}
			// isAdded guards getResources, which needs an attached fragment. time is rewritten
			// every pass, so a new timer always uses the selected mode's length; process text is
			// restored only while idle with error_occur true, so a shown result or error survives.
			if (isAdded()) {
				if (mode_number == 1) {
					time = 31000;
					if (!mThreadRun && error_occur)
						text_1.setText(getResources()
								.getString(R.string.process_1));
					reminder.setText(getResources().getString(R.string.fast_mode));
				}

				else if (mode_number == 2) {
					time = 61000;
					if (!mThreadRun && error_occur)
						text_1.setText(getResources()
								.getString(R.string.process_2));
					reminder.setText(getResources().getString(R.string.normal_mode));
				}

				else if (mode_number == 3) {
					time = 121000;
					if (!mThreadRun && error_occur)
						text_1.setText(getResources()
								.getString(R.string.process_3));
					reminder.setText(getResources().getString(R.string.standard_mode));
				} else {
					time = 121000;
					if (!mThreadRun && error_occur)
						text_1.setText(getResources()
								.getString(R.string.process_2));
					reminder.setText(getResources().getString(R.string.normal_mode));
				}
			}

			// Contact tracking runs during a run, and also while idle as long as no finger-lost
			// error is pending.
			if (mThreadRun || errordetection) {
				// A result of 0 clears the error count; if the finger-lost error was holding the
				// timer, native state is reset and a fresh timer of the full current length
				// starts, so the run begins again from zero.
				if (detectionResult == 0) {
					wrongcounter = 0;
					errordetection = true;
					if (timer_on) {
						reset();
						text.setText(getResources().getString(
								R.string.measuring));
						timer_on = false;
						first_time = false;
						text_1.setText(getResources().getString(
								R.string.measuring1));
						// Same tick and finish handling as the timers built by the start buttons.
						timer = new CountDownTimer(time, 1000) {
							public void onTick(long millisUntilFinished) {
								int temp_percent = 0;
								if (time == 121000) {
									progressStatus = (int) (time - millisUntilFinished) / 1000;
									progressBar.setProgress(progressStatus);
									temp_percent = (int) (time - millisUntilFinished) / 1000;
								}
								if (time == 61000) {
									progressStatus = (int) (time - millisUntilFinished + 1000) * 2 / 1000;
									progressBar.setProgress(progressStatus);
									temp_percent = (int) (time - millisUntilFinished) / 1000;

									// percentage count by 10
									if (temp_percent > 1) {
										temp_percent = progressStatus
												- (progressStatus % 10);
									}
								}
								if (time == 31000) {
									progressStatus = (int) (time - millisUntilFinished + 1500) / 250;
									progressBar.setProgress(progressStatus);
									temp_percent = (int) (time - millisUntilFinished) / 1000;

									// percentage count by 10
									if (temp_percent > 1) {
										temp_percent = progressStatus
												- (progressStatus % 10);
									}
								}
								percent.setText(getResources().getString(
										R.string.remaining_time)
										+ (millisUntilFinished / 1000 - 1)
										+ " secs");
								if (temp_percent == 1) {
									first_time = true;
								}
								if (temp_percent == 20) {
									text_1.setText(getResources().getString(
											R.string.measuring2));
								}
								if (temp_percent == 50) {
									text_1.setText(getResources().getString(
											R.string.measuring3));
								}
								if (temp_percent == 80) {
									text_1.setText(getResources().getString(
											R.string.measuring4));
								}
								if (temp_percent == 100) {
									text_1.setText(getResources().getString(
											R.string.measuring5));
								}
							}

							public void onFinish() {
								error_occur = false;
								manualclick--;
								progressStatus = 0;

								temp_RR = RRMSSD();
								temp_shE = shE();

								text_2.setVisibility(View.VISIBLE);
								text_3.setVisibility(View.VISIBLE);
								text_4.setVisibility(View.VISIBLE);
								btnInfo.setVisibility(View.VISIBLE);
								text.setText(getResources().getString(
										R.string.AF_result));
								text_1.setText(String.format("ShE: %.3f",
										temp_shE)
										+ " "
										+ getResources().getString(
												R.string.threshold_1));
								text_2.setText(String.format("RMSSD: %.3f",
										temp_RR)
										+ " "
										+ getResources().getString(
												R.string.threshold_2));

								if (ageFromDB.matches("--"))
									text_3.setText(getResources().getString(
											R.string.hr)
											+ ": " + heartRate + " BPM ");
								else {
									text_3.setText(getResources().getString(
											R.string.hr)
											+ ": "
											+ heartRate
											+ " BPM \n"
											+ getResources().getString(
													R.string.maximum_hr)
											+ " "
											+ (Math.round((Float
													.parseFloat(heartRate
															+ "") / Float
													.parseFloat(""
															+ (220 - Integer
																	.parseInt(ageFromDB)))) * 100))
											+ "%");
								}
								if ((temp_RR < 0.13) || (temp_shE < 0.76)) {
									text_4.setTextColor(Color.BLUE);
									text_4.setText(getResources().getString(
											R.string.no_AF));

									save_result = getResources().getString(
											R.string.AF_no)
											+ " "
											+ String.format("ShE: %.3f",
													temp_shE)
											+ String.format(" , RMSSD: %.3f",
													temp_RR);

								} else {
									text_4.setTextColor(Color.RED);
									text_4.setText(getResources().getString(
											R.string.AF));
									save_result = getResources().getString(
											R.string.AF_yes)
											+ " "
											+ String.format("ShE: %.3f",
													temp_shE)
											+ String.format(" , RMSSD: %.3f",
													temp_RR);
								}

								flash();
								detect();
								autoclick = false;
								heartRateButton2.setVisibility(View.GONE);
								heartRateButton2
										.setBackgroundResource(R.drawable.on1);
								btnSave.setVisibility(View.VISIBLE);
								btnAgain.setVisibility(View.VISIBLE);
							}
						}.start();

					}

				}
				// Non-zero results add up per pass, not per frame: with detectionResult steady at
				// 1 the count reaches 5 after five passes, about 500 ms, and the check below fires
				// once first_time is set.
				wrongcounter = detectionResult + wrongcounter;
				// Raises the finger-lost error: cancels the timer without a result, sets timer_on
				// so a later 0 result restarts the run, and clears errordetection, which stops
				// waveform drawing and beeps until contact returns.
				if (wrongcounter > 4 && first_time && mThreadRun) {
					error_occur = false;
					text_1.setText(getResources().getString(
							R.string.place_fingertip));
					text.setText(getResources().getString(R.string.error_occur));
					errordetection = false;
					timer.cancel();
					timer_on = true;
				}
			}
			if (mThreadRun && errordetection) {

				// jnibuf -> mat
				Mat wave = new Mat();
				// getWaveForm fills a 300 x 100 Mat, the same size as imgPPG, which
				// Utils.matToBitmap below requires.
				amp = getWaveForm(wave.getNativeObjAddr(), 300, 100);

				long now = new Date().getTime();
				// Beeps are paced by timing alone: heartRate 75 gives a peakInterval of 800 ms,
				// and since this check runs every 100 ms, beeps land 800 to 900 ms apart. A
				// heartRate of 0 keeps the previous interval.
				if (now - lastPeak > peakInterval) {
					if (soundFromDB.matches("true")){
						playSound(beep);
					}

					if (heartRate != 0) {
						peakInterval = 60000 / heartRate;
					}
					lastPeak = new Date().getTime();
				}

				// The Mat is released after conversion, since each pass allocates a new one.
				Utils.matToBitmap(wave, imgPPG);
				wave.release();
				imgPPGView.setImageBitmap(imgPPG);

			}

			else{
				// When not drawing, the last waveform bitmap is set again, so the display freezes
				// on it.
				if (errordetection)
					imgPPGView.setImageBitmap(imgPPG);
				else if (mThreadRun && !errordetection) {
					imgPPGView.setImageBitmap(imgPPG);
				}
			}

			// re-run every 100 ms
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * The blink animation needs no end, repeat or start handling.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
