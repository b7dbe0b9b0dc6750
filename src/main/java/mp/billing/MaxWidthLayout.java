/*
 * Lowers the width a parent offers this layout to maxWidth before LinearLayout measures its
 * children.
 */
package mp.billing;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that is never measured wider than maxWidth pixels (0: no cap).
 */
public class MaxWidthLayout extends LinearLayout {
	public int maxWidth;

	public MaxWidthLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		if (maxWidth > 0 && width > maxWidth) {
			// Only the size shrinks and the mode stays, so an offered 1080 with maxWidth 600
			// measures as 600 under the same mode.
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
