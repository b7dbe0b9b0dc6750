/*
 * Creates the payment screens' dialogs, buttons and text views in code, with fixed colours and
 * dp-scaled sizes and no layout resources. The dialog builders share one path: content goes into a
 * column, addButtons appends a right-aligned row of up to three buttons, and setContent wraps it
 * in the dark padded frame with the hidden name title, optionally scrolling. setFeature sets the
 * button order flag, which is read each time addButtons runs, and stores footer and
 * alternative-button texts.
 */
package mp.billing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds the SDK's dialogs and controls in code. View ids callers look up: the loading text 1, the
 * product name 2 over a dialog's content (hidden until MpActivity shows it), the buttons of a dialog
 * 4 (accept, buttons[0]), 6 (link/alternative, buttons[1]) and 5 (decline/back, buttons[2]), the
 * input field 12. A null button text leaves that button out.
 */
public final class UiFactory {
	public Context context;
	public boolean showBackButton = true;
	public boolean showCancel = true;
	public String footerText;
	public String altButtonText;
	/**
	 * When true, addButtons lays the buttons out in reverse index order; it is set only through
	 * setFeature.
	 */
	private boolean reverseButtons;

	public UiFactory(Context context) {
		this.context = context;
	}

	/**
	 * Unknown keys are ignored. The order flag becomes true only for the text "true" in any case;
	 * anything else, null included, clears it.
	 */
	public void setFeature(String key, String value) {
		if ("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equals(key)) {
			reverseButtons = Boolean.parseBoolean(value);
		} else if ("DialogFactory.FEATURE_FOOTER_TEXT".equals(key)) {
			footerText = value;
		} else if ("DialogFactory.FEATURE_ALT_BUTTON_TEXT".equals(key)) {
			altButtonText = value;
		}
	}

	/**
	 * Converts density-independent pixels to pixels through LocalizedStrings; the margins,
	 * paddings and corner radii here all go through it.
	 */
	public int dp(int dp) {
		return LocalizedStrings.dpToPx(context, dp);
	}

	/**
	 * Every text size here passes through this hook, which returns the size unchanged.
	 */
	public float scaleTextSize(float size) {
		return size;
	}

	public float textSize(float size) {
		return scaleTextSize(size);
	}

	public Dialog createBaseDialog() {
		Dialog dialog = new Dialog(context);
		// The title feature must be requested before content is set, so each dialog starts here
		// and has no system title bar.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public Dialog newDialog() {
		return createBaseDialog();
	}

