/*
 * Builds a POST request that sends the ad data to the given URL, keeps the reply Message and
 * parses the response with ParserInitInfo.
 */
package com.velviria.common.network.request;

import android.content.Context;
import android.os.Message;

import com.velviria.common.network.parser.ParserInitInfo;
import com.velviria.man.data.AdData;

public class RequestInitInfo extends RequestNTCommon {

	public RequestInitInfo(Context c, String url, Message msg, AdData addata) {
		setContext(c);
		setMethod("POST");
		setAdData(addata);
		setMsg(msg);
		setUrl(url);
		setParser(new ParserInitInfo());
	}
}
