/*
 * Gives the screen's width and height in dp by dividing its pixel size by the density: 720 px at
 * density 2.0 is 360 dp.
 */
package com.velviria.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class MZDisplayUtil {

	public static float getScreenWidthInDPs(Context c){
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return dm.widthPixels / dm.density;
	}

	public static float getScreenHeightInDPs(Context c){
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return dm.heightPixels / dm.density;
	}
}