	private Button button(int color, int textColor) {
		Button button = new Button(context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		// A solid fill with 3 dp rounded corners replaces the platform button background; primary
		// is green, secondary grey and spinner dark grey.
		background.setCornerRadius(dp(3));
		button.setBackgroundDrawable(background);
		button.setTextColor(textColor);
		button.setTextSize(scaleTextSize(16));
		return button;
	}

	public Button createPrimaryButton() {
		return button(0xff2e7d32, Color.WHITE);
	}

	public Button newPrimaryButton() {
		return createPrimaryButton();
	}

	public Button newSecondaryButton() {
		return button(0xff757575, Color.WHITE);
	}

	public Button createLinkButton() {
		Button button = new Button(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(0xff64b5f6);
		button.setTextSize(scaleTextSize(14));
		return button;
	}

	public Button newLinkButton() {
		return createLinkButton();
	}

	/** A button that opens a choice list; hidden until there is something to choose. */
	public Button createSpinnerButton() {
		Button button = button(0xff424242, Color.WHITE);
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Starts GONE so callers can show it once there are choices, while newSpinnerButton
		// returns it already visible.
		button.setVisibility(View.GONE);
		return button;
	}

	public Button newSpinnerButton() {
		Button button = createSpinnerButton();
		button.setVisibility(View.VISIBLE);
		return button;
	}

	public Button newTwoLineButton(String first, String second) {
		Button button = createLinkButton();
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// A null second line gives a one-line button; otherwise the two texts are joined by a
		// newline.
		button.setText(second == null ? first : first + "\n" + second);
		return button;
	}

	public TextView newText() {
		TextView text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setTextSize(scaleTextSize(14));
		return text;
	}

	public TextView newTitle(boolean large) {
		TextView title = newText();
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(scaleTextSize(large ? 20 : 16));
		return title;
	}

	public EditText newEditText() {
		EditText edit = new EditText(context);
		edit.setSingleLine(true);
		return edit;
	}

	/** Puts view into the dialog, inside a scroll view when scroll is set, under the hidden product name 2. */
	public void setContent(Dialog dialog, boolean scroll, View view) {
		LinearLayout frame = column();
		frame.setBackgroundColor(0xff303030);
		frame.setPadding(dp(12), dp(12), dp(12), dp(12));
		TextView name = newTitle(true);
		// Added above the content, so a name shown later appears as a large bold title over it.
		name.setId(2);
		name.setVisibility(View.GONE);
		frame.addView(name);
		// Scrolling keeps long content such as forms or HTML reachable on short screens; the
		// loading dialog passes false.
		if (scroll) {
			ScrollView scrollView = new ScrollView(context);
			scrollView.addView(view);
			frame.addView(scrollView);
		} else {
			frame.addView(view);
		}
		dialog.setContentView(frame);
	}

	private LinearLayout column() {
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		return column;
	}

	private void addButtons(LinearLayout column, String[] buttons, View.OnClickListener listener) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.RIGHT);
		// ids maps each button index to its view id: accept 4, link 6, decline 5, whatever the
		// order.
		int[] ids = { 4, 6, 5 };
		for (int i = 0; i < 3; i++) {
			// For example, with reverse off the row reads accept, link, decline from the left;
			// with it on, decline comes first and accept ends rightmost.
			int index = reverseButtons ? 2 - i : i;
			// A null or short array, or a null entry, just drops that button, so a row may be
			// empty.
			if (buttons == null || index >= buttons.length || buttons[index] == null) {
				continue;
			}
			// The index decides the style: 0 primary, 1 link, 2 secondary.
			Button button = index == 0 ? createPrimaryButton() : index == 1 ? createLinkButton() : newSecondaryButton();
			button.setId(ids[index]);
			button.setText(buttons[index]);
			button.setOnClickListener(listener);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = dp(8);
			row.addView(button, params);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(12);
		column.addView(row, params);
	}

	public Dialog createViewDialog(String[] buttons, View view, View.OnClickListener listener) {
		Dialog dialog = createBaseDialog();
		LinearLayout column = column();
		column.addView(view);
		addButtons(column, buttons, listener);
		setContent(dialog, true, column);
		return dialog;
	}

	public Dialog createButtonDialog(String text, String[] buttons, View.OnClickListener listener) {
		TextView message = newText();
		// The text is read as HTML, so tags in it render as formatting; null shows an empty
		// message.
		message.setText(text == null ? "" : android.text.Html.fromHtml(text));
		return createViewDialog(buttons, message, listener);
	}

	public Dialog createMessageDialog(String text, View.OnClickListener listener) {
		// Only an accept button with the localized "ok" text, id 4, is shown.
		return createButtonDialog(text, new String[] { LocalizedStrings.getString(context, "ok"), null, null }, listener);
	}

	public Dialog newErrorDialog(String text, View.OnClickListener listener) {
		return createMessageDialog(text, listener);
	}

	public Dialog newHtmlDialog(String html, String[] buttons, View.OnClickListener listener) {
		WebView webView = new WebView(context);
		// Uses an empty base URL and UTF-8 encoding; a null html loads an empty page.
		webView.loadDataWithBaseURL("", html == null ? "" : html, "text/html", "UTF-8", "");
		return createViewDialog(buttons, webView, listener);
	}

	public Dialog createLoadingDialog(String text) {
		Dialog dialog = createBaseDialog();
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(new ProgressBar(context));
		TextView label = newText();
		// Id 1 lets callers update the loading text after the dialog is created.
		label.setId(1);
		label.setText(text);
		label.setPadding(dp(12), 0, 0, 0);
		row.addView(label);
		setContent(dialog, false, row);
		return dialog;
	}

	public Dialog newInputDialog(String title, String message, String value, String hint, int inputType, String accept,
			String alt, String cancel, View.OnClickListener listener) {
		LinearLayout column = column();
		if (title != null) {
			TextView titleView = newTitle(false);
			titleView.setText(title);
			column.addView(titleView);
		}
		if (message != null) {
			TextView messageView = newText();
			messageView.setText(message);
			column.addView(messageView);
		}
		EditText input = newEditText();
		// Callers find the field by id 12 to read what was typed.
		input.setId(12);
		input.setInputType(inputType);
		input.setHint(hint);
		input.setText(value);
		column.addView(input);
		Dialog dialog = createBaseDialog();
		// accept, alt and cancel become ids 4, 6 and 5, and any null one is left out.
		addButtons(column, new String[] { accept, alt, cancel }, listener);
		setContent(dialog, true, column);
		return dialog;
	}
}
