/*
 * Turns hashtags in plain text into clickable spans: each pattern match gets its own span that
 * reports the tag to a listener and paints it in the given colour, underlined when the flag is
 * nonzero.
 */
package com.almetix.app.util;

import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HashtagLinker {

    String highlightColor;
    SpanClickListener listener;
    int underlined;

    public final SpannableStringBuilder linkifyHashtags(String text, final SpanClickListener listener, final int underlined, final String highlightColor) {

        this.highlightColor = highlightColor;
        this.underlined = underlined;
        this.listener = listener;

        // A tag is '#' followed by one or more letters, digits, underscores or hyphens; in "Go
        // #team_1 now" the span covers indices 3 to 10.
        String regex = "(#[a-zA-Z0-9_-]+)";
        Pattern pattern = Pattern.compile(regex);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            final CharSequence tag = text.subSequence(start, end);
            // The span reads the method's parameters, which shadow the fields, and passes the tag
            // with its '#'.
            builder.setSpan(new ClickableSpan() {
                @Override
                public final void onClick(View widget) {
                    listener.onHashtagClick(tag);
                }

                @Override
                public final void updateDrawState(TextPaint ds) {
                    // Color.parseColor runs on every redraw and throws IllegalArgumentException on
                    // a colour string it cannot read.
                    ds.setColor(Color.parseColor(highlightColor));
                    ds.setUnderlineText(underlined != 0 ? true : false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return builder;
    }

}
