package com.almetix.app.util;

public interface SpanClickListener {
	public void onClick2(CharSequence text);
	}
