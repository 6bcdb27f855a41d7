package com.velviria.man;

/** What the library tells the app about an ad. obj is the view or page that reports it. */
public interface AdListener {
	void onAdSuccessCode(Object obj, String id, String type, String status, String jsondatastring);

	void onAdFailCode(Object obj, String id, String type, String status, String jsondatastring);

	void onAdErrorCode(Object obj, String id, String type, String status, String failingurl);

	void onAdEvent(Object obj, String id, String type, String status, String jsondatastring);

	void onPermissionSetting(Object obj, String id);
}
