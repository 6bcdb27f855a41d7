/*
 * Loads one full-screen or popup ad into an AdManView and shows it in a Dialog on the caller's
 * Activity. The caller gives data and a listener with setData, then calls request, which checks
 * app state and network, asks AdSharedManager whether a call is allowed and lets the view fetch
 * the ad. The view's callbacks drive a status string: request sets 0, a response sets 1, a failure
 * or error sets 2, and showing the ad or destroy sets -1. A close or click event, a screen-off
 * broadcast or onDestroy tears everything down through destroy.
 */
package com.velviria.man.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.velviria.common.MZDisplayUtil;
import com.velviria.common.MZUtils;
import com.velviria.common.MzLog;
import com.velviria.common.api.AdSharedManager;
import com.velviria.man.AdConfig;
import com.velviria.man.AdListener;
import com.velviria.man.data.AdData;

import org.json.JSONObject;

public class AdManPage {
	/**
	 * Raw JSON of the last 200 response, read by drawAdArea for bg_color and cleared on failure,
	 * error and destroy.
	 */
	private String jsonDataString = "";
	private Context c = null;
	private AdListener adListener;
	private AdData adData;
	private Handler eventHandler = null;
	/**
	 * Guards drawAdArea so that one response shows at most one dialog.
	 */
	private boolean isShow = false;
	private String downloadStatus = AdConfig.NONE;
	private AdManView adManView;
	/**
	 * The one live dialog. request dismisses it before a new call, and cancel, dismiss and destroy
	 * set it to null.
	 */
	private Dialog dialog = null;
	/**
	 * setData passes this to the view and request reads it for the background test, so
	 * isUsedBackgroundCheck must be called before setData for the view to get it.
	 */
	private String isUsedBackgroundCheck = AdConfig.USED;

