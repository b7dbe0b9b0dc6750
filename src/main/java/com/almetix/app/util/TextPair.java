package com.almetix.app.util;

public final class TextPair {

	private final String first;
	private final String second;

	public TextPair()
	{
		first="";
		second="";
	}
}
