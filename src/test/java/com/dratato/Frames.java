package com.dratato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * NV21 preview frames (320 x 240) for the tests: a lit fingertip whose brightness rises and falls
 * with each beat, or a grey scene with no finger.
 */
class Frames {

	static final byte[] GREY = frame(128, 128, 128);

	static byte[] frame(int y, int u, int v) {
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 320 * 240, (byte) y);
		// the chroma plane interleaves V and U
		for (int i = 320 * 240; i < frame.length; i += 2) {
			frame[i] = (byte) v;
			frame[i + 1] = (byte) u;
		}
		return frame;
	}

	/**
	 * Beat times in ms up to end: every 60000 / bpm ms, or, with random set, 400 to 1200 ms apart.
	 */
	static double[] beats(int bpm, Random random, double end) {
		List<Double> beats = new ArrayList<Double>();
		for (double t = 0; t <= end + 1200; t += random == null ? 60000.0 / bpm : 400 + random.nextInt(801))
			beats.add(t);
		double[] times = new double[beats.size()];
		for (int i = 0; i < times.length; i++)
			times[i] = beats.get(i);
		return times;
	}

	/**
	 * The fingertip at time ms: brightest at each beat, darkest halfway to the next.
	 */
	static byte[] fingertip(double[] beats, double time) {
		int k = 0;
		while (beats[k + 1] <= time)
			k++;
		double phase = (time - beats[k]) / (beats[k + 1] - beats[k]);
		return frame((int) Math.round(69 + 12 * Math.cos(2 * Math.PI * phase)), 90, 240);
	}

	/**
	 * The frame as HeartRateMonitor's preview callback hands it on: NV21 to BGR.
	 */
	static Mat bgr(byte[] frame) {
		Mat nv21 = new Mat(360, 320, CvType.CV_8UC1);
		nv21.put(0, 0, frame);
		Mat bgr = new Mat();
		Imgproc.cvtColor(nv21, bgr, 93);
		return bgr;
	}
}
