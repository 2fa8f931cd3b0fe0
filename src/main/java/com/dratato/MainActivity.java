package com.dratato;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.opencv.core.Core;

/**
 * Launcher activity. Loads OpenCV's native library and the pulse analysis (libheartrate) that
 * HeartRateMonitor's native methods live in, then shows the fragment.
 */
public class MainActivity extends FragmentActivity {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		System.loadLibrary("heartrate");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new HeartRateMonitor()).commit();
	}
}
