/*
 * Builds a full-size WebView with a Close button over its top end corner. setData must be called
 * before request. request checks the INTERNET permission and starts a RequestInitInfo, whose
 * answer is handled on the looper of the handler passed in. onAnswer turns the status into one
 * listener call and, on success, loads the ad's src HTML. Taps on links and on Close become events
 * that carry the last ad JSON. After destroy, late answers are dropped.
 */
package com.velviria.man.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velviria.common.MZUtils;
import com.velviria.common.MzLog;
import com.velviria.common.network.request.RequestInitInfo;
import com.velviria.man.AdListener;
import com.velviria.man.AdConfig;
import com.velviria.man.data.AdData;

import org.json.JSONObject;

/**
 * Asks the ad server for one ad, shows its HTML in a WebView with a close button, and reports
 * the answer and the ad's events to the listener.
 */
public class AdManView extends FrameLayout {
	private AdData adData;
	private AdListener adListener;
	/**
	 * Any value other than AdConfig.NOT_USED keeps the foreground check on before an ad is shown.
	 */
	private String isUsedBackgroundCheck = AdConfig.USED;
	private final WebView webView;
	/**
	 * Stays empty until a 200 answer arrives, so events before that report an empty JSON.
	 */
	private String jsonDataString = "";
	private String clickUrl = "";
	private boolean destroyed = false;

	public AdManView(Context context){
		super(context);
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				click();
				return true;
			}
		});
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(v -> event("close"));
		addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	public void isUsedBackgroundCheck(String isused){
		this.isUsedBackgroundCheck = isused;
	}

	public void setData(AdData adData, AdListener adListener){
		this.adData = adData;
		this.adListener = adListener;
	}

	/** The answer comes back on the handler's thread. */
	public void request(Handler handler){
		if(getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
			adListener.onPermissionSetting(this, adData.getId());
			return;
		}
		// A new Handler on the caller's looper routes the answer to onAnswer, so the handler
		// passed in only lends its thread.
		Message msg = Message.obtain(new Handler(handler.getLooper(), this::onAnswer));
		new RequestInitInfo(getContext(), adData.getUrl(), msg, adData).start();
	}

	private boolean onAnswer(Message msg){
		// A request still in flight when destroy ran must not load into the released WebView or
		// reach the listener.
		if(destroyed){
			return true;
		}
		String type = adData.getApiModule();
		if(msg.what == 200 && msg.obj instanceof JSONObject){
			// The check runs when the answer arrives, not when the request is made, so an app that
			// went to the background while waiting gets fail 5000 and shows nothing.
			if(MZUtils.isAppIsInBackground(getContext(), isUsedBackgroundCheck)){
				adListener.onAdFailCode(this, adData.getId(), "app_lifecycle_back", "5000", "");
				return true;
			}
			JSONObject json = (JSONObject) msg.obj;
			jsonDataString = json.toString();
			clickUrl = json.optString("click_url");
			webView.loadDataWithBaseURL(null, json.optString("src"), "text/html", "UTF-8", null);
			adListener.onAdSuccessCode(this, adData.getId(), type, "200", jsonDataString);
		}else if(msg.what == 0){
			// what 0 means no HTTP answer came, as with an unreachable host; it is reported as 499
			// with the URL that was asked.
			adListener.onAdErrorCode(this, adData.getId(), type, "499", adData.getUrl());
		}else{
			adListener.onAdFailCode(this, adData.getId(), type, String.valueOf(msg.what), msg.obj == null ? "" : msg.obj.toString());
		}
		return true;
	}

	private void click(){
		try{
			// If no activity can open clickUrl, for example when it is still empty, the failure is
			// only logged and the click event below is still reported.
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
		}catch(Exception e){
			MzLog.e("AdManView.click : " + Log.getStackTraceString(e));
		}
		event("click");
	}

	/** The ad is on screen. */
	public void reqeustViewability(){
		event("viewability");
	}

	private void event(String type){
		adListener.onAdEvent(this, adData.getId(), type, "200", jsonDataString);
	}

	/** Releases the WebView; answers that come later are dropped. */
	public void destroy(String where){
		MzLog.d("admanview destroy -> " + where);
		// The guard keeps a second destroy from touching the already released WebView.
		if(!destroyed){
			destroyed = true;
			removeAllViews();
			webView.destroy();
		}
	}
}
