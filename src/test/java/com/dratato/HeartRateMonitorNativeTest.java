/*
 * Drives the native pulse analysis directly. Each test takes the fragment from a launched
 * MainActivity and clears it with reset. It then turns synthetic fingertip frames into BGR Mats
 * and passes their native addresses, with timestamps in ms, to getHeartRate. The analysis keeps
 * its samples between calls, so every independent run needs a reset first.
 */
package com.dratato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The pulse analysis through HeartRateMonitor's native methods, on synthetic frames at 30 a
 * second with synthetic times.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateMonitorNativeTest {

	private HeartRateMonitor monitor;

	@Before
	public void setUp() {
		// Launching MainActivity loads the native libraries and adds the fragment under
		// android.R.id.content, where it is looked up.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		monitor = (HeartRateMonitor) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		monitor.reset();
	}

	/**
	 * Feeds ms of the pulse and returns the last rate.
	 */
	private int feed(double[] beats, double ms) {
		int rate = 0;
		// Frames are 1000/30 ms apart, so 20000 ms is 600 frames, and the timestamps come from t
		// rather than the clock.
		for (double t = 0; t < ms; t += 1000.0 / 30) {
			Mat frame = Frames.bgr(Frames.fingertip(beats, t));
			rate = monitor.getHeartRate(frame.getNativeObjAddr(), t);
			// Each Mat is released once the analysis has read it through its native address.
			frame.release();
		}
		return rate;
	}

	@Test
	public void steadyPulseGivesItsRate() {
		assertEquals(60, feed(Frames.beats(60, null, 20000), 20000), 1);
		// Without this reset, the 60 BPM samples would still feed the 90 BPM estimate.
		monitor.reset();
		assertEquals(90, feed(Frames.beats(90, null, 20000), 20000), 1);
	}

	@Test
	public void steadyPulseStaysBelowTheAfLimits() {
		feed(Frames.beats(75, null, 30000), 30000);
		assertTrue(monitor.RRMSSD() < 0.13);
		assertTrue(monitor.shE() < 0.76);
	}

	@Test
	public void irregularPulseReachesTheAfLimits() {
		// With a Random, the bpm of 0 is unused and beats fall 400 to 1200 ms apart.
		feed(Frames.beats(0, new Random(7), 30000), 30000);
		assertTrue(monitor.RRMSSD() >= 0.13);
		assertTrue(monitor.shE() >= 0.76);
	}

	@Test
	public void detectionTellsAFingertipFromOtherScenes() {
		assertEquals(0, monitor.detection(Frames.bgr(Frames.frame(81, 90, 240)).getNativeObjAddr()));
		assertEquals(1, monitor.detection(Frames.bgr(Frames.GREY).getNativeObjAddr()));
		assertEquals(1, monitor.detection(Frames.bgr(Frames.frame(16, 128, 128)).getNativeObjAddr()));
	}

	@Test
	public void waveFormIsAnImageBeforeAndAfterSamples() {
		Mat wave = new Mat();
		// Before any sample, the call returns 0 yet still fills the Mat as a 300 x 100
		// four-channel image.
		assertEquals(0, monitor.getWaveForm(wave.getNativeObjAddr(), 300, 100));
		assertEquals(100, wave.rows());
		assertEquals(300, wave.cols());
		assertEquals(CvType.CV_8UC4, wave.type());

		feed(Frames.beats(75, null, 3000), 3000);
		assertTrue(monitor.getWaveForm(wave.getNativeObjAddr(), 300, 100) > 10);
		assertEquals(CvType.CV_8UC4, wave.type());
	}

	@Test
	public void resetClearsSamplesAndBeats() {
		feed(Frames.beats(75, null, 10000), 10000);
		monitor.reset();
		assertEquals(0, monitor.RRMSSD(), 0);
		assertEquals(0, monitor.shE(), 0);
		assertEquals(0, monitor.getWaveForm(new Mat().getNativeObjAddr(), 300, 100));
		assertEquals(0, feed(Frames.beats(75, null, 1000), 1000));
	}
}
