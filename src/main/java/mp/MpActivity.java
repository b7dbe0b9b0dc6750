/*
 * Runs a payment flow as a translucent activity whose screens are all numbered dialogs. On create
 * it reads the purchase from the intent or saved state and binds MpService. Once bound, the
 * service description is fetched: onSuccess shows the payment dialog 2 or, for action type 4,
 * submits at once, while onFailure may fall back to the widget dialog 13. Accepting builds a
 * Message in reinitPayment and hands it to the service's processor in reportPaymentAccepted;
 * onSent, onStatus and onSaved then drive the action dialog and the final result. Fetcher, payment
 * and instance id survive configuration changes through RetainedState.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mp.billing.BaseBillingDialog;
import mp.billing.CardState;
import mp.billing.CcbActionDialogBuilder;
import mp.billing.CheckedItemAdapter;
import mp.billing.DatabaseManager;
import mp.billing.InputDialog;
import mp.billing.DeviceInfo;
import mp.billing.HttpTask;
import mp.billing.LocalizedStrings;
import mp.billing.Log2;
import mp.billing.MaxWidthLayout;
import mp.billing.PaymentException;
import mp.billing.PrefsUtil;
import mp.billing.SmsSender;
import mp.billing.StringPair;
import mp.billing.UiFactory;
import mp.payment.HttpAction;
import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentCallback;
import mp.payment.PaymentFetcher;
import mp.payment.PaymentWidget;
import mp.payment.PendingPaymentQueue;
import mp.payment.Price;
import mp.payment.ServiceInfo;

public class MpActivity extends Activity implements Listener.Callback, PaymentFetcher.FetchListener {

	/**
	 * Carries the live fetcher, the message in progress and the instance id from
	 * onRetainNonConfigurationInstance to the next instance. Results tagged with the old id
	 * therefore still match after a configuration change.
	 */
	final class RetainedState {

		PaymentCallback fetcher;
		Message payment;
		int instanceId;

		private RetainedState(PaymentCallback fetcher, Message payment, int instanceId) {
			this.fetcher = fetcher;
			this.payment = payment;
			this.instanceId = instanceId;
		}

	}

	/**
	 * Consumes only the search key, so search cannot interrupt a dialog or the activity; every
	 * other key, back included, passes through. It is attached to each dialog built in
	 * onCreateDialog and consulted by onKeyDown.
	 */
	static final DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Shared by all instances and starting at 1, so each new activity gets a distinct non-zero id.
	 * A retained state replaces that id after a configuration change.
	 */
	private static int instanceCounter = 1;

	/**
	 * Builder of the action dialog (id 1), set by onStatus or restored from saved state. It is
	 * null until then, and several buttons choose their path by whether it exists.
	 */
	BaseBillingDialog dialogBuilder;
	
	/**
	 * Volatile because both the fetch thread and the main thread write it. FetchResultRunnable
	 * sets it just before the fetch request; onSuccess, onFailure and a resumed payment clear it.
	 */
	volatile boolean fetching = false;
	String serviceId;
	String appSecret;
	ServiceInfo service;
	/**
	 * Message being purchased, replaced by reinitPayment and startServiceFetch. It stays null
	 * until one of them runs.
	 */
	Message payment = null;
	private UiFactory viewFactory;
	/**
	 * Index into service.prices of the selected price. onSuccess moves it to the second-to-last
	 * price for virtual credit sales.
	 */
	int creditPriceIndex = 0;
	/**
	 * Built once, lazily, by rotateProcessingText.
	 */
	private String[] processingMessages;
	PaymentCallback fetcher;
	private Handler handler;
	/**
	 * Read from the intent with a default of 1.0; any other value is copied onto every fetched
	 * price in onSuccess.
	 */
	private double creditsMultiplier;
	String displayString;
	private String priceAmount;
	private String priceCurrency;
	String productName;
	int productType;
	String msisdn;
	
	/**
	 * Code of the fetch failure that led to the widget fallback. It is reset to 0 by a successful
	 * fetch and passed to the widget dialog 13.
	 */
	private int fetchingErrorCode = 0;
	/**
	 * Preference key that finish() stores as true. When it is set, the cancel listeners leave
	 * reported unchanged.
	 */
	String finishKey;
	
	/**
	 * Guards the single status broadcast in finishPayment.
	 */
	boolean reported = false;
	MpService boundService;
	/**
	 * Tags HTTP actions sent through the service; onSent ignores results whose id differs.
	 * reportPaymentAccepted resets it to 0.
	 */
	int activityId;
	
	/**
	 * Bound in onCreate and unbound in onDestroy; its connect callback starts the fetch.
	 */
	private ServiceConnection serviceConnection = new FetcherServiceConnection(this);
	
	
	private View.OnClickListener confirmClickListener;
	
	{
		MpActivity activity = this;

		// Buttons of the confirmation dialog 7, which is dismissed first. Button 4 shows
		// processing and submits the payment; button 5 ends the activity as declined. Any
		// exception ends the flow through onSaved with the current payment, and a null or unpaid
		// message gives a cancelled result there.
		confirmClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View selectedView) {
				try {
					activity.dismissDialog(7);
					switch (selectedView.getId()) {
					case 4:
						activity.showDialog(3);
						Analytics.track("Payment confirmation accepted",
								activity.serviceParams());
						activity.reinitPayment();
						activity.reportPaymentAccepted();
						break;
					case 5:
						activity.finishPayment();
						Analytics.track("Payment confirmation declined",
								activity.serviceParams());
						Analytics.track("Payment declined",
								activity.serviceParams());
						break;
					}
				} catch (Exception exception) {
					Log2.exception(exception);
					activity.onSaved(activity.payment);
				}
			}
		};
	}
	
	private View.OnClickListener dialogClickListener;
	
	{
		MpActivity activity = this;

		// Handles the buttons of payment dialog 2. Id 4 accepts, going through confirmation dialog
		// 7 only when confirmation text or HTML exists. Id 5 declines, 6 opens info, 7 opens the
		// price picker, 1340 goes back to the wrapped app and 11 (the alternative flow) ends unpaid.
		dialogClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View selectedView) {
				try {
					activity.dismissDialog(2);
					int viewId = selectedView.getId();
					switch (viewId) {
					case 1340:
						HashMap params = new HashMap();
						int trialsLeft = activity.getSharedPreferences(
								"mp.wrapped.prefs", 0).getInt(
								"mp.wrapped.tasuta_korrad", 0);
						params.put("trials left", String.valueOf(trialsLeft));
						Analytics.track("Go to app clicked", params);
						activity.finishPayment();
						break;
					case 6:
						activity.showDialog(4);
						Analytics.track("Payment info clicked",
								activity.serviceParams());
						break;
					case 4:
						if ((TextUtils.isEmpty(activity.service.confirmationText))
								&& (TextUtils.isEmpty(activity.service.confirmationHtml))) {
							activity.showDialog(3);
							activity.reinitPayment();
							activity.reportPaymentAccepted();
						} else {
							activity.showDialog(7);
						}
						break;
					case 5:
						Analytics.track("Payment declined",
								activity.serviceParams());
						activity.finishPayment();
						break;
					case 7:
						activity.showDialog(6);
						break;
					case 11:
						activity.finishPayment();
					}
				} catch (Exception exception) {
					Log2.exception(exception);
					activity.onSaved(activity.payment);
				}
			}
		};
	}
	
	/**
	 * Builds the legal text dialog. forDialog is the dialog reopened on cancel: 4 when built as
	 * dialog 5 from the info dialog, or -1 for the buttonless copy opened from a terms link, whose
	 * three button texts are all null.
	 */
	Dialog createDialog(final int forDialog) {
		
		final MpActivity activity = this;

		// Button 5 goes back to the info dialog 4. Button 4 accepts, choosing the first that
		// applies: the action dialog for action type 4 when a builder exists, the confirmation
		// dialog 7 when confirmation text exists, or else processing.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View selectedView) {
				activity.dismissDialog(5);
				switch (selectedView.getId()) {
				case 5:
					activity.showDialog(4);
					break;
				case 4:
					if ((activity.dialogBuilder != null)
							&& (activity.service.getActionType() == 4)) {
						activity.showDialog(1);
					} else {
						if ((TextUtils.isEmpty(activity.service.confirmationText))
								&& (TextUtils.isEmpty(activity.service.confirmationHtml))) {
							activity.showDialog(3);
							activity.reinitPayment();
							activity.reportPaymentAccepted();
						} else {
							activity.showDialog(7);
						}
					}
					break;
				}
			}
		};

		// Action type 4 labels the accept button OK; subscription services relabel it again below.
		String acceptString = "accept_and_buy";

		if (activity.service != null && activity.service.getActionType() == 4) {
			acceptString = "ok";
		}

		String acceptButtonText = LocalizedStrings.getString(this,
				acceptString, new String[0]);

		String declineButtonText = null;

		String backButtonText = null;
		// The decline slot always stays null; a back button appears only when the factory enables
		// it.
		if (activity.viewFactory.showBackButton) {
			backButtonText = LocalizedStrings.getString(this, "back",
					new String[0]);
		}
		String[] buttonTexts = { acceptButtonText, declineButtonText,
				backButtonText };

		if (forDialog == -1) {
			buttonTexts = new String[] { null, null, null };
		}
		Locale locale = LocalizedStrings.getLocale(this);
		String language = locale.getLanguage();
		String legalText = activity.service.localLegal;
		// The English legal text is used when it exists and either no local text exists or the
		// locale's language is English. Otherwise the local text, possibly null, is shown.
		if ((activity.service.englishLegal != null)
				&& ((legalText == null) || ("en".equals(language)))) {
			legalText = activity.service.englishLegal;
		}
		Dialog dialog = this.viewFactory.createButtonDialog(legalText,
				buttonTexts, clickListener);
		dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface cancelledDialog) {
						activity.showDialog(forDialog);
					}
				});
		if (activity.service.subscription) {
			String subscribeText = LocalizedStrings.getString(this,
					"subscribe", new String[0]);
			((Button) dialog.findViewById(4))
					.setText(subscribeText);
		}
		return dialog;
	}

	/**
	 * Both the close button and cancelling finish the activity, so the pending or failed message
	 * dialog is the last screen shown.
	 */
	private Dialog createMessageDialog(String message) {
		final MpActivity activity = this;

		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				activity.finish();
			}
		};
		Dialog dialog = this.viewFactory.createMessageDialog(message,
				closeListener);
		dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface cancelledDialog) {
						activity.finish();
					}
				});
		return dialog;
	}

	/**
	 * Builds the single-choice list for the card state parameter. Row 0 is the not-applicable
	 * entry and row n is CardState.all()[n - 1], with each label shown with only its first letter
	 * in upper case. Choosing a row writes that state's code, or an empty string for row 0, into
	 * the builder's __state__ parameter.
	 */
	private Dialog createCardStateDialog() {
		final MpActivity activity = this;

		CardState[] cardStates = CardState.all();
		String currentValue = null;
		if (dialogBuilder != null) {
			currentValue = dialogBuilder.getParameter("__state__");
		}
		int stateIndex = 0;
		final String[] cardStateNames = new String[cardStates.length + 1];
		String[] cardStateDescriptions = new String[cardStates.length + 1];

		cardStateNames[0] = LocalizedStrings.getString(this,
				"cc_card_state_na", new String[0]);
		int selectedIndex = -1;
		int position = 1;
		for (CardState cardState : cardStates) {
			cardStateNames[position] = (cardState.label.substring(0, 1)
					.toUpperCase() + cardState.label.substring(1)
					.toLowerCase());
			
			if ((selectedIndex == -1) && (currentValue != null) && (currentValue.equalsIgnoreCase(cardState.code))) {
				selectedIndex = position;
			}
			position++;
		}
		// The checked row is the first state whose code matches the stored value, or -1 (none)
		// when nothing matches. Only an empty stored value with no match keeps row 0 checked. For
		// example, a value matching the third state checks row 3.
		if ((selectedIndex != -1) || (currentValue == null) || (!currentValue.equals(""))) {
			stateIndex = selectedIndex;
		}
		CheckedItemAdapter adapter = new CheckedItemAdapter(
				this, cardStateNames, cardStateDescriptions);
		Dialog dialog = new AlertDialog.Builder(this)
				.setSingleChoiceItems(adapter, stateIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface clickedDialog, int which) {
								clickedDialog.dismiss();
								if (activity.dialogBuilder != null) {
									activity.dialogBuilder.putParameter(
											"__state__",
											which > 0 ? CardState
													.all()[(which - 1)].code
													: "");
								}
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface cancelledDialog) {
						activity.removeDialog(16);
					}
				}).create();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Detaches the fetcher, then stops the service only if this activity is still its registered
	 * listener, compared by hash code. A newer instance that has registered itself with the
	 * service is left running.
	 */
	private void releaseService() {
		removeDialog(0);
		if (this.fetcher != null) {
			this.fetcher.onResult(null);
			this.fetcher = null;
		}
		if (this.boundService != null) {
			if (this.boundService.listener != null && this.boundService.listener.hashCode() == this.hashCode()) {
				this.boundService.setListener(null);
				this.boundService.stopSelf();
				this.boundService = null;
			}
		}
	}

	/**
	 * Every 5000 ms, while the dialog shows, the text of view 1 in the processing dialog becomes
	 * the next message: processing2 after 5 s and processing3 after 10 s, after which rotation
	 * stops. For action type 4 the list is empty, so the first text stays. The list is built on
	 * the first call from the service as it was then.
	 */
	private void rotateProcessingText(final Dialog dialog, final int index) {
		final MpActivity activity = this;

		if (this.processingMessages == null) {
			if ((this.service == null)
					|| (this.service.getActionType() != 4)) {
				this.processingMessages = new String[] {
						LocalizedStrings.getString(this, "processing2",
								new String[0]),
						LocalizedStrings.getString(this, "processing3",
								new String[0]) };
			} else {
				this.processingMessages = new String[0];
			}
		}
		this.handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if ((dialog.isShowing())
						&& (index < activity.processingMessages.length)) {
					((TextView) dialog.findViewById(1))
							.setText(activity.processingMessages[index]);
					activity
							.rotateProcessingText(dialog, index + 1);
				}
			}
		}, 5000L);
	}

	/**
	 * Returns a new mutable map on each call, so callers may add their own keys for an analytics
	 * event.
	 */
	final Map serviceParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("service id", this.serviceId);
		return params;
	}

	/**
	 * Replaces payment with a new Message for the selected price, the user and the product. Before
	 * the service is bound it does nothing, which leaves any earlier payment in place. For action
	 * type 4, the price amount and currency from the intent override the fetched price, each only
	 * when given.
	 */
	final void reinitPayment() {
		if (this.boundService == null) {
			return;
		}

		Message.Builder builder = new Message.Builder(this.service);

		builder.applyPaymentInfo(builder.info.getPrice(this.creditPriceIndex));

		builder.setUserId(DeviceInfo.getUserId(this));
		builder.setProduct(this.productName, this.productType);
		// The selected price's product name becomes the title only when neither the intent nor the
		// saved state supplied a display string.
		if (this.displayString == null) {
			this.displayString = this.service.getPrice(this.creditPriceIndex).productName;
		}
		
		if ((this.service.getActionType() == 4)
				&& ((this.priceAmount != null) || (this.priceCurrency != null))) {

			String priceAmount = this.priceAmount;
			String priceCurrency = this.priceCurrency;
			if (priceAmount != null) {
				Message.setPriceAmount(builder.message, priceAmount);
			}
			if (priceCurrency != null) {
				Message.setPriceCurrency(builder.message, priceCurrency);
			}
		}
		
		this.payment = builder.message;
	}

	/**
	 * Submits the current payment to the service's processor together with the service's params
	 * map. It then tracks currency, user, virtual credits, double opt-in and the operator codes.
	 * Nothing happens unless both the bound service and a payment exist.
	 */
	final void reportPaymentAccepted() {
		if (this.boundService == null) {
			return;
		}
		if (this.payment == null) {
			return;
		}
		
		// After this reset, onSent ignores HTTP results tagged with the earlier instance id.
		this.activityId = 0;

		MpService mpService = this.boundService;
		Message message = this.payment;
		mpService.paymentProcessor.onMessage(message, mpService.params);

		Analytics.track("currency", this.payment.priceCurrency);
		Analytics.track("user id", this.payment.userId);
		Analytics.track("virtual credits", Boolean.valueOf(this.service.virtualCreditSales));

		String doubleOptIn = Boolean
				.toString(this.payment.optinStatus != 0);
		StringPair operator = DeviceInfo.getOperator(this);
		String mcc = operator.first;
		String mnc = operator.second;

		Map params = serviceParams();
		params.put("Double opt-in", doubleOptIn);
		params.put("mcc", mcc);
		params.put("mnc", mnc);

		// Action type 4 skips the accepted event; onSuccess submits those payments without showing
		// a payment dialog.
		if (this.service.getActionType() != 4) {
			Analytics.track("Payment accepted", params);
		}
	}

	/**
	 * Ends the flow as cancelled: RESULT_CANCELED with billing status 0, the product name and the
	 * service id. The status broadcast goes out at most once per instance through the reported
	 * flag, which the cancel listeners may set beforehand to suppress it.
	 */
	public final void finishPayment() {
		removeDialog(13);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("com.fortumo.android.result.BILLINGSTATUS", 0);
		resultIntent.putExtra("com.fortumo.android.result.PRODUCT_NAME", this.productName);
		resultIntent.putExtra("com.fortumo.android.result.SERVICE_ID", this.serviceId);
		setResult(RESULT_CANCELED, resultIntent);


		if (!this.reported) {
			Message.broadcastStatus(this, this.serviceId, this.productName, this.productType);
			this.reported = true;
		}

		finish();
	}

	/**
	 * Handles a failed service fetch. A PaymentException's code picks an analytics event and a
	 * localized message; a plain I/O error gets the generic message and records -1. When the
	 * device is online, the widget is enabled and the device is not roaming, the flow switches to
	 * the widget with that code instead of showing the message.
	 */
	@Override
	public final void onFailure(IOException exception) {
		

		this.fetching = false;

		String message = "";
		Map params = new HashMap();

		int errorCode = -1;
		if ((exception instanceof PaymentException)) {
			PaymentException paymentException = (PaymentException) exception;
			errorCode = paymentException.code;
			params.put("Reason", paymentException.getMessage());
			switch (errorCode) {
			case -9:
				Analytics.track("Fetching failed (disabled country)", params);
				message = paymentException.getDetails();
				break;
			// Code 21 tracks its own event, then falls through and shows the exception's own
			// message, as codes 1 and 2 do.
			case 21:
				Analytics.track("Fetching failed (forced widget fallback)", params);
			case 1:
			case 2:
				message = paymentException.getMessage();
				break;
			case 5:
			case 6:
			case 31:
			case 51:
				Analytics.track("Fetching failed (unsupported country)", params);
				message = LocalizedStrings.getString(this,
						"fetching_fail_unsupported_country", new String[0]);
				break;
			case 7:
			case 72:
				Analytics.track("Fetching failed (unsupported network)", params);
				message = LocalizedStrings.getString(this,
						"fetching_fail_unsupported_network", new String[0]);
				break;
			case -2:
				params.put("Reason", paymentException.getDetails());
				Analytics.track("Fetching failed (no data)", params);
				message = LocalizedStrings.getString(this, "fetching_fail_no_data",
						new String[0]);
				break;
			// -74 shows the no-data message without any analytics event.
			case -74:
				message = LocalizedStrings.getString(this, "fetching_fail_no_data",
						new String[0]);
				break;
			case -72:
				Analytics.track("Fetching failed (airplane mode)", params);
				message = LocalizedStrings.getString(this,
						"fetching_fail_airplane_mode_enabled", new String[0]);
				break;
			default:
				params.put("Reason", paymentException.getDetails());
				Analytics.track("Fetching failed (generic)", params);
				message = LocalizedStrings.getString(this,
						"fetching_fail_generic", new String[0]);
			}

			Log2.info("Service fetch failed: "
					+ paymentException.getDetails(), paymentException);

		} else {
			params.put("Reason", "IO error: " + exception.getMessage());
			Analytics.track("Fetching failed (generic)", params);
			message = LocalizedStrings.getString(this, "fetching_fail_generic",
					new String[0]);
			Log2.warn("Service fetch failed", exception);
		}

		new StringBuilder().append("onServiceFetchFailure wutlar: ").append(params.toString());
		

		if ((DeviceInfo.isOnline(this)) && (PaymentWidget.enabled) && (!DeviceInfo.isRoaming())) {
			// The widget's service info replaces any fetched one, and startServiceFetch then opens
			// dialog 13 for it.
			this.service = PaymentWidget.createServiceInfo(this.serviceId, this.appSecret);

			this.fetchingErrorCode = errorCode;

			startServiceFetch();
		} else {
			// When offline, roaming or with the widget disabled, the message appears in a short
			// toast and the activity ends with status 0.
			removeDialog(0);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			finishWithError();
		}
	}

	/**
	 * Installs the fetched service and picks the next screen. Action type 3 goes straight to the
	 * widget flow. Otherwise the service is started with the description in its intent. Then
	 * virtual credit sales with product type 1 end at once, action type 4 shows processing and
	 * submits without asking, any other type with prices shows the payment dialog 2, and a service
	 * with no prices ends with an error.
	 */
	@Override
	public final void onSuccess(ServiceInfo serviceInfo) {
		
		this.service = serviceInfo;
		this.fetching = false;
		this.fetchingErrorCode = 0;

		removeDialog(0);

		if (serviceInfo.getActionType() == 3) {
			startServiceFetch();
			return;
		}

		if (this.creditsMultiplier != 1.0D) {
			Log2.info(String.format(
					"Set credits multiplier to %.2f",
					new Object[] { Double.valueOf(this.creditsMultiplier) }));
			// The multiplier is written onto each Price object returned by getPrice, so a value of
			// 2.0 is part of the bundle passed to the service below.
			for (int i = 0; i < serviceInfo.prices.size(); i++) {
				serviceInfo.getPrice(i).creditsMultiplier = this.creditsMultiplier;
			}
		}
		startService(
				new Intent(this, MpService.class).putExtra(
						"com.fortumo.android.extra.SERVICE",
						serviceInfo.toBundle()));

		if (serviceInfo.virtualCreditSales) {
			// The second-to-last price is preselected: five prices select index 3, and one price
			// selects index 0.
			this.creditPriceIndex = Math.max(0, serviceInfo.prices.size() - 2);
		}

		if ((serviceInfo.virtualCreditSales) && (this.productType == 1)) {
			Log2.warn("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
			Toast.makeText(
					this,
					"Could not make payment since non-consumable payments are not supported for services with virtual credit sales",
					Toast.LENGTH_LONG).show();
			// onSaved with a null or unpaid message ends the activity as cancelled.
			onSaved(this.payment);
		} else if (serviceInfo.prices.size() > 0) {
			if (serviceInfo.getActionType() == 4) {
				showDialog(3);
				reinitPayment();
				final MpActivity activity = this;
				
				// reportPaymentAccepted runs 500 ms later on the handler, after reinitPayment has
				// built the message and dialog 3 is up.
				this.handler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						activity.reportPaymentAccepted();
					}
				}, 500L);
			} else {
				Log2.info("Show payment dialog");
				// The reverse button order feature receives the service's enabled flag as the
				// string "true" or "false" before dialog 2 is built.
				this.viewFactory.setFeature(
						"DialogFactory.FEATURE_REVERSE_BUTTON_ORDER",
						String.valueOf(serviceInfo.enabled));
				removeDialog(0);
				showDialog(2);
				Analytics.track("Payment dialog displayed", serviceParams());
			}
		} else {
			new StringBuilder().append("Price count is ").append(serviceInfo.prices.size());
			finishWithError();
		}
	}

	/**
	 * Routes the result of an HTTP action. A next action becomes the service's tracker and the
	 * action dialog closes. A redirect closes the dialog: for status 2 it reopens the dialog with
	 * the redirect as the __success__ parameter, otherwise the redirect is toasted and the
	 * activity finishes. A next URL is reported to the builder as an error and toasted. With none
	 * of these, a message finishes the activity, while no message reports a network error to the
	 * builder.
	 */
	@Override
	public final void onSent(HttpAction action, Message message, int activityId) {
		
		// Results sent under a different instance id are dropped; reportPaymentAccepted changes
		// the id when it submits.
		if (this.activityId != activityId) {
			return;
		}
		removeDialog(0);
		if (action.nextAction != null) {
			if (this.dialogBuilder != null) {
				this.dialogBuilder.onDismiss();
			}
			removeDialog(1);
			this.boundService.setTracker(action.nextAction);
			return;
		}
		if (action.redirectUrl != null) {
			if (this.dialogBuilder != null) {
				this.dialogBuilder.onDismiss();
			}
			removeDialog(1);
			if (this.payment.billingStatus == 2) {
				if (this.dialogBuilder != null) {
					this.dialogBuilder.getParameters().put("__success__",
							action.redirectUrl);
					showDialog(1);
				}
			} else {
				Toast.makeText(this, action.redirectUrl, Toast.LENGTH_LONG)
						.show();
				finish();
			}
		} else {
			if (action.nextUrl != null) {
				if (this.dialogBuilder != null) {
					this.dialogBuilder.onError(action.nextUrl);
				}
				Toast.makeText(this, action.nextUrl, Toast.LENGTH_LONG)
						.show();
			} else {
				if (message != null) {
					if (this.dialogBuilder != null) {
						this.dialogBuilder.onDismiss();
					}
					finish();
				} else {
					if (this.dialogBuilder != null) {
						this.dialogBuilder.onError("network");
					}
				}
			}

		}

	}

	/**
	 * Final result path, run on the main thread. Status 0 or a null message ends through
	 * finishPayment as cancelled. Any other status returns RESULT_OK with the message's ids,
	 * product and payment code. Status 2 with service info adds the price and, for virtual
	 * credits, the credit name and amount. Status 2 toasts a success text. Status 1 shows the
	 * pending dialog 8 when pending text is enabled or no service info exists, and otherwise
	 * finishes. Status 3 shows the failed dialog 9, which then keeps the activity open until it
	 * closes.
	 */
	@Override
	public final void onSaved(final Message message) {


		removeDialog(3);

		if (message != null) {
			Analytics.track("message status",
					Integer.toString(message.billingStatus));
		}
		final MpActivity activity = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				int finalStatus = 0;

				if (message == null)
					finalStatus = 0;
				else {
					finalStatus = message.billingStatus;
				}
				if (finalStatus == 0) {
					activity.finishPayment();
					return;
				}
				Intent resultIntent = new Intent();
				resultIntent.putExtra("com.fortumo.android.result.SERVICE_ID",
						message.serviceId);
				resultIntent.putExtra("com.fortumo.android.result.BILLINGSTATUS",
						finalStatus);
				resultIntent.putExtra("com.fortumo.android.result.MESSAGEID",
						message.id);

				resultIntent.putExtra(
						"com.fortumo.android.result.PRODUCT_NAME",
						message.product);
				resultIntent.putExtra(
						"com.fortumo.android.result.PRODUCT_TYPE",
						message.productType);
				resultIntent.putExtra("com.fortumo.android.result.USER_ID",
						message.userId);
				resultIntent.putExtra(
						"com.fortumo.android.result.PAYMENT_CODE",
						message.requestId);
				if (activity.service != null && finalStatus == 2) {
					resultIntent.putExtra(
							"com.fortumo.android.result.PRICE_CURRENCY",
							message.priceCurrency);
					resultIntent.putExtra(
							"com.fortumo.android.result.PRICE_AMOUNT",
							message.priceAmount);
					if (activity.service.virtualCreditSales) {
						resultIntent.putExtra(
								"com.fortumo.android.result.CREDIT_NAME",
								message.creditName);
						resultIntent
								.putExtra(
										"com.fortumo.android.result.CREDIT_AMOUNT",
										message.creditAmount);
					}
				}
				activity.setResult(RESULT_OK, resultIntent);
				String toastText = null;
				// Action type 4 gets neither a toast nor a status dialog.
				if ((activity.service != null)
						&& (activity.service.getActionType() == 4)) {
					// do not show toast message
				} else {
					switch (finalStatus) {
					case 2:
						if (activity.service != null) {
							// For example, amount 1.99 and currency EUR give "1.99 EUR". With
							// virtual credits, the product text becomes the credit amount and name
							// instead.
							String priceText = message.priceAmount + " "
									+ message.priceCurrency;
							Intent startIntent = activity.getIntent();
							String productText = startIntent
									.getStringExtra("com.fortumo.android.extra.DISPLAY_STRING");
							if (activity.service.virtualCreditSales) {
								productText = message.creditAmount + " "
										+ message.creditName;
							}
							if (!TextUtils.isEmpty(productText)) {
								toastText = String
										.format(LocalizedStrings.getString(
												activity,
												"payment_success_product",
												new String[0]), new Object[] {
												priceText, productText });
							} else {
								toastText = String
										.format(LocalizedStrings.getString(
												activity,
												"payment_success",
												new String[0]), new Object[] { priceText });
							}
						} else {
							toastText = LocalizedStrings.getString(activity,
									"nonconsumable_already_purchased",
									new String[0]);
						}
						break;
					case 1:
						if ((activity.service == null)
								|| (activity.service.enablePendingText)) {
							activity.showDialog(8);
						} else {
							activity.finish();
						}
						break;
					case 3:
						activity.showDialog(9);
						break;
					}
				}
				Log2.info(toastText);
				if (toastText != null) {
					Toast.makeText(activity, toastText, Toast.LENGTH_LONG)
							.show();
				}
				activity.releaseService();
				if ((finalStatus != 1) && (finalStatus != 3)) {
					activity.finish();
				}
			}
		});
	}

	/**
	 * Shows a payment error as a long toast and leaves the current dialogs as they are. Codes -73
	 * and -2 map to the connection error text, -72 to the airplane mode text, and every other code
	 * to the unknown error text.
	 */
	@Override
	public final void onFailure(PaymentException ex) {
		String messageKey = "cc_unknown_error";

		switch (ex.code) {
		case -73:
		case -2:
			messageKey = "cc_connection_error";
			break;
		case -72:
			messageKey = "fetching_fail_airplane_mode_enabled";
		}

		Toast.makeText(this, LocalizedStrings.getString(this, messageKey, new String[0]),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Installs the action dialog builder from the service and shows its dialog. Removing dialog 1
	 * before showing it makes onCreateDialog build it again from the new builder rather than reuse
	 * a cached one. For action type 4 the processing dialog is closed first.
	 */
	@Override
	public final void onStatus(BaseBillingDialog builder) {

		this.dialogBuilder = builder;

		int logoResId = getIntent().getIntExtra(
				"com.fortumo.android.extra.LOGO_RESOURCE_ID", -1);
		if (logoResId != -1) {
			this.dialogBuilder.setDialogTheme(logoResId);
		}
		
		if (this.service.getActionType() == 4) {
			removeDialog(3);
		}
		removeDialog(1);
		showDialog(1);
	}

	/**
	 * Ends with status 0 like finishPayment, but with RESULT_OK and the product type, and it
	 * always broadcasts the status whatever the reported flag says.
	 */
	public final void finishWithError() {
		removeDialog(13);
		Intent resultIntent = new Intent()
				.putExtra("com.fortumo.android.result.PRODUCT_NAME",
						this.productName)
				.putExtra("com.fortumo.android.result.BILLINGSTATUS", 0)
				.putExtra("com.fortumo.android.result.PRODUCT_TYPE",
						this.productType);
		setResult(RESULT_OK, resultIntent);
		Message.broadcastStatus(this, this.serviceId, this.productName, this.productType);
		finish();
	}

	/**
	 * Every exit path reaches this method, so a caller-given finish key is stored as true in the
	 * shared preferences before the activity closes.
	 */
	@Override
	public void finish() {
		if (this.finishKey != null) {
			SharedPreferences.Editor editor = getSharedPreferences(
					"com.fortumo.android.PREFS", 0).edit();
			editor.putBoolean(this.finishKey, true);
			PrefsUtil.save(editor);
		}
		super.finish();
	}

	/**
	 * Enters the widget flow. It adds a zero-amount EUR price to the current service info, then
	 * builds a Message for it and saves it to the database. Finally it shows the widget dialog 13,
	 * which receives that message.
	 */
	private void startServiceFetch() {
		Price price = new Price();
		price.code = "0";
		price.creditsAmount = "0";
		price.currency = "EUR";
		price.amount = "0.00";
		price.vatIncluded = true;
		price.keyword = "unknown";
		price.shortcode = "unknown";
		this.service.addPrice(price);
		Message.Builder builder = new Message.Builder(this.service);
		builder.setUserId(DeviceInfo.getUserId(this));
		builder.setProduct(this.productName, this.productType);
		builder.applyPaymentInfo(price);
		this.payment = builder.message;

		DatabaseManager databaseManager = DatabaseManager
				.getInstance(getApplicationContext());
		SQLiteDatabase database = databaseManager
				.getDatabase();
		this.payment.save(database);
		databaseManager.closeDatabase();
		showDialog(13);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Reads the purchase from the intent and, after a recreation, from the saved bundle, then
	 * binds MpService. After a configuration change it takes over the retained fetcher, payment
	 * and instance id. Without a retained instance, the service id and secret always come from the
	 * intent, replacing any saved values. The loading dialog 0 is shown only while no service info
	 * is known.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		getWindow().setBackgroundDrawable(new ColorDrawable(0xc1000000));

		super.onCreate(savedInstanceState);


		Analytics.init(this);

		// Each new instance takes the next counter value; a retained instance overwrites it below.
		this.activityId = (instanceCounter++);

		this.viewFactory = new UiFactory(this);
		try {
			this.handler = new Handler();
			if (savedInstanceState != null) {
				this.displayString = savedInstanceState
						.getString("com.fortumo.android.extra.DISPLAY_STRING");
			}
			if (this.displayString == null) {
				this.displayString = getIntent().getStringExtra(
						"com.fortumo.android.extra.DISPLAY_STRING");
			}
			this.priceAmount = getIntent().getStringExtra(
					"com.fortumo.android.extra.PRICE_AMOUNT");
			this.priceCurrency = getIntent().getStringExtra(
					"com.fortumo.android.extra.PRICE_CURRENCY");
			this.productName = getIntent().getStringExtra(
					"com.fortumo.android.extra.PRODUCT_NAME");
			this.productType = getIntent().getIntExtra(
					"com.fortumo.android.extra.PRODUCT_TYPE", 0);
			this.creditsMultiplier = getIntent().getDoubleExtra(
					"com.fortumo.android.extra.CREDITS_MULT", 1.0D);
			this.finishKey = getIntent().getStringExtra(
					"com.fortumo.android.extra.UI_FINISH_KEY");
			this.msisdn = getIntent().getStringExtra(
					"com.fortumo.android.extra.MSISDN");
			// A phone number from the device is used only when the intent gives none and the
			// device value is non-empty. A saved state value replaces both below, even when it is
			// null.
			if (this.msisdn == null) {
				String msisdn = DeviceInfo.getMsisdn(this);
				if (!TextUtils.isEmpty(msisdn)) {
					this.msisdn = msisdn;
				}
			}

			if (savedInstanceState != null) {
				this.fetching = savedInstanceState.getBoolean(
						"com.fortumo.android.key.FETCHING");
				this.fetchingErrorCode = savedInstanceState.getInt(
						"com.fortumo.android.key.FETCHING_ERROR_CODE", 0);
				this.serviceId = savedInstanceState
						.getString("com.fortumo.android.extra.SERVICE_ID");
				this.appSecret = savedInstanceState
						.getString("com.fortumo.android.extra.APP_SECRET");
				this.msisdn = savedInstanceState
						.getString("com.fortumo.android.extra.MSISDN");

				Bundle serviceBundle = savedInstanceState.getBundle(
						"com.fortumo.android.bundle.SERVICE");
				if (serviceBundle != null) {
					this.service = new ServiceInfo(this, serviceBundle);
				}

				this.creditPriceIndex = savedInstanceState.getInt(
						"com.fortumo.android.key.CREDIT_PRICE_INDEX");

				Bundle actionDialogBuilder = savedInstanceState.getBundle(
						"com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
				// The saved builder type picks the class: "CCB" restores a card builder bound to
				// the restored service, while "DCB" and any other or missing type restore an
				// InputDialog.
				if (actionDialogBuilder != null) {
					ServiceInfo restoredService = this.service;
					String actionType = actionDialogBuilder.getString("com.fortumo.android.key.ATYPE");
					BaseBillingDialog restoredBuilder;
					if (actionType != null && actionType.equals("CCB")) {
						restoredBuilder = new CcbActionDialogBuilder(this, restoredService, actionDialogBuilder);
					} else if (actionType != null && actionType.equals("DCB")) {
						restoredBuilder = new InputDialog(actionDialogBuilder);
					} else {
						restoredBuilder = new InputDialog(actionDialogBuilder);
					}
					this.dialogBuilder = restoredBuilder;
				}
			}
			Analytics.track("product name", this.productName);
			Analytics.track("product type", Integer.valueOf(this.productType));
			Analytics.track("price amount", this.priceAmount);
			Analytics.track("price currency", this.priceCurrency);
			Analytics.track("display string", this.displayString);
			Analytics
					.track("multiplier", Double.toString(this.creditsMultiplier));

			Intent serviceIntent = new Intent(this, MpService.class);
			ServiceConnection connection = this.serviceConnection;

			// Binding creates the service when needed, and FetcherServiceConnection then starts
			// the fetch.
			bindService(serviceIntent, connection,
					BIND_AUTO_CREATE);

			Object lastInstance = getLastNonConfigurationInstance();
			if ((lastInstance != null) && ((lastInstance instanceof RetainedState))) {
				RetainedState retainedState = (RetainedState) lastInstance;
				
				new StringBuilder()
						.append("serviceFetcher null? ")
						.append(retainedState.fetcher == null);
				new StringBuilder().append("message null? ")
						.append(retainedState.payment == null);

				// The retained fetcher is pointed at this instance, so its results reach the new
				// activity.
				if (retainedState.fetcher != null) {
					this.fetcher = retainedState.fetcher;
					this.fetcher.onResult(this);
				}
				this.payment = retainedState.payment;
				this.activityId = retainedState.instanceId;
			} else {
				this.fetching = false;
				this.serviceId = getIntent().getStringExtra(
						"com.fortumo.android.extra.SERVICE_ID");
				this.appSecret = getIntent().getStringExtra(
						"com.fortumo.android.extra.APP_SECRET");
			}

		} catch (Exception e) {
			Log2.exception(e);
			onSaved(this.payment);
		}
		HttpTask.userAgent = new WebView(this).getSettings().getUserAgentString();
		if (this.service == null) {
			showDialog(0);
		}
	}

	/**
	 * Builds each numbered dialog the first time it is shown. Ids: 0 loading, 1 action dialog from
	 * the builder, 2 payment, 3 processing, 4 info, 5 legal text, 6 price picker, 7 confirmation,
	 * 8 pending, 9 failed, 13 widget and 16 card state. Every dialog built here gets the
	 * search-key listener, ignores outside touches and resizes for the keyboard. An unknown id, or
	 * id 1 without a builder, goes to the superclass.
	 */
	@Override
	public Dialog onCreateDialog(int dialogId) {
		
		String message = null;

		Dialog dialog = null;
		
		if (dialogId == 0) {
			
			dialog = this.viewFactory.createLoadingDialog(LocalizedStrings
					.getString(this, "loading", new String[0]));
			dialog.setCancelable(true);
			dialog
					.setOnCancelListener(new FetchCancelListener(this));
		} else if (dialogId == 2) {
			
			// Feature values are set on the factory before the layout below reads
			// factory.footerText and factory.altButtonText.
			this.viewFactory.setFeature(
					"DialogFactory.FEATURE_FOOTER_TEXT",
					this.service.footer);
			this.viewFactory.setFeature(
					"DialogFactory.FEATURE_ALT_BUTTON_TEXT",
					this.service.alternativeFlow);
			Drawable icon = null;

			// A logo resource from the intent replaces the default cart icon; -1 means none was
			// given.
			int logoResId = getIntent().getIntExtra("com.fortumo.android.extra.LOGO_RESOURCE_ID", -1);
			boolean useCustomIcon = logoResId != -1;
			if (useCustomIcon) {
				icon = getResources().getDrawable(logoResId);
			} else {
				icon = LocalizedStrings.getDrawable(this,
						"cart");
			}
			
			Analytics.track("custom icon", Boolean.valueOf(useCustomIcon));

			UiFactory factory = this.viewFactory;
			String titleText = this.displayString;
			View.OnClickListener listener = this.dialogClickListener;

			// Children are placed by id: spinner 7 at the top, icon 10 below it, pay text 8 and
			// phone bill text 1 beside the icon, then the accept button frame 103, the wrapper
			// block 1337, footer divider 101 and footer text 102, then info 6, alternative 11 and
			// the powered-by image. onPrepareDialog and dialogClickListener find views by these
			// same ids, so the ids must stay distinct.
			RelativeLayout content = new RelativeLayout(factory.context);
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
			contentParams.setMargins(factory.dp(12), factory.dp(12), factory.dp(12), factory.dp(10));
			content.setLayoutParams(contentParams);

			Button spinnerButton = factory.createSpinnerButton();
			RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			spinnerParams.bottomMargin = factory.dp(10);
			spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			spinnerButton.setLayoutParams(spinnerParams);
			spinnerButton.setId(7);
			spinnerButton.setContentDescription("cd_spinner");
			// The price spinner starts hidden; onPrepareDialog shows it only for virtual credit
			// sales.
			spinnerButton.setVisibility(View.GONE);
			spinnerButton.setOnClickListener(listener);

			ImageView iconView = new ImageView(factory.context);
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iconParams.addRule(RelativeLayout.BELOW, 7);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iconView.setId(10);
			iconView.setContentDescription("cd_icon");
			iconParams.setMargins(0, factory.dp(2), factory.dp(12), 0);
			iconView.setLayoutParams(iconParams);
			iconView.setImageDrawable(icon);

			TextView payTextView = new TextView(factory.context);
			RelativeLayout.LayoutParams payTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			payTextParams.addRule(RelativeLayout.ALIGN_TOP, 10);
			payTextParams.addRule(RelativeLayout.RIGHT_OF, 10);
			payTextParams.setMargins(0, factory.dp(-4), 0, 0);
			payTextView.setLayoutParams(payTextParams);
			payTextView.setId(8);
			payTextView.setContentDescription("cd_pay_text");
			payTextView.setTextSize(factory.scaleTextSize(18.0F));
			payTextView.setTypeface(Typeface.DEFAULT_BOLD);
			payTextView.setTextColor(Color.WHITE);
			payTextView.setText(LocalizedStrings.getString(factory.context, "pay", new String[0]));

			TextView phoneBillTextView = new TextView(factory.context);
			RelativeLayout.LayoutParams phoneBillParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			phoneBillParams.addRule(RelativeLayout.BELOW, 8);
			phoneBillParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
			phoneBillTextView.setLayoutParams(phoneBillParams);
			phoneBillTextView.setId(1);
			phoneBillTextView.setContentDescription("cd_phone_bill_text");
			phoneBillTextView.setText(LocalizedStrings.getString(factory.context, "phone_bill", new String[0]));
			phoneBillTextView.setTextSize(factory.scaleTextSize(12.0F));
			phoneBillTextView.setTextColor(-5592406);

			FrameLayout buttonFrame = new FrameLayout(factory.context);
			RelativeLayout.LayoutParams buttonFrameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonFrameParams.addRule(RelativeLayout.BELOW, 1);
			buttonFrameParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
			buttonFrameParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
			buttonFrameParams.setMargins(0, factory.dp(12), 0, factory.dp(12));
			buttonFrame.setId(103);
			buttonFrame.setLayoutParams(buttonFrameParams);

			Button acceptButton = factory.createPrimaryButton();
			int acceptVerticalPadding = factory.dp(10);
			int acceptHorizontalPadding = factory.dp(16);
			acceptButton.setPadding(acceptHorizontalPadding, acceptVerticalPadding,
					acceptHorizontalPadding, acceptVerticalPadding);
			acceptButton.setId(4);
			acceptButton.setContentDescription("cd_accept_button");
			acceptButton.setOnClickListener(listener);
			acceptButton.setText(LocalizedStrings.getString(factory.context, "accept_and_buy", new String[0]));
			buttonFrame.addView(acceptButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT));

			LinearLayout wrapperView = new LinearLayout(factory.context);
			RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(-1, -2);
			wrapperParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			wrapperParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			wrapperParams.addRule(RelativeLayout.BELOW, 103);
			wrapperView.setLayoutParams(wrapperParams);
			wrapperView.setId(1337);
			wrapperView.setContentDescription("wrapperView");

			LinearLayout wrapperElements = new LinearLayout(factory.context);
			wrapperElements.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			wrapperElements.setContentDescription("wrapperUiElements");

			ImageView wrapperDivider = new ImageView(factory.context);
			wrapperDivider.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
			wrapperDivider.setId(1338);
			wrapperDivider.setContentDescription("WrapperDeli");
			wrapperDivider.setImageDrawable(new ColorDrawable(-11711155));

			RelativeLayout wrapperRow = new RelativeLayout(factory.context);
			wrapperRow.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));

			TextView wrapperText = new TextView(factory.context);
			wrapperText.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
			wrapperText.setId(1339);
			wrapperText.setTextSize(factory.scaleTextSize(14.0F));
			wrapperText.setTextColor(-1);
			wrapperText.setSingleLine(false);

			SharedPreferences wrappedPrefs = factory.context.getSharedPreferences("mp.wrapped.prefs", 0);
			String appName = wrappedPrefs.getString("mp.wrapped.appName", "");
			String continueText;
			// The wrapper text depends on the stored mode. Mode 0 shows the count from
			// mp.wrapped.tasuta_korrad, mode 1 the time left until mp.wrapped.lopp_aeg, mode 2 the
			// minutes in mp.wrapped.aega_jaeaenud, and any other mode an empty string.
			switch (wrappedPrefs.getInt("mp.wrapped.mode", 0)) {
			case 0: {
				int trialsLeft = wrappedPrefs.getInt("mp.wrapped.tasuta_korrad", 0);
				String format = LocalizedStrings.getString(factory.context, "wrap_continue", new String[0]);
				continueText = String.format(format, new Object[] { appName, Integer.valueOf(trialsLeft) });
				break;
			}
			case 1: {
				// A missing end time defaults to now, leaving about zero, which shows as 0 with
				// the singular minute unit.
				long remaining = wrappedPrefs.getLong("mp.wrapped.lopp_aeg", System.currentTimeMillis())
						- System.currentTimeMillis();
				// EnumSet lists units from NANOSECONDS up to DAYS, so the reversed list starts at
				// DAYS. Example: 90,061,000 ms gives 1 day and leaves 3,661,000, then 1 hour, then
				// 1 minute. The text becomes "1 day, 1 hour" with singular units, since only
				// values above 1 take the plural.
				List<TimeUnit> units = new ArrayList<TimeUnit>(EnumSet.allOf(TimeUnit.class));
				Collections.reverse(units);
				Map<TimeUnit, Long> parts = new LinkedHashMap<TimeUnit, Long>();
				// split the remaining time from the largest unit down
				for (TimeUnit unit : units) {
					long amount = unit.convert(remaining, TimeUnit.MILLISECONDS);
					remaining -= unit.toMillis(amount);
					parts.put(unit, Long.valueOf(amount));
				}
				long days = parts.get(TimeUnit.DAYS).longValue();
				long hours = parts.get(TimeUnit.HOURS).longValue();
				long minutes = parts.get(TimeUnit.MINUTES).longValue();
				String dayUnit;
				if (days > 1L) {
					dayUnit = LocalizedStrings.getString(factory.context, "days", new String[0]);
				} else {
					dayUnit = LocalizedStrings.getString(factory.context, "day", new String[0]);
				}
				String hourUnit;
				if (hours > 1L) {
					hourUnit = LocalizedStrings.getString(factory.context, "hours", new String[0]);
				} else {
					hourUnit = LocalizedStrings.getString(factory.context, "hour", new String[0]);
				}
				String minuteUnit;
				if (minutes > 1L) {
					minuteUnit = LocalizedStrings.getString(factory.context, "minutes", new String[0]);
				} else {
					minuteUnit = LocalizedStrings.getString(factory.context, "minute", new String[0]);
				}
				String timeLeft;
				// Days are shown with hours, hours with minutes, and otherwise minutes alone;
				// smaller units are dropped.
				if (days > 0L) {
					timeLeft = String.format("%s %s, %s %s", Long.valueOf(days), dayUnit, Long.valueOf(hours), hourUnit);
				} else if (hours > 0L) {
					timeLeft = String.format("%s %s, %s %s", Long.valueOf(hours), hourUnit, Long.valueOf(minutes), minuteUnit);
				} else {
					timeLeft = String.format("%s %s", Long.valueOf(minutes), minuteUnit);
				}
				String format = LocalizedStrings.getString(factory.context, "wrap_continue_time", new String[0]);
				continueText = String.format(format, new Object[] { appName, timeLeft });
				break;
			}
			case 2: {
				int minutesLeft = wrappedPrefs.getInt("mp.wrapped.aega_jaeaenud", 1);
				continueText = String.format(
						LocalizedStrings.getString(factory.context, "wrap_continue_minutes", new String[0]),
						appName, Integer.valueOf(minutesLeft));
				break;
			}
			default:
				continueText = "";
				break;
			}
			wrapperText.setText(continueText);
			wrapperRow.addView(wrapperText);

			// The go-to-app button gets its own gradient background: the pressed state reverses
			// the gradient's direction, while the focused and normal states look the same.
			Button goToAppButton = new Button(factory.context);
			int cornerRadius = factory.dp(3);
			GradientDrawable normalBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { -3028535, -7040366 });
			normalBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			normalBackground.setDither(true);
			float radius = cornerRadius;
			normalBackground.setCornerRadius(radius);
			normalBackground.setStroke(1, -7040366);
			GradientDrawable focusedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { -3028535, -7040366 });
			focusedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			focusedBackground.setDither(true);
			focusedBackground.setCornerRadius(radius);
			focusedBackground.setStroke(1, -7040366);
			GradientDrawable pressedBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { -3028535, -7040366 });
			pressedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			pressedBackground.setDither(true);
			pressedBackground.setCornerRadius(radius);
			pressedBackground.setStroke(1, -7040366);
			StateListDrawable buttonBackground = new StateListDrawable();
			buttonBackground.addState(new int[] { android.R.attr.state_focused }, focusedBackground);
			buttonBackground.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
			buttonBackground.addState(new int[0], normalBackground);
			goToAppButton.setBackgroundDrawable(buttonBackground);
			int[][] stateSets = { { android.R.attr.state_focused }, { android.R.attr.state_pressed }, new int[0] };
			goToAppButton.setTextColor(new ColorStateList(stateSets, new int[] { -1, -1, -1 }));
			goToAppButton.setTypeface(Typeface.DEFAULT_BOLD);
			goToAppButton.setTextSize(factory.scaleTextSize(14.0F));
			goToAppButton.setSingleLine(false);
			goToAppButton.setShadowLayer(1.0F, 0.0F, 1.0F, -1442840576);
			int goToAppVerticalPadding = factory.dp(11) - 1;
			int goToAppHorizontalPadding = factory.dp(10);
			goToAppButton.setPadding(goToAppHorizontalPadding, goToAppVerticalPadding,
					goToAppHorizontalPadding, goToAppVerticalPadding);
			RelativeLayout.LayoutParams goToAppParams = new RelativeLayout.LayoutParams(-2, -2);
			goToAppParams.addRule(RelativeLayout.BELOW, 1339);
			goToAppParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			buttonFrameParams.setMargins(0, factory.dp(12), 0, factory.dp(12));
			goToAppParams.setMargins(factory.dp(2), 0, factory.dp(4), 0);
			goToAppButton.setLayoutParams(goToAppParams);
			goToAppButton.setId(1340);
			goToAppButton.setOnClickListener(listener);
			goToAppButton.setText(LocalizedStrings.getString(factory.context, "go_to_app", new String[0]));
			goToAppButton.setSingleLine(true);
			wrapperRow.addView(goToAppButton);

			LinearLayout.LayoutParams wrapperRowParams = new LinearLayout.LayoutParams(-1, -2);
			int wrapperRowMargin = factory.dp(12);
			wrapperRowParams.setMargins(0, wrapperRowMargin, 0, wrapperRowMargin);
			wrapperRow.setLayoutParams(wrapperRowParams);
			wrapperElements.setOrientation(LinearLayout.VERTICAL);
			wrapperElements.addView(wrapperDivider);
			wrapperElements.addView(wrapperRow);
			wrapperView.addView(wrapperElements);
			// The whole wrapper block, including the go-to-app button 1340 that
			// dialogClickListener handles, is built hidden.
			wrapperElements.setVisibility(View.GONE);

			ImageView footerDivider = new ImageView(factory.context);
			RelativeLayout.LayoutParams footerDividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			footerDividerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			footerDividerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			footerDividerParams.addRule(RelativeLayout.BELOW, 1337);
			footerDivider.setId(101);
			footerDivider.setImageDrawable(new ColorDrawable(-11711155));
			footerDivider.setLayoutParams(footerDividerParams);

			TextView footerTextView = new TextView(factory.context);
			RelativeLayout.LayoutParams footerTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			footerTextParams.addRule(RelativeLayout.BELOW, 101);
			footerTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			footerTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			footerTextView.setId(102);
			footerTextView.setLayoutParams(footerTextParams);
			footerTextView.setTextSize(factory.scaleTextSize(14.0F));
			footerTextView.setTextColor(-5592406);
			footerTextView.setMovementMethod(LinkMovementMethod.getInstance());
			// An empty footer hides the text view; otherwise the footer is rendered as HTML with
			// clickable links.
			if (TextUtils.isEmpty(factory.footerText)) {
				footerTextView.setVisibility(View.GONE);
			} else {
				footerTextView.setText(Html.fromHtml(factory.footerText));
			}

			Button infoButton = factory.createLinkButton();
			RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			infoParams.addRule(RelativeLayout.BELOW, 102);
			infoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			infoParams.topMargin = factory.dp(10);
			infoButton.setId(6);
			infoButton.setContentDescription("cd_info_button");
			infoButton.setText(LocalizedStrings.getString(factory.context, "info", new String[0]));
			infoButton.setOnClickListener(listener);
			infoButton.setLayoutParams(infoParams);

			Button altButton = factory.createLinkButton();
			RelativeLayout.LayoutParams altParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			altParams.addRule(RelativeLayout.ALIGN_TOP, 6);
			altParams.addRule(RelativeLayout.RIGHT_OF, 6);
			altParams.leftMargin = factory.dp(20);
			altButton.setId(11);
			altButton.setOnClickListener(listener);
			altButton.setLayoutParams(altParams);

			ImageView poweredByView = new ImageView(factory.context);
			RelativeLayout.LayoutParams poweredByParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			poweredByParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			poweredByParams.addRule(RelativeLayout.BELOW, 102);
			poweredByParams.topMargin = factory.dp(12);
			poweredByView.setLayoutParams(poweredByParams);
			poweredByView.setImageDrawable(LocalizedStrings.getDrawable(factory.context, "powered"));

			content.addView(spinnerButton);
			content.addView(iconView);
			content.addView(payTextView);
			content.addView(phoneBillTextView);
			content.addView(buttonFrame);
			content.addView(wrapperView);
			content.addView(footerDivider);
			content.addView(footerTextView);
			content.addView(infoButton);
			// The alternative-flow button is added only when a label exists.
			if (!TextUtils.isEmpty(factory.altButtonText)) {
				new StringBuilder().append("Alttext: ").append(factory.altButtonText);
				altButton.setText(factory.altButtonText);
				content.addView(altButton);
			}
			content.addView(poweredByView);

			MaxWidthLayout container = new MaxWidthLayout(factory.context);
			// The dialog's width is capped at 560 dp, and the title bar with the display string
			// appears only when a display string is known.
			container.maxWidth = factory.dp(560);
			container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.setOrientation(LinearLayout.VERTICAL);
			if (titleText != null) {
				TextView titleView = new TextView(factory.context);
				titleView.setText(titleText);
				titleView.setTextColor(Color.WHITE);
				titleView.setTextSize(factory.scaleTextSize(14.0F));
				titleView.setBackgroundColor(-14342875);
				titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				titleView.setPadding(factory.dp(12), factory.dp(14), factory.dp(12), factory.dp(12));
				container.addView(titleView);
			}
			container.addView(content);
			container.setPadding(1, 1, 1, 1);

			dialog = factory.createBaseDialog();
			dialog.setContentView(container);
			dialog
					.setOnCancelListener(new PaymentDialogCancelListener(this));
		} else if (dialogId == 3) {
			dialog = this.viewFactory
					.createLoadingDialog(LocalizedStrings.getString(this,
							"processing1", new String[0]));
			// Cancelling processing goes to PurchaseCancelListener, which stops the running
			// processor.
			dialog.setCancelable(true);
			dialog
					.setOnCancelListener(new PurchaseCancelListener(this));
			rotateProcessingText(dialog, 0);
		} else if (dialogId == 4) {
			DialogButtonClickListener clickListener = new DialogButtonClickListener(this);
			// The first text labels button 4: back for action type 4, accept-and-buy otherwise. A
			// subscription relabels it below, and cancelling goes through ResumeDialogListener.
			String[] buttonTexts = {
					LocalizedStrings.getString(this,
							this.service != null && this.service.getActionType() == 4 ? "back" : "accept_and_buy",
							new String[0]),
					LocalizedStrings.getString(this, "terms_and_conditions", new String[0]),
					null };
			String language = LocalizedStrings.getLocale(this).getLanguage();
			String infoText = this.service.localInfo;
			// The info text follows the same language rule as the legal text: English info when it
			// exists and the local info is missing or the locale is English.
			if ((this.service.englishInfo != null)
					&& ((infoText == null) || ("en".equals(language)))) {
				infoText = this.service.englishInfo;
			}
			dialog = this.viewFactory.createButtonDialog(infoText, buttonTexts, clickListener);
			dialog.setOnCancelListener(new ResumeDialogListener(this));
			if (this.service.subscription) {
				((Button) dialog.findViewById(4)).setText(LocalizedStrings.getString(this,
						"subscribe", new String[0]));
			}
		} else if (dialogId == 5) {
			// Dialog 5 is the legal text dialog; cancelling it reopens the info dialog 4.
			dialog = createDialog(4);
		} else if (dialogId == 6) {
			int priceCount = this.service.prices.size();
			String[] priceTexts = new String[priceCount];
			String[] priceDescriptions = new String[priceCount];
			for (int index = 0; index < priceCount; index++) {
				Price price = this.service.getPrice(index);
				priceTexts[index] = price.getDisplayText();
				priceDescriptions[index] = price.description;
			}
			// The checked row is fixed at the second-to-last price, for example row 3 of 5,
			// independent of creditPriceIndex.
			int checkedIndex = Math.max(0, this.service.prices.size() - 2);
			CheckedItemAdapter adapter = new CheckedItemAdapter(
					this, priceTexts, priceDescriptions);
			dialog = new AlertDialog.Builder(this).setSingleChoiceItems(
					adapter, checkedIndex,
					new CreditsClickListener(this))
					.setOnCancelListener(new CreditsCancelListener(this))
					.create();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} else if (dialogId == 7) {
			String[] buttonTexts = {
					LocalizedStrings.getString(this, "ok", new String[0]),
					null,
					LocalizedStrings.getString(this, "no", new String[0]) };
			// HTML confirmation text wins over plain text. Either one is wrapped in a div coloured
			// with the platform's primary dark-theme text colour, given as rgb values.
			String confirmation = this.service.confirmationHtml;
			if (TextUtils.isEmpty(confirmation)) {
				confirmation = this.service.confirmationText;
			}

			WebView webView = new WebView(this);
			webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			webView.setBackgroundColor(Color.TRANSPARENT);
			if (confirmation != null) {
				int textColor = getResources().getColor(android.R.color.primary_text_dark);
				webView.loadDataWithBaseURL("", "<div style=\"color: rgb(" + Color.red(textColor)
						+ "," + Color.green(textColor) + "," + Color.blue(textColor) + ")\">" + confirmation + "</div>",
						"text/html", "UTF-8", "");
			}
			// Link loads in the confirmation pass through TermsWebViewClient, which intercepts the
			// terms link.
			webView.setWebViewClient(new TermsWebViewClient(this));
			FrameLayout webViewFrame = new FrameLayout(this);
			webView.setMinimumWidth(LocalizedStrings.getPixels(this, 260.0F));
			webViewFrame.addView(webView);
			
			dialog = this.viewFactory.createViewDialog(buttonTexts,
					webViewFrame, this.confirmClickListener);
			dialog.setOnCancelListener(new PaymentCancelListener(this));
			Analytics.track("Confirmation dialog displayed", serviceParams());
		} else if (dialogId == 8) {
			// The pending text prefers the service's local text, then its English text, then the
			// built-in payment_pending string.
			if (this.service != null) {
				message = this.service.localPending;
				if (TextUtils.isEmpty(message)) {
					message = this.service.englishPending;
				}
			}
			
			if (TextUtils.isEmpty(message)) {
				message = LocalizedStrings.getString(this, "payment_pending",
						new String[0]);
			}
			dialog = createMessageDialog(message);
		} else if (dialogId == 9) {
			message = LocalizedStrings.getString(this, "payment_failed",
					new String[0]);
			dialog = createMessageDialog(message);
		} else if (dialogId == 1) {
			if (this.dialogBuilder != null) {
				dialog = this.dialogBuilder.createDialog(this, this.viewFactory);
			}
		} else if (dialogId == 13) {
			dialog = PaymentWidget.createWidgetDialog(this, this.payment, this.priceAmount,
					this.priceCurrency, this.displayString, this.creditsMultiplier,
					this.fetchingErrorCode, this.msisdn);
		} else if (dialogId == 16) {
			dialog = createCardStateDialog();
		}
		if (dialog != null) {
			dialog.setOnKeyListener(backKeyListener);
			dialog.setCanceledOnTouchOutside(false);
			// Input fields in the action dialog stay visible above the keyboard.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			return dialog;
		}
		return super.onCreateDialog(dialogId);
	}

	/**
	 * When finishing, it releases the service and flushes analytics from a background thread after
	 * a 5 s wait. On every destroy it rebuilds the pending payment queue, starts status polling if
	 * any payment is pending, unbinds from the service and detaches any remaining fetcher.
	 * Failures are only logged, so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (isFinishing()) {
				releaseService();

				final MpActivity activity = this;
				
				new Thread(new Runnable() {
					@Override
					public final void run() {
						try {
							Thread.sleep(5000L);
							Analytics.flush(activity
									.getApplicationContext());
						} catch (InterruptedException interruptedException) {
						}
					}
				}).start();
			}
			PendingPaymentQueue pendingQueue = new PendingPaymentQueue(this);
			pendingQueue.rebuild();
			int pendingCount = pendingQueue.getCount();
			
			if (pendingCount > 0) {
				StatusUpdateService.startPolling(this);
			}
			
			unbindService(this.serviceConnection);
			if (this.fetcher != null) {
				this.fetcher.onResult(null);
				if (this.fetching) {
					removeDialog(3);
				}
			}
		} catch (Exception exception) {
			Log2.exception(exception);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed here as in the dialogs; every other key gets the default
		// handling.
		return (backKeyListener.onKey(null, keyCode, event)) 
				|| (super.onKeyDown(keyCode, event));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Refreshes dialog contents on every show, since onCreateDialog runs only once per id. Dialog
	 * 2 gets the current price and labels. Dialog 1 is prepared by the builder and given fresh
	 * listeners. Dialog 13 is attached to the payment and service.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		
		if (dialogId == 2) {
			
			TextView payTextView = (TextView) dialog.findViewById(8);
			
			ServiceInfo serviceInfo = this.service;
			
			Price serviceInfoPrice = serviceInfo.getPrice(this.creditPriceIndex);
			
			// The price uses its display text, or amount and currency such as "1.99 EUR" when that
			// text is empty.
			String price = serviceInfoPrice.display;
			if (TextUtils.isEmpty(price)) {
				price = serviceInfoPrice.amount + " "
						+ serviceInfoPrice.currency;
			}
			
			String payAmountText = null;
			// VAT inclusion is read from the first price whichever price is selected. Without VAT,
			// the pay_vat format also receives the service's VAT value.
			if (serviceInfo.getPrice(0).vatIncluded) {
				payAmountText = String.format(LocalizedStrings.getString(
						this, "pay", new String[0]), new Object[] { price });

			} else {
				payAmountText = String.format(LocalizedStrings.getString(
						this, "pay_vat", new String[0]), new Object[] { price,
						serviceInfo.vat });
			}
			 
			payTextView.setText(payAmountText);
			 
			// The info button is hidden when both info texts are blank.
			if ((SmsSender.isBlank(this.service.englishInfo))
					&& (SmsSender.isBlank(this.service.localInfo))) {
				Button infoButton = (Button) dialog.findViewById(6);
				if (infoButton != null) {
					infoButton.setVisibility(View.GONE);
				}
				 
			}
			if (this.service.virtualCreditSales) {
				Button spinnerButton = (Button) dialog
						.findViewById(7);
				spinnerButton.setVisibility(View.VISIBLE);
				spinnerButton.setText(this.service.getPrice(this.creditPriceIndex)
						.getDisplayText());
			}
			if (this.service.subscription) {
				String subscribeText = LocalizedStrings.getString(this,
						"subscribe", new String[0]);
				((Button) dialog.findViewById(4))
						.setText(subscribeText);
				// The phone bill line becomes phone_bill_subs, filled with the period text looked
				// up as "sub_" plus the service's subscription period.
				String subsString = LocalizedStrings.getString(this,
						"sub_" + this.service.subscriptionPeriod,
						new String[0]);
				TextView phoneBillText = (TextView) dialog.findViewById(1);
				phoneBillText.setText(LocalizedStrings.getString(this,
						"phone_bill_subs", new String[] { subsString }));
			}
			 
		
		} else if (dialogId == 1) {
			
			if (this.dialogBuilder != null) {
				
				this.dialogBuilder.prepareDialog(this, dialog,
						this.viewFactory);
				
				// For action type 4, the builder's view 2 shows the display string once a payment
				// exists.
				if ((this.service != null) 
						&& (this.service.getActionType() == 4) 
						&& (this.payment != null) 
						&& (this.displayString != null)) {
		
					View name = dialog.findViewById(2);
					if ((name != null) && ((name instanceof TextView))) {
						((TextView) name).setText(this.displayString);
						name.setVisibility(View.VISIBLE);
					}
				}
				
				// Listeners are set on each show so they refer to this instance: submit sends the
				// parameters to the service, cancel stops the processor, and ActionHandler
				// receives the builder's events.
				this.dialogBuilder
						.setOnClickListener(new ParamsClickListener(this));
				this.dialogBuilder
						.setOnCancelListener(new ActionCancelListener(this));
				this.dialogBuilder.setDelegate(new ActionHandler(this));
			}
			
		} else if (dialogId == 13) {
			
			PaymentWidget.attachWidget(dialog, this.payment, this, this.service);
			
		} else {
			super.onPrepareDialog(dialogId, dialog);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Hands the fetcher, payment and instance id to the next instance across a configuration
	 * change; onCreate picks them up.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new RetainedState(this.fetcher, this.payment, this.activityId);
	}

	/**
	 * Saves what onCreate restores after a recreation: the fetch flag and error code, the id and
	 * secret, the display string and phone number, the service description with the selected price
	 * index, and the builder's extras. Without service info, no price index is saved and the
	 * restore reads 0.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.fortumo.android.key.FETCHING", this.fetching);
		outState.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", this.fetchingErrorCode);
		outState.putString("com.fortumo.android.extra.SERVICE_ID",
				this.serviceId);
		outState.putString("com.fortumo.android.extra.APP_SECRET",
				this.appSecret);
		outState.putString("com.fortumo.android.extra.DISPLAY_STRING",
				this.displayString);
		outState.putString("com.fortumo.android.extra.MSISDN", this.msisdn);
		if (this.service != null) {
			outState.putBundle("com.fortumo.android.bundle.SERVICE",
					this.service.toBundle());
			outState.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX",
					this.creditPriceIndex);
		}
		if (this.dialogBuilder != null) {
			outState.putBundle(
					"com.fortumo.android.bundle.ACTION_DIALOG_BUILDER",
					this.dialogBuilder.getExtras());
		}
	}

	/**
	 * Returning false keeps the search UI from opening.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
