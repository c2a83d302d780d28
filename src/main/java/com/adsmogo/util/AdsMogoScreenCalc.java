package com.adsmogo.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density and size, for sizing ads in pixels.
 */
public class AdsMogoScreenCalc {

	public static double getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int convertToScreenPixels(int dp, double density) {
		return (int) (dp * density);
	}

	/**
	 * The screen's width and height in pixels.
	 */
	public static int[] getWidthAndHeight(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
