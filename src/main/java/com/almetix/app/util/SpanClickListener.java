/*
 * Callback that receives the text of a clicked hashtag, '#' included.
 */
package com.almetix.app.util;

public interface SpanClickListener {
	public void onHashtagClick(CharSequence text);
	}
