package com.velviria.common;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velviria.man.AdConfig;

import java.util.List;

public class MZUtils {

	/** The largest multiple of unit that is not above size: nearSize(160, 360) is 320. */
	public static int nearSize(int unit, float size){
		return ((int)(size / unit)) * unit;
	}

	/**
	 * AdConfig.NOT_USED turns the check off. Otherwise the app is in the background unless its own
	 * process runs in the foreground.
	 */
	public static boolean isAppIsInBackground(Context c, String isused){
		if(AdConfig.NOT_USED.equals(isused)){
			return false;
		}
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if(processes!=null){
			for(ActivityManager.RunningAppProcessInfo process : processes){
				if(c.getPackageName().equals(process.processName)
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isOnline(Context c){
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
