/*
 * Holds the SDK's shared string constants and a diagnostic logger. The mode, type and flag codes
 * are plain strings that other classes compare with equals. For example, AdManPage checks
 * API_BANNER against the ad's module and uses USED or NONE as its download status. showVersion
 * gathers the host app's label and package, turns the ad's mode code into a name and writes one
 * summary line to both MzLog outputs.
 */
package com.velviria.man;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velviria.common.MzLog;
import com.velviria.man.data.AdData;

public class AdConfig {
	
	// sdk Version
	public static final String SDK_VERSION 		= "200";
	public static final String SDK_RELEASEDATE  = "20210224";
	public static final String SDK_MINSDK 		= "23";
	public static final String SDK_TARTGETSDK 	= "29";


	/**
	 * Codes for the ad's api mode, which showVersion maps to the names banner, inter, ending and
	 * movie. AdManPage also matches API_BANNER against the api module.
	 */
	public static final String API_BANNER = "1";
	public static final String API_INTER = "2";
	public static final String API_ENDING = "3";
	public static final String API_MOVIE = "4";

	public static final String API_SSP = "ssp";
	public static final String API_BASE = "base";

	public static final String TYPE_HTML 	= "0";
	public static final String TYPE_IMAGE 	= "1";
	
	public static final String REAL_MODE 	= "real";
	public static final String DEV_MODE 	= "dev";
	
	/**
	 * Tri-state flags kept as strings. AdManPage uses them for its download status and for its
	 * background-check setting.
	 */
	public static final String NONE 		= "-1";
	public static final String USED 		= "1";
	public static final String NOT_USED 		= "0";
	
	/**
	 * Doesn't throw for a failing lookup, because each stage has its own catch. A missing package
	 * keeps the name app, a null data throws inside the mode lookup and leaves apimode as none,
	 * and a failure while building the full line falls back to a shorter line without the ids.
	 */
	public static void showVersion(Context c, String where, AdData data, String isused){
				MzLog.DESTROY();
		String appName = "app";
		String pkgName = "app";
		String usedmode = "check";
		String apimode = "none";
				try {
					PackageManager pm = c.getPackageManager();
					pkgName = c.getPackageName();
 					ApplicationInfo ai = pm.getApplicationInfo( pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
					appName = pm.getApplicationLabel(ai).toString();
				}catch (PackageManager.NameNotFoundException e)
				{
					if(MzLog.ISLOG){
						e.printStackTrace();
					}
				}

		try{
			// Any isused other than 0, including null, is logged as check.
			if(NOT_USED.equals(isused)){
				usedmode = "uncheck";
			}

			if(API_BANNER.equals(data.getApiMode())){
				apimode = "banner";
			}else if(API_INTER.equals(data.getApiMode())){
				apimode = "inter";
			}else if(API_ENDING.equals(data.getApiMode())){
				apimode = "ending";
			}else if(API_MOVIE.equals(data.getApiMode())){
				apimode = "movie";
			}else{
				apimode = "none" ;
			}
		}catch(Exception e){

		}

		try{
			int publisher = 0;
			int media = 0;
			int section = 0;
			if(data!=null){
				publisher = data.getPublisher();
				media = data.getMedia();
				section = data.getSection();
			}
			MzLog.e(where + " / " + appName + " / " + pkgName+ " / " + SDK_VERSION + " / " + SDK_RELEASEDATE + " / " + SDK_MINSDK + " / " + SDK_TARTGETSDK + " / apimodule "+(data!=null ? data.getApiModule() : null)+" / adtype " + (data!=null ? data.getApiMode() : null) + " " + apimode + " / back " + usedmode +  " / " + publisher + " " + media + " " + section);
			MzLog.devLog(where + " / " + appName + " / " + pkgName+ " / " + SDK_VERSION + " / " + SDK_RELEASEDATE + " / " + SDK_MINSDK + " / " + SDK_TARTGETSDK + " / apimodule "+(data!=null ? data.getApiModule() : null)+" / adtype " + (data!=null ? data.getApiMode() : null) + " " + apimode + " / back " + usedmode +  " / " + publisher + " " + media + " " + section);
		}catch(Exception e){
			MzLog.e(where + " / " + appName + " / " + pkgName+ " / " + SDK_VERSION + " / " + SDK_RELEASEDATE + " / " + SDK_MINSDK + " / " + SDK_TARTGETSDK + " / back " + usedmode + " / adtype " + (data!=null ? data.getApiMode() : null) + " " + apimode);
			MzLog.devLog(where + " / " + appName + " / " + pkgName+ " / " + SDK_VERSION + " / " + SDK_RELEASEDATE + " / " + SDK_MINSDK + " / " + SDK_TARTGETSDK + " / back " + usedmode + " / adtype " + (data!=null ? data.getApiMode() : null) + " " + apimode);
		}

	}
	
}
