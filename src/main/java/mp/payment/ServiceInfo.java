/*
 * Holds one parsed service definition as public fields and converts it to and from a Bundle.
 * toBundle writes every field under keys sharing one prefix, the prices as a serializable
 * ArrayList, and each action's extras as a nested bundle plus a count. The Bundle constructor
 * reads the same keys back and rebuilds each action through SmsSender.createAction with the new
 * object as its service. getActionType reports card billing whenever ccbAction is set and
 * otherwise dcbMode, and validate uses that type to decide whether prices need a shortcode and
 * keyword.
 */
package mp.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import mp.billing.PaymentException;
import mp.billing.SmsSender;

/**
 * A service definition from the payment server: its prices, texts and billing actions. It travels
 * to MpService and across activity recreation as a Bundle (toBundle / ServiceInfo(Context, Bundle)).
 */
public final class ServiceInfo {
	/**
	 * Every key written by toBundle and read by the Bundle constructor starts with this prefix, so
	 * both sides must change together.
	 */
	private static final String KEY = "com.fortumo.android.key.";

	public String serviceId;
	public String inAppSecret;
	public String name;
	public List<Price> prices = new ArrayList<Price>();
	public List<PaymentHandler> dcbActions = new ArrayList<PaymentHandler>();
	public boolean virtualCreditSales;
	public String creditName;
	public String vat;
	/**
	 * The same 60 is the fallback when a bundle lacks the timeout key, so a new object and one
	 * read from an incomplete bundle agree.
	 */
	public long timeoutSeconds = 60;
	public String subscriptionPeriod;
	public boolean subscription;
	public boolean sandbox;
	/**
	 * Defaults to true here and in the bundle read, so a missing key leaves the pending text
	 * enabled.
	 */
	public boolean enablePendingText = true;
	/** reverse_buttons of the confirmation text */
	public boolean enabled;
	/** 0 SMS, 1 direct carrier billing, 3 web widget */
	public int dcbMode;
	public String confirmationHtml;
	public String confirmationText;
	public String supportWebsite;
	public String supportPhone;
	public String supportEmail;
	public String localInfo;
	public String englishInfo;
	public String localLegal;
	public String englishLegal;
	public String localPending;
	public String englishPending;
	public String footer;
	public String footerLinkText;
	public String footerLinkUrl;
	public String alternativeFlow;
	public boolean ccbEncEnabled;
	public String ccbEncKey;
	/**
	 * When set, getActionType returns 4 whatever dcbMode holds, and toBundle writes it under its
	 * own key.
	 */
	public PaymentHandler ccbAction;

	public ServiceInfo(String serviceId, String inAppSecret) {
		this.serviceId = serviceId;
		this.inAppSecret = inAppSecret;
	}

