package com.velviria.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.velviria.man.data.AdData;

/** Keeps ads from being asked for more often than once an ad interval. */
public class AdSharedManager {
	public static final long AD_INTERVAL = 10 * 1000;
	private static final String PREFS = "mz_ad_shared";
	private static final String LAST_CALL = "last_ad_call";

	/**
	 * Sends what 1 to handler when no ad was called within AD_INTERVAL, and keeps this call's time;
	 * else what 0.
	 */
	public void checkAdCall(Context c, AdData adData, Handler handler){
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		if(prefs.contains(LAST_CALL) && now - prefs.getLong(LAST_CALL, 0) < AD_INTERVAL){
			handler.sendEmptyMessage(0);
		}else{
			prefs.edit().putLong(LAST_CALL, now).apply();
			handler.sendEmptyMessage(1);
		}
	}
}
