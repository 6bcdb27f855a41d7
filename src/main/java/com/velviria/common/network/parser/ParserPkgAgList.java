package com.velviria.common.network.parser;

import org.json.JSONArray;

import java.util.ArrayList;

public class ParserPkgAgList extends ParserNTCommon {

	/** A JSON array of package names as a list. */
	@Override
	public Object parse(String answer) throws Exception {
		JSONArray array = new JSONArray(answer);
		ArrayList<String> pkgs = new ArrayList<>();
		for(int i = 0; i < array.length(); i++){
			pkgs.add(array.getString(i));
		}
		return pkgs;
	}
}
