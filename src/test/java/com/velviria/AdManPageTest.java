/*
 * Robolectric tests drive AdManPage against the local ad server. Every listener call is recorded
 * as one text line, and the main looper is run until an expected line appears. Each request()
 * builds a fresh page, while the INTERNET grant from setUp and the shared Calls record last for
 * the whole test. The expectations cover the sizing of popup and ending dialogs, the download
 * status, refusals before the server is asked, the ad interval, teardown by close, screen off and
 * onDestroy, and click handling.
 */
package com.velviria;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velviria.man.AdListener;
import com.velviria.man.data.AdData;
import com.velviria.man.view.AdManPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 360 x 640 dp screen at xhdpi, density 2, and the popup sizes below are
 * worked from that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdManPageTest {
	private Activity activity;
	private AdManPage page;
	private final Calls calls = new Calls();

	/** What the app's listener was told, one line a call: "kind id type-or-status ...". */
	static class Calls implements AdListener {
		/**
		 * Lines are matched whole, so each expected line must list every part in the order add
		 * receives them.
		 */
		final List<String> lines = Collections.synchronizedList(new ArrayList<>());
		/**
		 * This is the view from the latest call, which the tests treat as the ad's container.
		 */
		Object view;
		/**
		 * Only the success call keeps its JSON, which later assertions read for bg_color and
		 * click_url.
		 */
		String json;

		void add(Object obj, String... parts){
			view = obj;
			lines.add(String.join(" ", parts));
		}
		public void onAdSuccessCode(Object obj, String id, String type, String status, String json){ this.json = json; add(obj, "success", id, status); }
		/**
		 * An empty text still adds its separating space, which is why expected fail lines end in a
		 * space.
		 */
		public void onAdFailCode(Object obj, String id, String type, String status, String text){ add(obj, "fail", id, type, status, text); }
		public void onAdErrorCode(Object obj, String id, String type, String status, String url){ add(obj, "error", id, status, url); }
		public void onAdEvent(Object obj, String id, String type, String status, String json){ add(obj, "event", id, type); }
		public void onPermissionSetting(Object obj, String id){ add(obj, "permission", id); }

		/**
		 * Fails with "timed out" if the exact line has not appeared after about 20 seconds.
		 */
		void await(String line) throws Exception {
			AdServerStub.await(() -> lines.contains(line));
		}
	}

	@Before
	public void setUp(){
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted for every test; the permission test denies it again.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	/**
	 * apiMode is set equal to apiModule. The server answers 204 for a section of 0 or below, so
	 * only a positive section gets an ad.
	 */
	private AdData ad(String popup, String module, int section) throws Exception {
		AdData data = new AdData();
		data.setId("ad-7");
		data.setPublisher(11);
		data.setMedia(22);
		data.setSection(section);
		data.setApiModule(module);
		data.setApiMode(module);
		data.setPopup(popup);
		// Starts the server process on first use and returns its address.
		data.setUrl(AdServerStub.url("/init"));
		return data;
	}

	private void request(AdData data){
		page = new AdManPage(activity);
		page.setData(data, calls);
		// new Handler() takes the test thread's looper, which is the one await keeps idling.
		page.request(new Handler());
	}

	/** Asks for an interstitial and waits until its dialog shows. */
	private Dialog show(String popup) throws Exception {
		// Section 3 makes the server answer 200, so the page is expected to report success and
		// then viewability.
		request(ad(popup, "2", 3));
		calls.await("success ad-7 200");
		calls.await("event ad-7 viewability");
		// Robolectric's record of the dialog shown last, or null when none has been shown.
		return ShadowDialog.getLatestDialog();
	}

	private void moveToBackground(){
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = activity.getPackageName();
		// A cached importance for the app's own process makes MZUtils.isAppIsInBackground return
		// true.
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
	}

	@Test
	public void popupIsShownInASizedDialogWithItsBackground() throws Exception {
		Dialog dialog = show("1");
		JSONObject json = new JSONObject(calls.json);
		assertTrue(dialog.isShowing());
		ViewGroup view = (ViewGroup) calls.view;
		assertEquals(640, view.getLayoutParams().width);   // 320dp at xhdpi
		assertEquals(960, view.getLayoutParams().height);  // 480dp
		// The window background must be the server's bg_color parsed as a color.
		assertEquals(Color.parseColor(json.getString("bg_color")),
				((ColorDrawable) shadowOf(dialog.getWindow()).getBackgroundDrawable()).getColor());
		// The container's first child is the WebView; the HTML it loaded last names what the
		// request sent.
		String html = shadowOf((WebView) view.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("popup ad ad-7 for publisher 11 media 22 section 3"));
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void popupTooTallForTheScreenIsSizedByItsHeight() throws Exception {
		// 470 dp is less than the 480 dp popup height of the xhdpi test, and the expected 160 x
		// 240 px at density 1 keeps that test's 2:3 ratio.
		show("1");
		ViewGroup.LayoutParams params = ((ViewGroup) calls.view).getLayoutParams();
		assertEquals(160, params.width);
		assertEquals(240, params.height);
	}

	@Test
	public void endingFillsTheScreen() throws Exception {
		Dialog dialog = show("0");
		assertTrue(dialog.isShowing());
		// An ending is expected at MATCH_PARENT in both directions rather than at a fixed size.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((ViewGroup) calls.view).getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((ViewGroup) calls.view).getLayoutParams().height);
	}

	@Test
	public void bannerIsLoadedButNotDrawnAndDownloadStatusFollows() throws Exception {
		page = new AdManPage(activity);
		page.setData(ad("1", "1", 3), calls);
		// The status is expected to be -1 before request, 0 while waiting and 1 after success; the
		// 204 test expects 2.
		assertEquals("-1", page.getDownloadStatus());
		page.request(new Handler());
		assertEquals("0", page.getDownloadStatus());
		calls.await("success ad-7 200");
		assertEquals("1", page.getDownloadStatus());
		page.drawAd();
		// A banner must not open a dialog even when drawAd is called.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void drawAdDoesNotShowAnAdTwice() throws Exception {
		show("1");
		page.drawAd();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void refusalsBeforeTheServerReachTheListener() throws Exception {
		// A disconnected active network makes MZUtils.isOnline return false.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		request(ad("1", "2", 3));
		calls.await("fail ad-7 devicenetworkerror 1000 ");
		// The network is still off for the second request, so expecting the background refusal
		// means the background check is expected to come first.
		moveToBackground();
		request(ad("1", "2", 3));
		calls.await("fail ad-7 app_lifecycle_back 5000 ");
	}

	@Test
	public void showVersionLogsOneSummaryLineAlsoWithoutData() throws Exception {
		// With no AdData the page is expected to fail with id mezzointer, status 499 and the text
		// "adData is null".
		request(null);
		calls.await("fail mezzointer error 499 adData is null");
		List<ShadowLog.LogItem> summary = ShadowLog.getLogs().stream()
				.filter(item -> item.msg.startsWith("admanpage call request")).collect(Collectors.toList());
		assertEquals(1, summary.size());
		// Exactly one summary line is expected, and it still ends in " / 0 0 0" without data.
		assertTrue(summary.get(0).msg, summary.get(0).msg.endsWith(" / 0 0 0"));
	}

	@Test
	public void secondCallWithinTheAdIntervalIsRefused() throws Exception {
		request(ad("1", "1", 3));
		calls.await("success ad-7 200");
		// This request comes within AD_INTERVAL of the first one's stored time, so AdSharedManager
		// is expected to refuse it.
		request(ad("1", "1", 3));
		calls.await("fail ad-7 device_ad_interval 3000 ");
	}

	@Test
	public void noAdFromTheServerFailsWithItsStatus() throws Exception {
		// Section 0 makes the server answer 204 with no body; the expected fail line carries
		// apiModule 2 as its type.
		request(ad("1", "2", 0));
		calls.await("fail ad-7 2 204 ");
		assertEquals("2", page.getDownloadStatus());
	}

	@Test
	public void unreachableServerIsAnError() throws Exception {
		AdData data = ad("1", "2", 3);
		// Port 1 on loopback refuses the connection, so no HTTP answer comes and the 499 error
		// carries this URL.
		data.setUrl("http://127.0.0.1:1/init");
		request(data);
		calls.await("error ad-7 499 http://127.0.0.1:1/init");
	}

	@Test
	public void appGoingToTheBackgroundBeforeTheAnswerFailsTheAd() throws Exception {
		request(ad("1", "2", 3));
		// The app moves to the background after the request is sent but before await runs the
		// looper, so the answer arrives in a backgrounded app.
		moveToBackground();
		calls.await("fail ad-7 app_lifecycle_back 5000 ");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backgroundCheckCanBeTurnedOff() throws Exception {
		moveToBackground();
		page = new AdManPage(activity);
		// The test expects "0" to switch the foreground check off.
		page.isUsedBackgroundCheck("0");
		page.setData(ad("1", "2", 3), calls);
		page.request(new Handler());
		calls.await("success ad-7 200");
	}

	@Test
	public void closeTearsThePageDownAndRestoresOrientation() throws Exception {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Dialog dialog = show("1");
		// Showing the popup is expected to force portrait, and closing it is expected to restore
		// the landscape set above.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		((ViewGroup) calls.view).getChildAt(1).performClick();
		calls.await("event ad-7 close");
		assertFalse(dialog.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		page.drawAd();   // the page no longer holds its ad data
		// Still one dialog, so drawAd after close is expected to show nothing.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tappedLinkOpensTheClickUrl() throws Exception {
		Dialog dialog = show("1");
		WebView web = (WebView) ((ViewGroup) calls.view).getChildAt(0);
		String clickUrl = new JSONObject(calls.json).getString("click_url");
		// Calls the WebView client directly, the way a tap on the ad's link would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, clickUrl);
		calls.await("event ad-7 click");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(clickUrl, browser.getDataString());
		// A click is expected to close the dialog as well.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void withoutInternetTheAppIsAskedForThePermission() throws Exception {
		// Denying the permission makes request() stop before any network call.
		shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		request(ad("1", "2", 3));
		calls.await("permission ad-7");
	}

	@Test
	public void screenOffTearsThePageDown() throws Exception {
		Dialog dialog = show("1");
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the broadcast before the check runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void onDestroyTearsThePageDown() throws Exception {
		Dialog dialog = show("0");
		page.onDestroy();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dpToPxFollowsTheDensity(){
		// 160 dp at density 2 is 320 px.
		assertEquals(320, new AdManPage(activity).dpToPx(activity, 160));
	}
}
