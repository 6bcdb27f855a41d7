package com.velviria.common.network.parser;

import org.json.JSONObject;

public class ParserInitInfo extends ParserNTCommon {

	/** The ad's JSON, or null when the answer holds no "src" to show. */
	@Override
	public Object parse(String answer) throws Exception {
		JSONObject json = new JSONObject(answer);
		return json.has("src") ? json : null;
	}
}
