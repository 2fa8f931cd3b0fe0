/*
 * Runs the measuring screen end to end under Robolectric. start launches MainActivity. Then view
 * clicks, NV21 frames handed to the shadow camera's preview callback, and advances of the main
 * looper's clock drive the fragment. Private fields such as mCamera, mThreadRun, soundPool and
 * save_result are read by reflection to check the camera, the run and the sound. Each frame is
 * followed by idle(33), so the fragment's posted updates and timers run between frames.
 */
package com.dratato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ccapp.afdetect.basic.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of the measuring screen, run from the launcher activity as a user runs them: frames go
 * to the camera's preview callback and the main looper is advanced for mUpdate and the timers.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateMonitorTest {

	private ActivityController<MainActivity> controller;
	private HeartRateMonitor monitor;

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		monitor = (HeartRateMonitor) controller.get().getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// Lets the work the fragment posted while starting run before a test inspects it.
		idle(100);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		// Reflection reaches the fragment's private fields, and a name it lacks throws
		// NoSuchFieldException.
		Field field = HeartRateMonitor.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(monitor);
	}

	private Camera camera() throws Exception {
		return field("mCamera");
	}

	private boolean torch() throws Exception {
		// A lit torch is how these tests tell that a run is under way.
		return Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode());
	}

	private <T extends View> T view(int id) {
		return (T) monitor.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String string(int id) {
		return monitor.getResources().getString(id);
	}

	private void idle(long ms) {
		// Advances the main looper's clock by ms and runs the tasks due in that span, with no real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Delivers ms of frames at 30 a second: the fingertip pulsing at the beats, or grey with beats
	 * null. Paced, the frames follow the wall clock that the fragment times them by.
	 */
	private void play(double[] beats, long ms, boolean paced) throws Exception {
		long start = System.currentTimeMillis();
		// 33 ms steps give about 30 frames a second, so 32000 ms is 970 frames.
		for (long t = 0; t < ms; t += 33) {
			long now = System.currentTimeMillis() - start;
			// Paced, the loop sleeps until real time reaches t, and the fingertip's phase comes
			// from the real elapsed time, so the pulse matches the times the fragment stamps.
			// Unpaced, frames arrive much faster than the clock and no rate is found.
			if (paced && now < t) {
				Thread.sleep(t - now);
				now = t;
			}
			shadowOf(camera()).invokePreviewCallback(beats == null ? Frames.GREY
					: Frames.fingertip(beats, paced ? now : t));
			idle(33);
		}
	}

	/**
	 * A fast run to its end; unpaced, it finds no rate.
	 */
	private void fastRun() throws Exception {
		view(R.id.fast).performClick();
		idle(100);
		view(R.id.button_heart2).performClick();
		// 32 s covers fast mode's 30 s with room to spare.
		play(Frames.beats(75, null, 32000), 32000, false);
	}

	@Test
	public void startShowsTheMeasuringScreen() throws Exception {
		start();
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(monitor.getResources().getColor(R.color.setting_lang_text),
				((TextView) view(R.id.normal_text)).getCurrentTextColor());
		assertEquals(View.VISIBLE, view(R.id.button_heart2).getVisibility());
		assertEquals(string(R.string.normal_mode), text(R.id.reminder));
		assertEquals(string(R.string.process_2), text(R.id.text2));
		// The banner's text is set only by loadAd, so it shows the banner was loaded.
		assertEquals("Ad", text(R.id.adView));
	}

	@Test
	public void modeSetsItsRunAndATapDuringTheRunCancelsIt() throws Exception {
		start();
		// Each row holds the mode's button, its label, its reminder string, and the seconds its
		// run lasts.
		int[][] modes = { { R.id.fast, R.id.fast_text, R.string.fast_mode, 30 },
				{ R.id.normal, R.id.normal_text, R.string.normal_mode, 60 },
				{ R.id.standard, R.id.standard_text, R.string.standard_mode, 120 } };
		int selected = monitor.getResources().getColor(R.color.setting_lang_text);
		for (int[] mode : modes) {
			view(mode[0]).performClick();
			idle(100);
			for (int[] other : modes)
				assertEquals(other == mode, ((TextView) view(other[1])).getCurrentTextColor() == selected);
			assertEquals(string(mode[2]), text(R.id.reminder));

			view(R.id.button_heart2).performClick();
			idle(100);
			assertTrue(torch());
			assertTrue(text(R.id.percentage).endsWith(" " + mode[3] + " secs"));

			// Tapping the mode again mid-run cancels it: the torch goes off, mThreadRun is false
			// and the start button shows again.
			view(mode[0]).performClick();
			idle(100);
			assertTrue(!torch());
			assertTrue(!(Boolean) field("mThreadRun"));
			assertEquals(View.VISIBLE, view(R.id.button_heart2).getVisibility());
		}
	}

	@Test
	public void measuringDrawsTheWaveAndBeepsAtTheRate() throws Exception {
		start();
		SoundPool soundPool = field("soundPool");
		// Marks the beep as loaded so the fragment's plays are recorded.
		shadowOf(soundPool).notifyResourceLoaded(R.raw.beep, true);
		view(R.id.button_heart2).performClick();
		double[] beats = Frames.beats(75, null, 9000);
		play(beats, 4000, true);
		assertTrue(torch());
		assertTrue(((ProgressBar) view(R.id.progressBar1)).getProgress() > 0);
		// Normal mode lasts 60 s, so after 4 s of paced frames 56 remain.
		assertTrue(text(R.id.percentage).endsWith(" 56 secs"));
		Bitmap wave = ((BitmapDrawable) ((ImageView) view(R.id.ppgwaveform)).getDrawable()).getBitmap();
		int red = 0;
		// Counting pure red pixels shows the wave was drawn into the image view.
		for (int x = 0; x < wave.getWidth(); x++)
			for (int y = 0; y < wave.getHeight(); y++)
				if (wave.getPixel(x, y) == Color.RED)
					red++;
		assertTrue(red > 100);

		// at 75 BPM a beep every 800 ms, polled every 100 ms
		shadowOf(soundPool).clearPlayed();
		play(beats, 4500, true);
		// 4500 ms holds about 5.6 beats, so 4 to 6 beeps leaves room for where the polls fall.
		int beeps = shadowOf(soundPool).getResourcePlaybacks(R.raw.beep).size();
		assertTrue(beeps >= 4 && beeps <= 6);
	}

	@Test
	public void lostFingertipPausesTheRunAndItsReturnRestartsIt() throws Exception {
		start();
		view(R.id.button_heart2).performClick();
		double[] beats = Frames.beats(75, null, 4000);
		play(beats, 2000, false);
		// A second of grey frames with no fingertip pauses the run.
		play(null, 1000, false);
		assertEquals(string(R.string.error_occur), text(R.id.text1));
		assertEquals(string(R.string.place_fingertip), text(R.id.text2));

		play(beats, 200, false);
		assertEquals(string(R.string.measuring), text(R.id.text1));
		assertEquals(string(R.string.measuring1), text(R.id.text2));
		// The countdown is back at normal mode's full 60 s, so the run starts over rather than
		// resuming.
		assertTrue(text(R.id.percentage).endsWith(" 60 secs"));
	}

	@Test
	public void steadyPulseEndsWithItsRateAndIrregularPulseWithAf() throws Exception {
		// The age is stored before the screen starts; with DBHelper's default "--", no share of
		// the maximum rate would be shown.
		new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("UPDATE user SET age = ?", new Object[] { "40" });
		start();
		view(R.id.fast).performClick();
		idle(100);
		view(R.id.button_heart2).performClick();
		// Paced frames are needed here, since unpaced runs find no rate.
		play(Frames.beats(75, null, 32000), 32000, true);
		Matcher rate = Pattern.compile(": (\\d+) BPM \n.* (\\d+)%").matcher(text(R.id.text4));
		assertTrue(rate.find());
		int bpm = Integer.parseInt(rate.group(1));
		assertEquals(75, bpm, 2);
		// The expected share divides by 180 for age 40: 75 BPM gives 75 / 180 * 100 = 41.7,
		// rounded to 42.
		assertEquals(Math.round(bpm / 180f * 100), Integer.parseInt(rate.group(2)));
		assertEquals(string(R.string.no_AF), text(R.id.text5));
		assertEquals(View.VISIBLE, view(R.id.button_save).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.button_again).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.info_button2).getVisibility());

		view(R.id.button_again).performClick();
		// Random(3) puts beats 400 to 1200 ms apart, and the test expects that irregular run to
		// end with the AF result.
		play(Frames.beats(0, new Random(3), 32000), 32000, true);
		assertEquals(string(R.string.AF), text(R.id.text5));
	}

	@Test
	public void saveStoresTheResultAndTheWavePicture() throws Exception {
		start();
		fastRun();
		view(R.id.button_save).performClick();
		// A new helper on the same context opens the same afdetect.db that the fragment saved
		// into.
		Cursor c = new DBHelper(controller.get()).getReadableDatabase()
				.rawQuery("select description, img_loc from heart", null);
		assertTrue(c.moveToFirst());
		// The stored description is exactly the fragment's save_result from the finished run.
		assertEquals((String) field("save_result"), c.getString(0));
		assertTrue(c.getString(0).startsWith(string(R.string.AF_no)));
		assertTrue(new File(c.getString(1).substring("file://".length())).isFile());
		assertEquals(string(R.string.saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void againStartsANewRunFromTheResult() throws Exception {
		start();
		fastRun();
		view(R.id.button_again).performClick();
		idle(100);
		assertTrue(torch());
		// Again hides every result view and button until the new run ends.
		for (int id : new int[] { R.id.text3, R.id.text4, R.id.text5, R.id.button_save,
				R.id.button_again, R.id.info_button2 })
			assertEquals(View.GONE, view(id).getVisibility());
		play(Frames.beats(75, null, 32000), 32000, false);
		assertEquals(View.VISIBLE, view(R.id.text5).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.button_again).getVisibility());
	}

	@Test
	public void infoShowsTheMaximumRateDialog() throws Exception {
		start();
		view(R.id.info_button2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.max_hr), shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(string(R.string.maximumhr2)));
	}

	@Test
	public void pauseReleasesTheCameraAndResumeRestoresTheRun() throws Exception {
		start();
		view(R.id.fast).performClick();
		idle(100);
		view(R.id.button_heart2).performClick();
		play(Frames.beats(75, null, 1000), 1000, false);
		Camera before = camera();
		controller.pause();
		assertTrue(shadowOf(before).isReleased());
		// Pausing releases the camera and clears mCamera.
		assertNull(camera());
		// away past the run's end
		idle(32000);

		// On resume, the camera is reopened and the fast run starts over with the torch lit and
		// mThreadRun set, even though its 30 s passed while paused.
		controller.resume();
		assertTrue(shadowOf(camera()).isPreviewing());
		assertTrue(torch());
		assertTrue((Boolean) field("mThreadRun"));
		// The restarted run then ends normally, showing the result and switching the torch off.
		play(Frames.beats(75, null, 32000), 32000, false);
		assertEquals(View.VISIBLE, view(R.id.text5).getVisibility());
		assertTrue(!torch());
	}
}
