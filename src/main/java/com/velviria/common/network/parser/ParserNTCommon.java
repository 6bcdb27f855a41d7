package com.velviria.common.network.parser;

/** Reads the text of an ad server's answer into what the request hands on. */
public abstract class ParserNTCommon {
	public abstract Object parse(String answer) throws Exception;
}