	public ServiceInfo(Context context, Bundle bundle) {
		serviceId = bundle.getString(KEY + "SERVICE_ID");
		inAppSecret = bundle.getString(KEY + "APP_SECRET");
		name = bundle.getString(KEY + "NAME");
		// Null when the key is absent, in which case prices stays the empty list it started as.
		ArrayList<Price> savedPrices = (ArrayList<Price>) bundle.getSerializable(KEY + "PRICES");
		if (savedPrices != null) {
			prices.addAll(savedPrices);
		}
		virtualCreditSales = bundle.getBoolean(KEY + "VIRTUAL_CREDIT_SALES");
		creditName = bundle.getString(KEY + "CREDIT_NAME");
		vat = bundle.getString(KEY + "VAT");
		timeoutSeconds = bundle.getLong(KEY + "TIMEOUT", 60);
		subscriptionPeriod = bundle.getString(KEY + "SUBSCRIPTION_PERIOD");
		subscription = bundle.getBoolean(KEY + "SUBSCRIPTION");
		sandbox = bundle.getBoolean(KEY + "SANDBOX");
		enablePendingText = bundle.getBoolean(KEY + "PENDING", true);
		enabled = bundle.getBoolean(KEY + "REVERSE_BUTTONS");
		dcbMode = bundle.getInt(KEY + "DCB_MODE");
		confirmationHtml = bundle.getString(KEY + "CONFIRMATION_HTML");
		confirmationText = bundle.getString(KEY + "CONFIRMATION_TEXT");
		supportWebsite = bundle.getString(KEY + "SUPPORT_WEBSITE");
		supportPhone = bundle.getString(KEY + "SUPPORT_PHONE");
		supportEmail = bundle.getString(KEY + "SUPPORT_EMAIL");
		localInfo = bundle.getString(KEY + "LOCAL_INFO");
		englishInfo = bundle.getString(KEY + "ENGLISH_INFO");
		localLegal = bundle.getString(KEY + "LOCAL_LEGAL");
		englishLegal = bundle.getString(KEY + "ENGLISH_LEGAL");
		localPending = bundle.getString(KEY + "LOCAL_PENDING");
		englishPending = bundle.getString(KEY + "ENGLISH_PENDING");
		footer = bundle.getString(KEY + "FOOTER_TEXT");
		footerLinkText = bundle.getString(KEY + "FOOTER_LINK_TEXT");
		footerLinkUrl = bundle.getString(KEY + "FOOTER_URL");
		alternativeFlow = bundle.getString(KEY + "ALTERNATIVE_FLOW");
		ccbEncEnabled = bundle.getBoolean(KEY + "CCB_ENC_ENABLED");
		ccbEncKey = bundle.getString(KEY + "CCB_ENC_KEY");
		// A missing count reads as 0, so a bundle without actions yields an empty dcbActions list.
		int count = bundle.getInt(KEY + "ACTION_COUNT");
		for (int i = 0; i < count; i++) {
			// Actions are rebuilt in index order, so ACTION_0 comes back first, matching the order
			// toBundle wrote them.
			dcbActions.add(SmsSender.createAction(context, this, bundle.getBundle(KEY + "ACTION_" + i)));
		}
		// Without this nested bundle ccbAction stays null, and getActionType then falls back to
		// dcbMode.
		Bundle ccb = bundle.getBundle(KEY + "CCB_ACTION");
		if (ccb != null) {
			ccbAction = SmsSender.createAction(context, this, ccb);
		}
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(KEY + "SERVICE_ID", serviceId);
		bundle.putString(KEY + "APP_SECRET", inAppSecret);
		bundle.putString(KEY + "NAME", name);
		// Copied into an ArrayList because putSerializable needs a Serializable value while the
		// field is declared only as List.
		bundle.putSerializable(KEY + "PRICES", new ArrayList<Price>(prices));
		bundle.putBoolean(KEY + "VIRTUAL_CREDIT_SALES", virtualCreditSales);
		bundle.putString(KEY + "CREDIT_NAME", creditName);
		bundle.putString(KEY + "VAT", vat);
		bundle.putLong(KEY + "TIMEOUT", timeoutSeconds);
		bundle.putString(KEY + "SUBSCRIPTION_PERIOD", subscriptionPeriod);
		bundle.putBoolean(KEY + "SUBSCRIPTION", subscription);
		bundle.putBoolean(KEY + "SANDBOX", sandbox);
		bundle.putBoolean(KEY + "PENDING", enablePendingText);
		bundle.putBoolean(KEY + "REVERSE_BUTTONS", enabled);
		bundle.putInt(KEY + "DCB_MODE", dcbMode);
		bundle.putString(KEY + "CONFIRMATION_HTML", confirmationHtml);
		bundle.putString(KEY + "CONFIRMATION_TEXT", confirmationText);
		bundle.putString(KEY + "SUPPORT_WEBSITE", supportWebsite);
		bundle.putString(KEY + "SUPPORT_PHONE", supportPhone);
		bundle.putString(KEY + "SUPPORT_EMAIL", supportEmail);
		bundle.putString(KEY + "LOCAL_INFO", localInfo);
		bundle.putString(KEY + "ENGLISH_INFO", englishInfo);
		bundle.putString(KEY + "LOCAL_LEGAL", localLegal);
		bundle.putString(KEY + "ENGLISH_LEGAL", englishLegal);
		bundle.putString(KEY + "LOCAL_PENDING", localPending);
		bundle.putString(KEY + "ENGLISH_PENDING", englishPending);
		bundle.putString(KEY + "FOOTER_TEXT", footer);
		bundle.putString(KEY + "FOOTER_LINK_TEXT", footerLinkText);
		bundle.putString(KEY + "FOOTER_URL", footerLinkUrl);
		bundle.putString(KEY + "ALTERNATIVE_FLOW", alternativeFlow);
		bundle.putBoolean(KEY + "CCB_ENC_ENABLED", ccbEncEnabled);
		bundle.putString(KEY + "CCB_ENC_KEY", ccbEncKey);
		// The count is what tells the reader how many ACTION_i keys to fetch; two actions are
		// written as ACTION_0 and ACTION_1 with a count of 2.
		bundle.putInt(KEY + "ACTION_COUNT", dcbActions.size());
		for (int i = 0; i < dcbActions.size(); i++) {
			bundle.putBundle(KEY + "ACTION_" + i, dcbActions.get(i).getExtras());
		}
		// The key is left out when there is no card action, which the reading side takes as null.
		if (ccbAction != null) {
			bundle.putBundle(KEY + "CCB_ACTION", ccbAction.getExtras());
		}
		return bundle;
	}

	/** 0 SMS, 1 direct carrier billing, 3 web widget, 4 card billing (a cc_billing action). */
	public int getActionType() {
		// For example, dcbMode 1 with a ccbAction set gives 4; with no ccbAction it gives 1.
		return ccbAction != null ? 4 : dcbMode;
	}

	public Price getPrice(int index) {
		// Index is zero-based; an index outside the list throws IndexOutOfBoundsException from
		// List.get.
		return prices.get(index);
	}

	public void addPrice(Price price) {
		prices.add(price);
	}

	public void addDcbAction(PaymentHandler action) {
		dcbActions.add(action);
	}

	public String getCcbEncKey() {
		// Returns null when encryption is off, even if a key was stored.
		return ccbEncEnabled ? ccbEncKey : null;
	}

	/** An SMS service must give each price a shortcode and a keyword; any service needs a price. */
	public void validate() throws PaymentException {
		// Checks run in order and the first failure is thrown, each with code -5.
		if (TextUtils.isEmpty(serviceId)) {
			throw new PaymentException(true, -5, "service has no id");
		}
		if (prices.isEmpty()) {
			throw new PaymentException(true, -5, "service has no prices");
		}
		// Only type 0 needs shortcodes and keywords; a service with a ccbAction reports type 4 and
		// skips this check even when dcbMode is 0.
		if (getActionType() == 0) {
			for (Price price : prices) {
				if (TextUtils.isEmpty(price.shortcode) || TextUtils.isEmpty(price.keyword)) {
					throw new PaymentException(true, -5, "price " + price.code + " has no shortcode or keyword");
				}
			}
		}
	}
}