	/**
	 * A null context is only logged, and later steps check c and report or skip. The handler is
	 * bound to the main looper, so listener callbacks run on the UI thread whatever thread posts
	 * them.
	 */
	public AdManPage(Context context){
		if(context!=null){
			this.c = context;
		}else{
			Log.e("MZ_","AdManPage Context is null");
		}
		isShow = false;
		isUsedBackgroundCheck = AdConfig.USED;
		downloadStatus = AdConfig.NONE;
		jsonDataString = "";
		eventHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Returns 0 if the resources can't be read. Example: 320 dp at density 2.0 gives 640 px.
	 */
	public int dpToPx(Context context, float dp){
		int ret = 0;
		   try{
			   
			    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			    ret = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		   }catch(Exception e){
			   	MzLog.e("AdManPage.dpToPx : " + Log.getStackTraceString(e));
		   }    
		    return ret;
	}
	/**
	 * Needs a view, isShow false and status USED. It then sets isShow and puts the status back to
	 * NONE before building, so a second call for the same response does nothing.
	 */
	private void drawAdArea(){
		try{
			if(adManView!=null && !isShow && AdConfig.USED.equals(downloadStatus)){
				isShow = true;
				downloadStatus = AdConfig.NONE;
				String bgcolor = "";
				String clickurl = "";
				// A malformed JSON string is only logged, and the dialog still shows with the
				// transparent default.
				if(jsonDataString!=null && !"".equals(jsonDataString)){
					try{
						JSONObject jsonObj = new JSONObject(jsonDataString);
						if(jsonObj.has("bg_color")){
							bgcolor = jsonObj.getString("bg_color");
						}if(jsonObj.has("click_url")){
							clickurl = jsonObj.getString("click_url");
						}
					}catch(Exception ex){
						MzLog.e("AdManPage onAdSuccessCode : " + Log.getStackTraceString(ex));
					}
				}

				if(adManView!=null){
					// A view can have only one parent, so it is detached from any earlier
					// container before the dialog takes it.
					if(adManView.getParent()!=null){
						((ViewGroup)adManView.getParent()).removeView(adManView);
					}
					int w = 0;
					int h = 0;
					try{
						float width = MZDisplayUtil.getScreenWidthInDPs(c);
						float height = MZDisplayUtil.getScreenHeightInDPs(c);

						// Keeps a 2:3 box inside the screen. Width comes from
						// MZUtils.nearSize(160, width) and height is 1.5 times width; if that is
						// too tall, height comes from nearSize(240, height) and width becomes
						// height / 1.5. Example: if nearSize gives 320 and the screen is 600 dp
						// high, h is 480 and fits.
						if("1".equals(adData.isPopup())){		// 전면팝업
							float tempW = width;
							float tempH = height;
							// Swapping makes width the shorter side, so landscape gives the same
							// box as portrait.
							if(tempW>tempH){
								// 좌우로 화면돌렸을때 조정
								width = tempH;
								height = tempW;
							}
							w = MZUtils.nearSize(160,width);
							h = (int)(w * 1.5);
							if(h > height){
								h = MZUtils.nearSize(240,height);
								w = (int)(h / 1.5);
							}
						}else{					// 전면엔딩
							// Example: a 400 x 500 dp screen gives 500 / 400 = 1.25, so width
							// becomes 333 and the box is 333 x 500.
							if((height / width) < 1.5){ // 가로가 더 큼
								width = (int)(height / 1.5);	// 비율유지
							}
							w = (int)width;
							h = (int)height;
						}
					}catch(Exception e){
						e.printStackTrace();
					}

					// The popup is sized in pixels from the dp box, and the other case fills the
					// window.
					if("1".equals(adData.isPopup())){
						dialog = new Dialog(c);
						dialog.addContentView(adManView, new ViewGroup.LayoutParams(dpToPx(c,w),dpToPx(c,h)));
					}else{
						dialog = new Dialog(c, 1);
						dialog.addContentView(adManView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
					}

					if(!"".equals(bgcolor)){
						// An unparseable bg_color gives a transparent background, as a missing one does.
						int color = Color.TRANSPARENT;
						try{
							color = Color.parseColor(bgcolor);
						}catch(IllegalArgumentException e){
							MzLog.e("AdManPage bg_color : " + Log.getStackTraceString(e));
						}
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
					}else{
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					}
					// Cancel destroys the view and drops the reference, so request won't dismiss a
					// closed dialog.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							if(adManView!=null){
								adManView.destroy("dialog setOnCancelListener()");
							}
							AdManPage.this.dialog = null;
						}
					});
					// Viewability is requested only once the dialog is on screen. The requested
					// orientation is saved in the field before portrait is forced, and onDismiss
					// restores it.
					dialog.setOnShowListener(new DialogInterface.OnShowListener(){
						@Override
						public void onShow(DialogInterface dialog) {
							if(adManView!=null){
								adManView.reqeustViewability();
							}
							orientation = ((Activity)c).getRequestedOrientation();
							((Activity)c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					});
					dialog.setOwnerActivity(((Activity)c));
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(adManView!=null){
								adManView.destroy("dialog setOnDismissListener()");
							}
							AdManPage.this.dialog = null;
							((Activity)c).setRequestedOrientation(orientation);
						}
					});
					dialog.show();
				}
			}

		}catch (Exception e) {
			MzLog.devLog("admanpage activity is null");
			if(MzLog.ISLOG){
				e.printStackTrace();
			}
			MzLog.e(Log.getStackTraceString(e));
		}
	}
	/**
	 * Public trigger. It is ignored without ad data and for the banner module, and requires an
	 * Activity that isn't finishing.
	 */
	public  void drawAd(){
		// With no setData, or after destroy, adData is null and this does nothing.
		if(adData!=null && !AdConfig.API_BANNER.equals(adData.getApiModule())){
			try{
				if(c!=null){
					if(!((Activity)c).isFinishing()){
						drawAdArea();
					}else{
						MzLog.devLog("admanpage activity is null 1");
					}
				}else{
					MzLog.devLog("admanpage activity is null 2");
				}
			}catch(Exception e){
				MzLog.devLog("admanpage activity is null 3");
				if(MzLog.ISLOG){
					e.printStackTrace();
				}
				MzLog.e(Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * -1 before a request or after showing or destroy, 0 while a request is pending, 1 after a
	 * response, and 2 after a view failure or error.
	 */
	public String getDownloadStatus(){
		return downloadStatus;
	}
	
	/**
	 * Each call builds a new AdManView for the data and resets isShow and the status, so one page
	 * can be reused for another ad. The inner listener is the only path from the view back to this
	 * page.
	 */
	public void setData(AdData adData, AdListener adListener){
		try{
			this.adData = adData;
			this.adListener = adListener;
			isShow = false;
			downloadStatus = AdConfig.NONE;
			if(c!=null){
				jsonDataString = "";
				adManView = new AdManView(c);
				adManView.isUsedBackgroundCheck(isUsedBackgroundCheck);
				adManView.setData(adData, new AdListener(){
					@Override
					public void onAdSuccessCode(Object obj, String id, String type, String status, String jsondatastring) {
						// Set before the status test, so a non-200 success still moves the status
						// to 1, but it shows nothing and doesn't call the listener.
						downloadStatus = AdConfig.USED;
						if(status!=null && !"".equals(status)){
							if("200".equals(status)){
								jsonDataString = jsondatastring;
								mAdSuccessCode(obj, adData, type, status, jsonDataString);

								// Banner modules are only reported. Other modules show at once,
								// under the same Activity checks as drawAd.
								if(!AdConfig.API_BANNER.equals(adData.getApiModule())){
									try{
										if(c!=null){
											if(!((Activity)c).isFinishing()){
												drawAdArea();
											}else{
												MzLog.devLog("admanpage activity is null 1");
											}
										}else{
											MzLog.devLog("admanpage activity is null 2");
										}
									}catch(Exception e){
										MzLog.devLog("admanpage activity is null 3");
										if(MzLog.ISLOG){
											e.printStackTrace();
										}
										MzLog.e(Log.getStackTraceString(e));
									}
								}
							}
						}
					}
					@Override
					public void onAdFailCode(Object obj, String id, String type, String status, String jsonDataString) {
						isShow = false;
						// 2 isn't USED, so a later drawAd shows nothing.
						downloadStatus = "2";
						AdManPage.this.jsonDataString = "";
						mAdFailCode(obj, adData, type, status, jsonDataString);
					}
					@Override
					public void onAdErrorCode(Object obj, String id, String type, String status, String failingurl) {
						isShow = false;
						downloadStatus = "2";
						jsonDataString = "";
						mAdErrorCode(obj, adData, type, status, failingurl);
					}
					@Override
					public void onAdEvent(Object obj, String id, String type, String status, String jsondatastring) {
						// The event is posted before destroy runs. The captured adData keeps the
						// id even though destroy then nulls the field.
						mAdEvent(obj, adData, type, status, jsondatastring);
						if(type!=null && !"".equals(type)){
							if("close".equals(type)){
								MzLog.devLog("admanpage 내부 호출 닫기");
								MzLog.d("admanpage 내부 호출 닫기");
								AdManPage.this.destroy("onadevent close event");
							}
							if("click".equals(type)){
								MzLog.devLog("admanpage 내부 호출 클릭");
								MzLog.d("admanpage 내부 호출 클릭");
								AdManPage.this.destroy("onadevent click event");
							}
						}
					}
					@Override
					public void onPermissionSetting(Object obj, String id) {
						mPermissionSetting(obj, id);
					}
				});
			}else{
				Log.e("MZ_","AdManPage Context is null");
			}
		}catch(Exception e){
			MzLog.e("AdManPage.setData : " + Log.getStackTraceString(e));
		}
		
	}
	
	public void isUsedBackgroundCheck(String isused){
		this.isUsedBackgroundCheck = isused;
	}
	int orientation;
	/**
	 * Checks run in order and fail fast through mAdFailCode with a status code: 499 for a missing
	 * context or data or any exception, 5000 in the background, 1000 offline, and 3000 when
	 * AdSharedManager refuses the call. Results of a started load come back through the setData
	 * listener.
	 */
	public void request(final Handler handler){
        try{
			AdConfig.showVersion(c,"admanpage call request", adData,isUsedBackgroundCheck);
			// Set before any check, and mAdFailCode doesn't change it, so a request that fails
			// here leaves the status at 0.
			downloadStatus = AdConfig.NOT_USED;
            if(c!=null){
				if(adData!=null){
					if(dialog!=null){
						MzLog.d("전면 adactivity는 하나만 존재할 수 있으므로 adactivity finish");
						MzLog.devLog("전면 adactivity는 하나만 존재할 수 있으므로 adactivity finish");
						dialog.dismiss();
					}
					boolean isScreenOn = true;
					if (isScreenOn) {
						// Registered before the checks and left in place if they fail. Only
						// destroy unregisters it.
						registerScreenOff();
						// 인터넷 연결 및 백그라운드 체크
						boolean isBack = MZUtils.isAppIsInBackground(c,isUsedBackgroundCheck);
						if(!isBack) {
							MzLog.d("AdManPage app foreground");
							if(MZUtils.isOnline(c)){

								AdSharedManager adMan = new AdSharedManager();
								// checkAdCall answers through this handler, which is bound to the
								// calling thread's looper. what == 1 allows the call, and any
								// other value is reported as failure 3000.
								adMan.checkAdCall(c, adData, new Handler(){
									@Override
									public void handleMessage(Message msg) {
										super.handleMessage(msg);
										int result = msg.what;
										if(result==1){
											adManView.request(handler);
										}else{
											AdManPage.this.mAdFailCode(this,adData, "device_ad_interval", "3000", "");
										}
									}
								});

							}else{
								// 네트워크 연결실패
								MzLog.d("AdManPage app background");
								mAdFailCode(this,adData, "devicenetworkerror", "1000", "");
							}
						}else{
							// 백그라운드 실행 중
							mAdFailCode(this,adData, "app_lifecycle_back", "5000", "");
						}


					} else {
						mAdFailCode(this,adData, "device_screen_off", "4000", "");
					}
				}else{
					mAdFailCode(this,null, "error", "499", "adData is null");
				}
            }else{
            	mAdFailCode(this,adData, "error", "499", "Context is null");
            }
        }catch(Exception e){
        		mAdFailCode(this,adData, "error", "499", Log.getStackTraceString(e));
			MzLog.e("AdManPage.request : " + Log.getStackTraceString(e));
        }
	}
	
	public void onDestroy(){
		try{
			MzLog.d("admanpage ondestroy");
			MzLog.devLog("admanpage ondestroy");
			destroy("ondestroy()");
		}catch(Exception e){
			MzLog.e("admanpage.ondestroy : " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Clears all state including adData, so the page needs setData again, or request reports 499.
	 */
	private void destroy(String where){
		try{
			MzLog.devLog("admanpage destroy -> " + where);
			MzLog.d("admanpage destroy -> " + where);
			if(adData!=null){
				MzLog.d("admanpage id : " + adData.getId());
			}
			unRegisterScreenOff();
			if(adManView!=null){
				adManView.destroy("admanpage->destroy()");
			}
			adManView = null;
			// Dismiss runs the dismiss listener, which restores the saved orientation. adManView
			// is already null at this point, so that listener doesn't destroy it a second time.
			if(dialog!=null){
				dialog.dismiss();
			}
			dialog = null;
			jsonDataString = "";
			downloadStatus = AdConfig.NONE;
			adData = null;
			isShow = false;
		}catch(Exception e){
			MzLog.e("admanpage.destroy : " + Log.getStackTraceString(e));
		}
	}
	

	private BroadcastReceiver screenOffReceiver = null;

	    /**
	     * Registers at most one receiver per page, and any screen-off broadcast destroys the page.
	     */
	    private void registerScreenOff() {
			if(screenOffReceiver==null){
				screenOffReceiver = new BroadcastReceiver(){
					@Override
					public void onReceive(Context context, Intent intent) {
						destroy("screen off");
					}
				};
				c.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			}
	    }

	    private void unRegisterScreenOff(){
			if(screenOffReceiver!=null){
				c.unregisterReceiver(screenOffReceiver);
				screenOffReceiver = null;
			}
		}

	/**
	 * The worker thread only posts to the main-looper handler, so the listener runs later on the
	 * UI thread and never inside this call. A null adData is reported with a fixed fallback id.
	 * Without a handler or a listener the event is only logged.
	 */
	private void mAdFailCode(final Object obj,  final AdData adData,  final String type,  final String status,  final String jsonDataString){
			MzLog.d("onadfailcode type " + type + " status " + status + " jsondatastring " + jsonDataString);
		if(eventHandler!=null){
			if(adListener!=null){
				new Thread(new Runnable() {
					public void run() {
						eventHandler.post(new Runnable() {
							public void run() {
								if(adData!=null){
									adListener.onAdFailCode(obj, adData.getId(), type, status, jsonDataString);
								}else{
									adListener.onAdFailCode(obj, "mezzointer", type, status, jsonDataString);
								}
							}
						});
					}
				}).start();
			}else{
				MzLog.d("mzwebview : adlistener미적용");
				MzLog.devLog("admanpage " + " adlistener미적용");
			}
		}else{
			MzLog.d("mzwebview : eventhandler is null");
			MzLog.devLog("admanpage " + " eventhandler is null");
		}
	}
	/**
	 * Same delivery as mAdFailCode, for successes.
	 */
	private void mAdSuccessCode(final Object obj, final AdData adData, final String type,  final String status, final String jsonDataString){
			MzLog.d("onadsuccesscode type " + type + " status " + status + " jsondatastring " + jsonDataString);
		if(eventHandler!=null){
			if(adListener!=null){
				new Thread(new Runnable() {
					public void run() {
						eventHandler.post(new Runnable() {
							public void run() {
								if(adData!=null){
									adListener.onAdSuccessCode(obj, adData.getId(), type,status, jsonDataString);
								}else{
									adListener.onAdSuccessCode(obj, "mezzointer", type,status, jsonDataString);
								}
							}
						});
					}
				}).start();
			}else{
				MzLog.d("mzwebview : adlistener미적용");
				MzLog.devLog("admanpage " + " adlistener미적용");
			}
		}else{
			MzLog.d("mzwebview : eventhandler is null");
			MzLog.devLog("admanpage " + " eventhandler is null");
		}
	}
	private void mPermissionSetting(final Object obj, final String id){
			MzLog.d("admanpage mpermissionsetting : id " + id);
		if(eventHandler!=null){
			if(adListener!=null){
				new Thread(new Runnable() {
					public void run() {
						eventHandler.post(new Runnable() {
							public void run() {
									adListener.onPermissionSetting(obj, id);
							}
						});
					}
				}).start();
			}else{
				MzLog.d("mzwebview : adlistener미적용");
				MzLog.devLog("admanpage " + " adlistener미적용");
			}
		}else{
			MzLog.d("mzwebview : eventhandler is null");
			MzLog.devLog("admanpage " + " eventhandler is null");
		}
	}

	/**
	 * Same delivery. For close and click, the caller hears the event after the page is already
	 * destroyed.
	 */
	private void mAdEvent(final Object obj,  final AdData adData,  final String type,  final String status,  final String jsonDataString){
			MzLog.d("onadevent type " + type + " status " + status + " jsondatastring " + jsonDataString);
		if(eventHandler!=null){
			if(adListener!=null){
				new Thread(new Runnable() {
					public void run() {
						eventHandler.post(new Runnable() {
							public void run() {
								if(adData!=null){
									adListener.onAdEvent(obj, adData.getId(), type, status, jsonDataString);
								}else{
									adListener.onAdEvent(obj, "mezzointer", type,  status, jsonDataString);
								}
							}
						});
					}
				}).start();
			}else{
				MzLog.d("mzwebview : adlistener미적용");
				MzLog.devLog("admanpage " + " adlistener미적용");
			}
		}else{
			MzLog.d("mzwebview : eventhandler is null");
			MzLog.devLog("admanpage " + " eventhandler is null");
		}
	}

	private void mAdErrorCode(final Object obj,  final AdData adData, final String type,  final String status,  final String failingurl){
			MzLog.d("maderrorcode type " + type + " status " + status + " failingurl " + failingurl);
		if(eventHandler!=null){
			if(adListener!=null){
				new Thread(new Runnable() {
					public void run() {
						eventHandler.post(new Runnable() {
							public void run() {
							  if(adData!=null){
								  adListener.onAdErrorCode(obj, adData.getId(), type, status, failingurl);
							  	}else{
								  adListener.onAdErrorCode(obj, "mezzointer", type,  status, failingurl);
							  	}
							}
						});
					}
				}).start();
			}else{
				MzLog.d("mzwebview : adlistener미적용");
				MzLog.devLog("admanpage " + " adlistener미적용");
			}
		}else{
			MzLog.d("mzwebview : eventhandler is null");
			MzLog.devLog("admanpage " + " eventhandler is null");
		}
	}

}
