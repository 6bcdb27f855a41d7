/*
 * Sets up a POST request that carries the ad data to the given URL, with a Message for the reply
 * and ParserPkgAgList to read the response.
 */
package com.velviria.common.network.request;

import android.content.Context;
import android.os.Message;

import com.velviria.common.network.parser.ParserPkgAgList;
import com.velviria.man.data.AdData;

public class RequestPkgAgList extends RequestNTCommon {

	public RequestPkgAgList(Context context, String url, Message msg, AdData addata) {
		super();
		setContext(context);
		setMethod("POST");
		setAdData(addata);
		setMsg(msg);
		setUrl(url);
		setParser(new ParserPkgAgList());
	}
}
