package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android helper, which Debian's desktop OpenCV jar lacks. matToBitmap
 * copies the pixels of an 8-bit RGBA Mat into a Bitmap of the same size.
 */
public class Utils {

	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (mat.cols() != w || mat.rows() != h)
			throw new IllegalArgumentException("Mat and Bitmap sizes differ");
		byte[] px = new byte[w * h * 4];
		mat.get(0, 0, px);
		int[] colors = new int[w * h];
		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.argb(px[4 * i + 3] & 0xff, px[4 * i] & 0xff,
					px[4 * i + 1] & 0xff, px[4 * i + 2] & 0xff);
		bmp.setPixels(colors, 0, w, 0, 0, w, h);
	}
}
