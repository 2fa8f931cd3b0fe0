/*
 * Pulse analysis behind HeartRateMonitor's native methods. Each BGR frame gives one PPG sample,
 * its mean red level. A beat is an upward crossing of the samples' moving mean, and the time
 * between two beats is an RR interval. The intervals give the heart rate, RMSSD and ShE.
 */
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <deque>
#include <vector>

using namespace cv;

static const size_t MAX_SAMPLES = 600;	// 20 s at 30 frames a second
static const double MEAN_WINDOW = 1500;	// ms of samples in the moving mean
static const double MIN_RR = 250;	// 240 BPM
static const double MAX_RR = 2000;	// 30 BPM
static const size_t RATE_BEATS = 8;	// intervals the rate is taken from
static const int SHE_BINS = 16;
static const double SHE_BIN_WIDTH = 50;	// ms

static std::deque<Point2d> ppg;	// (time in ms, mean red level)
static std::vector<double> rr;	// RR intervals in ms
static double lastBeat = -1;
static bool below = false;	// a sample was below the moving mean since the last crossing

extern "C" {

/*
 * 0 when a lit fingertip fills the frame: nine pixels in ten bright and clearly red. 1 otherwise.
 */
JNIEXPORT jint JNICALL Java_com_dratato_HeartRateMonitor_detection(JNIEnv *, jobject,
		jlong addr) {
	Mat &frame = *(Mat *) addr;
	std::vector<Mat> bgr;
	split(frame, bgr);
	Mat green, blue;
	bgr[1].convertTo(green, -1, 2);
	bgr[0].convertTo(blue, -1, 2);
	Mat finger = (bgr[2] > 80) & (bgr[2] > green) & (bgr[2] > blue);
	return countNonZero(finger) * 10 >= (int) frame.total() * 9 ? 0 : 1;
}

/*
 * Adds the frame's sample at time ms and returns the rate in BPM from the latest intervals, 0
 * until there is one. Crossings start once the moving mean has a full window. A crossing needs
 * a sample below the mean since the last one, as the mean moves too, and one sooner than MIN_RR
 * after the last beat is taken for noise.
 */
JNIEXPORT jint JNICALL Java_com_dratato_HeartRateMonitor_getHeartRate(JNIEnv *, jobject,
		jlong addr, jdouble time) {
	double value = mean(*(Mat *) addr)[2];
	if (!ppg.empty() && time - ppg.front().x >= MEAN_WINDOW) {
		double sum = 0;
		int n = 0;
		for (auto s = ppg.rbegin(); s != ppg.rend() && time - s->x <= MEAN_WINDOW; ++s) {
			sum += s->y;
			n++;
		}
		double level = sum / n;
		Point2d prev = ppg.back();
		if (value < level) {
			below = true;
		} else if (below && value > level) {
			below = false;
			// the crossing's time, between the two frames
			double beat = prev.y < level
					? prev.x + (time - prev.x) * (level - prev.y) / (value - prev.y) : prev.x;
			if (lastBeat < 0 || beat - lastBeat >= MIN_RR) {
				if (lastBeat >= 0 && beat - lastBeat <= MAX_RR)
					rr.push_back(beat - lastBeat);
				lastBeat = beat;
			}
		}
	}
	ppg.push_back(Point2d(time, value));
	if (ppg.size() > MAX_SAMPLES)
		ppg.pop_front();

	if (rr.empty())
		return 0;
	size_t from = rr.size() > RATE_BEATS ? rr.size() - RATE_BEATS : 0;
	double sum = 0;
	for (size_t i = from; i < rr.size(); i++)
		sum += rr[i];
	return (jint) lround(60000 * (rr.size() - from) / sum);
}

/*
 * Root mean square of successive RR differences over the mean RR: near 0 for a steady pulse.
 */
JNIEXPORT jdouble JNICALL Java_com_dratato_HeartRateMonitor_RRMSSD(JNIEnv *, jobject) {
	if (rr.size() < 2)
		return 0;
	double squares = 0, sum = rr[0];
	for (size_t i = 1; i < rr.size(); i++) {
		squares += (rr[i] - rr[i - 1]) * (rr[i] - rr[i - 1]);
		sum += rr[i];
	}
	return std::sqrt(squares / (rr.size() - 1)) / (sum / rr.size());
}

/*
 * Shannon entropy of the RR intervals over log(16), so 0..1. The 16 bins are 50 ms wide and
 * centred on the mean RR; intervals past either end count in the end bins. Bins that wide keep
 * a steady pulse, whose intervals differ by a frame or two, in one or two bins.
 */
JNIEXPORT jdouble JNICALL Java_com_dratato_HeartRateMonitor_shE(JNIEnv *, jobject) {
	if (rr.empty())
		return 0;
	double meanRR = 0;
	for (double r : rr)
		meanRR += r;
	meanRR /= rr.size();
	double count[SHE_BINS] = { 0 };
	for (double r : rr) {
		int bin = (int) std::floor((r - meanRR) / SHE_BIN_WIDTH + SHE_BINS / 2);
		count[std::min(SHE_BINS - 1, std::max(0, bin))]++;
	}
	double entropy = 0;
	for (double c : count)
		if (c > 0)
			entropy -= c / rr.size() * std::log(c / rr.size());
	return entropy / std::log((double) SHE_BINS);
}

/*
 * Makes the Mat a white height x width RGBA image with the latest width samples drawn as a red
 * trace, and returns the trace's amplitude in red levels.
 */
JNIEXPORT jint JNICALL Java_com_dratato_HeartRateMonitor_getWaveForm(JNIEnv *, jobject,
		jlong addr, jint width, jint height) {
	Mat &wave = *(Mat *) addr;
	wave.create(height, width, CV_8UC4);
	wave.setTo(Scalar(255, 255, 255, 255));
	size_t n = std::min(ppg.size(), (size_t) width);
	if (n < 2)
		return 0;
	auto first = ppg.end() - n;
	auto range = std::minmax_element(first, ppg.end(),
			[](const Point2d &a, const Point2d &b) { return a.y < b.y; });
	double low = range.first->y, high = range.second->y;
	std::vector<Point> trace;
	for (size_t i = 0; i < n; i++) {
		double y = high > low ? (high - first[i].y) / (high - low) : 0.5;
		trace.push_back(Point((int) i, (int) lround(y * (height - 1))));
	}
	polylines(wave, trace, false, Scalar(255, 0, 0, 255));
	return (jint) lround(high - low);
}

JNIEXPORT void JNICALL Java_com_dratato_HeartRateMonitor_reset(JNIEnv *, jobject) {
	ppg.clear();
	rr.clear();
	lastBeat = -1;
	below = false;
}

}
