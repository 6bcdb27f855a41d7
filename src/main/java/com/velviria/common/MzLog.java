package com.velviria.common;

import android.util.Log;

/**
 * The library's log. Errors always go to android.util.Log; debug and developer lines only while
 * ISLOG is on.
 */
public class MzLog {
	public static boolean ISLOG = false;
	private static final String TAG = "MZ_";

	public static void e(String msg){
		Log.e(TAG, msg);
	}

	public static void d(String msg){
		if(ISLOG){
			Log.d(TAG, msg);
		}
	}

	public static void devLog(String msg){
		if(ISLOG){
			Log.i(TAG + "DEV", msg);
		}
	}

	/** Marks the end of the previous request's trace in the developer log. */
	public static void DESTROY(){
		devLog("----------");
	}
}
