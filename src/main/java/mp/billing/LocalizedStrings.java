/*
 * Serves the SDK's English texts from one static map filled when the class loads. It also gives
 * plain colored placeholder drawables, dp-to-pixel conversion and asset access under the "mp/"
 * folder. getString looks up a key, returns the key itself when it is unknown, and runs
 * String.format only when args are given, so other texts keep their format specifiers for the
 * caller.
 */
package mp.billing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's texts (English) and images, and the place of its bundled files. Texts given args are
 * formatted here; the others keep their %s/%d for the caller's String.format.
 */
public final class LocalizedStrings {
	/**
	 * Filled once in the static block and only read after that.
	 */
	private static final Map<String, String> TEXTS = new HashMap<String, String>();

	/**
	 * Takes key, text, key, text and so on. An odd count throws ArrayIndexOutOfBoundsException,
	 * and a key put twice keeps its last text.
	 */
	private static void put(String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			TEXTS.put(pairs[i], pairs[i + 1]);
		}
	}

	static {
		put("accept_and_buy", "Accept and buy", "back", "Back", "cancel", "Cancel", "confirm", "Confirm",
				"info", "Info", "loading", "Loading...", "no", "No", "ok", "OK", "yes", "Yes",
				"subscribe", "Subscribe", "terms_and_conditions", "Terms and conditions", "go_to_app", "Go to app");
		put("processing1", "Processing your payment...", "processing2", "Waiting for the payment confirmation...",
				"processing3", "This can take a minute, please wait...");
		// %s slots fill in order, so payment_success_product with ("1.99", "Gold") gives "Thank
		// you! You paid 1.99 for Gold."
		put("payment_failed", "The payment failed. You have not been charged.",
				"payment_pending", "Your payment is pending. You will be notified when it is completed.",
				"payment_success", "Thank you! You paid %s.",
				"payment_success_product", "Thank you! You paid %s for %s.",
				"nonconsumable_already_purchased", "You have already purchased this item.");
		// In pay_vat, %% prints one '%', so args ("1.99", "20") give "Pay 1.99 + VAT 20%".
		put("pay", "Pay %s", "pay_vat", "Pay %s + VAT %s%%", "phone_bill", "Charged to your phone bill",
				"phone_bill_subs", "Charged to your phone bill %s",
				"sub_day", "every day", "sub_week", "every week", "sub_month", "every month");
		put("fetching_fail_generic", "Payment is not available right now. Please try again later.",
				"fetching_fail_no_data", "Payment needs an internet connection. Please check your connection.",
				"fetching_fail_unsupported_country", "Payment is not available in your country.",
				"fetching_fail_unsupported_network", "Payment is not available on your mobile network.",
				"fetching_fail_airplane_mode_enabled", "Please turn off airplane mode to pay.");
		// These %d texts cannot go through getString with args, because args are Strings and %d
		// rejects them with IllegalFormatConversionException; the caller must format them with a
		// number.
		put("wrap_continue", "Continue using %s: %d free uses left",
				"wrap_continue_time", "Continue using %s: %s left",
				"wrap_continue_minutes", "Continue using %s: %d minutes left",
				"day", "day", "days", "days", "hour", "hour", "hours", "hours", "minute", "minute", "minutes", "minutes");
		put("cc_unknown_error", "Something went wrong. Please try again.",
				"cc_connection_error", "Connection failed. Please check your internet connection.",
				"cc_help", "Help", "cc_powered_by", "Powered by");
		put("cc_card_title", "Card details", "cc_card_name", "Name on card", "cc_card_number", "Card number",
				"cc_card_expires", "Expires (MM/YY)", "cc_card_cvv", "CVV", "cc_card_state", "State",
				"cc_card_state_na", "Not applicable", "cc_card_zip", "ZIP code", "cc_card_city", "City",
				"cc_card_address", "Address");
		put("cc_error_required", "This field is required", "cc_error_card_length", "Card number is not valid",
				"cc_error_cvv_length", "CVV must have 3 or 4 digits", "cc_error_expires_length", "Use the form MM/YY",
				"cc_error_expires_past", "The card has expired", "cc_error_regex_format", "The value is not valid",
				"cc_error_password_format", "The password must have at least 6 characters",
				"cc_error_password_mismatch", "The passwords do not match");
		put("cc_email", "E-mail", "cc_login", "Log in", "cc_login_title", "Log in to your account",
				"cc_password", "Password", "cc_password_repeat", "Repeat password", "cc_password_forgot", "Forgot password?",
				"cc_password_confirm_title", "Confirm with your password", "cc_password_confirm_action", "Confirm",
				"cc_password_recover_title", "Recover your password", "cc_password_recover_action", "Send",
				"cc_new_account_title", "Create an account", "cc_new_account_hint", "Save your card for later payments");
		put("cc_option_change_card", "Use another card", "cc_option_change_account", "Use another account",
				"cc_option_create_account", "Create an account");
		// cc_pay_detail uses argument positions, so args ("4242", "blue") give "Pay with the blue
		// card ending in 4242".
		put("cc_pay", "Pay with the card ending in %s", "cc_pay_detail", "Pay with the %2$s card ending in %1$s",
				"cc_pay_title", "Pay %s", "cc_pay_new", "Pay with a new card", "cc_pay_change", "Change",
				"cc_pay_done_title", "Payment done", "cc_pay_done_action", "Done");
		put("cc_verify_ccv_title", "Verify your card", "cc_verify_ccv", "Enter the CVV of your card",
				"cc_verify_ccv_confirm_action", "Verify");
	}

	/** The text of key, with args filled in when given; the key itself when no text exists. */
	public static String getString(Context context, String key, String... args) {
		// Lookup is by key alone; the context plays no part.
		String text = TEXTS.get(key);
		if (text == null) {
			// An unknown key is returned as the text itself, so a missing entry shows up in the UI
			// instead of failing.
			return key;
		}
		// Without args, whether null or empty, the raw text is returned with its placeholders.
		// Fewer args than placeholders makes String.format throw MissingFormatArgumentException.
		return args != null && args.length > 0 ? String.format(text, (Object[]) args) : text;
	}

	public static String get(Context context, String key, String[] args) {
		return getString(context, key, args);
	}

	/**
	 * Always English, whatever the device locale.
	 */
	public static Locale getLocale(Context context) {
		return Locale.ENGLISH;
	}

	/** Plain placeholder images: cart (green), powered (grey strip), bank (blue). */
	public static Drawable getDrawable(Context context, String name) {
		// Each image is a solid rectangle of fixed dp size.
		GradientDrawable drawable = new GradientDrawable();
		if ("cart".equals(name)) {
			drawable.setColor(0xff2e7d32);
			drawable.setSize(dpToPx(context, 40), dpToPx(context, 40));
		} else if ("powered".equals(name)) {
			drawable.setColor(0xff9e9e9e);
			drawable.setSize(dpToPx(context, 60), dpToPx(context, 16));
		} else if ("bank".equals(name)) {
			drawable.setColor(0xff1565c0);
			drawable.setSize(dpToPx(context, 40), dpToPx(context, 24));
		} else {
			// Unknown names give null, so callers must handle a missing image.
			return null;
		}
		return drawable;
	}

	public static int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel: 40 dp at density 1.5 gives 60 px, and 15 dp gives 22.5,
		// which Math.round turns into 23.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Same result as dpToPx; toPixels below widens its int dp to float.
	 */
	public static int getPixels(Context context, float dp) {
		return dpToPx(context, dp);
	}

	public static int toPixels(Context context, int dp) {
		return dpToPx(context, dp);
	}

	/** Folder of the SDK's files among the app's assets. */
	public static String getBasePath() {
		// Relative to the assets root, with a trailing slash so a file name can be appended
		// directly.
		return "mp/";
	}

	/** The asset at path, or null when the app has none. */
	public static InputStream openStream(Context context, String path) {
		// An IOException, such as a missing asset, gives null instead of throwing, so callers must
		// check for null.
		try {
			return context.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}
}
