/*
 * Shows a payment widget page in a WebView inside a dialog and connects that page to the host
 * activity. createWidgetDialog builds the dialog and loads the widget URL with the payment, device
 * and channel details as query parameters. attachWidget must come afterwards, because it finds the
 * WebView by the id 1 given there. It adds a JavaScript bridge, alert and confirm dialogs, and
 * navigation rules that keep the WebView on the widget's host. If the dialog is cancelled, it
 * queries the payment status through a PaymentChecker. Each bridge method acts only while the
 * recorded page URL is on the widget host. onSuccess marks the message paid, saves it and notifies
 * the activity.
 */
package mp.payment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import mp.Analytics;
import mp.MpActivity;
import mp.billing.DatabaseManager;
import mp.billing.DeviceInfo;
import mp.billing.HttpTask;
import mp.billing.LocalizedStrings;
import mp.billing.Log2;
import mp.billing.PaymentChecker;
import mp.billing.QueryBuilder;
import mp.billing.SmsSender;
import mp.billing.StringPair;

public final class PaymentWidget {

	public static boolean enabled;

	/** The widget page; the widget shows only pages of its host, and its bridge answers only them. */
	static final String WIDGET_URL = "https://pay.widget.example/mobile_widget";

	/**
	 * Compares only scheme and authority with the resolved widget URL, so any path on that host
	 * passes. A null url becomes the string "null", which has no scheme and fails.
	 */
	static boolean onWidgetHost(String url) {
		Uri uri = Uri.parse(String.valueOf(url));
		Uri widget = Uri.parse(HttpTask.resolve(WIDGET_URL));
		return widget.getScheme().equals(uri.getScheme()) && widget.getAuthority().equals(uri.getAuthority());
	}
	
	/**
	 * State shared by the cancel listener and the checker callback. A non-null checker means a
	 * status check is running, so another cancel does nothing.
	 */
	final static class WidgetSession {
		DatabaseManager dbManager;
		PaymentChecker checker;
		JsBridge bridge;
	}
	
	public static Dialog createWidgetDialog(final Context context, Message message, String amount, String currency, 
			String creditName, double multiplier, int mcc, String userLabel) {
		
		// Building dialog
		final Dialog dialog = new Dialog(context);
		final Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// A new 1x1 bitmap is transparent, so the window background does not show.
		window.setBackgroundDrawable(new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); 

		// Building webview
		final WebView webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setDomStorageEnabled(true);
		}
		webView.setBackgroundColor(0x00000000);
		// attachWidget and the cancel listener find the WebView by this id.
		webView.setId(1);
		webView.setPadding(0, 0, 0, 0);
		webView.setFocusable(true);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taking focus on press and release lets the page's fields get key input.
                // Returning false leaves the touch to the WebView's own handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

		// Building view to host the webview
		final LinearLayout layout = new LinearLayout(context);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 30, 0, 0);
		layout.addView(webView, layoutParams);
		layout.setBackgroundColor(Color.rgb(229, 229, 229));
		dialog.setContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setMinimumHeight(180);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The window is hardware accelerated while the WebView draws on a software layer.
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

        String requestId = message.requestId;

		// Building query
        QueryBuilder builder = new QueryBuilder(HttpTask.resolve(WIDGET_URL));
        builder.setAppId(message.appId);
        builder.add("service_id", message.serviceId);
        builder.add("user_id", message.userId);
        // The price goes into the query only when both amount and currency are non-empty.
        if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(currency)) {
            builder.add("tc_price", amount);
            builder.add("tc_currency", currency);
        }
        builder.add("product_name", message.product);
        if (!TextUtils.isEmpty(creditName)) {
            builder.add("display_string", creditName);
        }
        // Always two decimals with a dot separator, whatever the device locale. For example, 1.5
        // becomes "1.50".
        builder.add("multiplier", String.format(Locale.ENGLISH, "%.2f", multiplier));
        builder.add("payment_code", requestId);
        // mcc 51, 72, 5, 6, 7, 31 or 32 gives "not_supported". 0, -7, -71 or -73 gives "tablet".
        // Any other value, such as 100, gives "unknown".
        builder.add("inapp", mcc == 51 || mcc == 72 || mcc == 5 || mcc == 6 || mcc == 7 || mcc == 31 || mcc == 32 ? "not_supported" : (mcc == 0 || mcc == -7 || mcc == -71 || mcc == -73 ? "tablet" : "unknown"));
		StringPair pair = DeviceInfo.getMccMnc(context);
		builder.add("mcc", pair.first);
		builder.add("mnc", pair.second);
		if (userLabel != null) {
			builder.add("msisdn", userLabel);
		}
        builder.add("android", "9.6.1");
		String channelId = Analytics.getChannelId(context);
		if (channelId != null) {
			builder.add("channel_id", channelId);
		}
        String url = builder.build().toString();
		
		// Loading content
		Analytics.log("Starting to load widget");
		Analytics.log("widget", "true");
		webView.loadUrl(url);
		return dialog;
	}

	public static ServiceInfo createServiceInfo(final String serviceId, final String key) {
		final ServiceInfo serviceInfo = new ServiceInfo(serviceId, key);
		serviceInfo.dcbMode = 3;
		return serviceInfo;
	}
	
	public static void attachWidget(final Dialog dialog, final Message message, 
			final MpActivity activity, final ServiceInfo service) {

		// Initializing javascript bridge
		final WidgetSession session = new WidgetSession();
		// Relies on createWidgetDialog having given the WebView id 1. Without it the cast gets
		// null.
		WebView webView = (WebView) dialog.findViewById(1);
		session.bridge = new JsBridge(activity, service, message, webView);
		webView.requestFocus();
		// The page calls the JsBridge methods through this name.
		webView.addJavascriptInterface(session.bridge, "FortumoAndroid");

		// Checking the payment status when the widget is cancelled without a result
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Once a check has started, further cancels are ignored until onVerified clears
				// the checker.
				if (session.checker == null) {
					// Hiding widget
					try {
						WebView webView = (WebView) ((Dialog) dialog).findViewById(1);
						webView.setWebChromeClient(null);
						webView.setWebViewClient(null);
						// Detaching the clients first stops the blank page from updating pageUrl
						// or closing the progress dialog through the old callbacks.
						webView.loadUrl("about:blank");
					} catch (Exception e) {
						Log2.warn("Widget.onCancel", e);
					}
					// The checker's answer comes from the server, so the bridge takes it whatever page was shown
					session.bridge.pageUrl = HttpTask.resolve(WIDGET_URL);
					// Running checker
					activity.showDialog(0);
					// This database is opened only for the check and closed in onVerified.
					session.dbManager = DatabaseManager.getInstance(activity.getApplicationContext());
					session.checker = new PaymentChecker(activity, session.dbManager.getDatabase());
					session.checker.check(message, new PaymentChecker.Callback() {
						@Override
						public void onVerified(Message message) {
							// Clearing the session lets a later cancel start a new check.
							session.dbManager.closeDatabase();
							session.dbManager = null;
							session.checker = null;
							activity.removeDialog(0);
							// Status 2 is replayed through the bridge's success path, with the
							// credit amount passed as the multiplier. Status 3 goes through the
							// failure path. Anything else just ends the payment.
							if (message.billingStatus == 2) {
								session.bridge.onSuccess(message.requestId, message.creditAmount, message.priceAmount, message.priceCurrency, message.creditName);
							} else if (message.billingStatus == 3) {
								session.bridge.onFailed();
							} else {
								activity.finishPayment();
							}
						}
					}, false, 1, true);
				}
			}
		});
		// WebChromeClient showing JavaScript alerts and confirms as dialogs
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builer = new AlertDialog.Builder(view.getContext());
				builer.setMessage(message);
				builer.setPositiveButton(LocalizedStrings.get(view.getContext(), "ok", new String[0]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				builer.setCancelable(true);
				builer.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				builer.create().show();
				return true;
			}
			
			@Override
			public boolean onJsConfirm(final WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builer = new AlertDialog.Builder(view.getContext());
				builer.setMessage(message);
				builer.setPositiveButton(LocalizedStrings.get(view.getContext(), "yes", new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm(); 
					}
				});
				builer.setNegativeButton(LocalizedStrings.get(view.getContext(), "no", new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
				builer.setCancelable(true);
				builer.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				builer.create().show();
				return true;
			}
			
		});
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				session.bridge.pageUrl = url;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the progress dialog the cancel listener opens.
				activity.removeDialog(0);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Analytics.log("Widget load failed");
				Toast.makeText(view.getContext(),
						LocalizedStrings.get(view.getContext(), 
							"fetching_fail_no_data", new String[0]), 
						Toast.LENGTH_LONG).show();
				// Any load error ends the activity with an error after the toast.
				activity.finishWithError();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// sms: links go to another app through a view intent instead of the WebView.
				if (url.startsWith("sms:")) {
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse(url));
					activity.startActivity(sendIntent);
					return true;
				}
				// Returning true blocks pages off the widget host. Returning false lets the
				// WebView load pages on it.
				return !onWidgetHost(url);
			}
			
		});
	}

	/**
	 * JavaScript interface to communicate with javascript from WebView.
	 */
	public static final class JsBridge {

		private final MpActivity activity;
		private final ServiceInfo service;
		private final Message payment;
		final WebView webView;
		/** The page the widget shows, kept here since the bridge is called off the main thread. */
		volatile String pageUrl;
		
		public JsBridge(final MpActivity activity, final ServiceInfo service, 
				final Message payment, final WebView webView) {
			this.activity = activity;
			this.service = service;
			this.payment = payment;
			this.webView = webView;
			// Starts as the URL shown when the bridge is built. onPageStarted and the cancel
			// listener update it later.
			this.pageUrl = webView.getUrl();
		}

		@JavascriptInterface
		public void onClose() {
			if (!onWidgetHost(pageUrl)) {
				return;
			}
			activity.removeDialog(13);
			clearWebView();
			activity.finishPayment();
		}

		@JavascriptInterface
		public void onFailed() {
			if (!onWidgetHost(pageUrl)) {
				return;
			}
			Analytics.log("Widget payment failed");
			activity.removeDialog(13);
			clearWebView();
			activity.finishPayment();
		}

		@JavascriptInterface
		public void onSuccess(final String transact, final String multiplier, 
				final String amount, final String currency, final String creditName) {
			if (!onWidgetHost(pageUrl)) {
				return;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("price", amount);
			params.put("currency", currency);
			Analytics.log("Widget payment succesful", params);
			
			// Credit details change only when the name is set, is not the JavaScript text
			// "undefined" and the multiplier is not "1". For example, "gems" with "100" turns on
			// virtual credit sales for price 0.
			if (!TextUtils.isEmpty(creditName) && !"undefined".equals(creditName) && !"1".equals(multiplier)) {
				service.virtualCreditSales = true;
				service.getPrice(0).creditsName = creditName;
				payment.creditName = creditName;
				payment.creditAmount = multiplier;
			}
			
			// Setting message data
			payment.priceCurrency = currency;
			payment.priceAmount = amount;
			// Status 2 is the one logged as a successful purchase.
			payment.billingStatus = 2;
			
			// Sending message
			DatabaseManager dbManager = 
				DatabaseManager.getInstance(activity.getApplicationContext());
			SQLiteDatabase db = dbManager.getDatabase();
			// The message is saved and the database closed before the change is broadcast and the
			// activity is told.
			payment.save(db);
			dbManager.closeDatabase();
			payment.broadcastChange(activity);
			activity.removeDialog(13);
			activity.onSaved(payment);
			clearWebView();
		}

		/**
		 * Sends Sms using device 
		 * 
		 * @param shortCode
		 *          number to send text
		 * @param message
		 *          message body
		 * @return true if the SMS was handed over for sending,
		 *         false otherwise
		 */
		@JavascriptInterface
		public boolean sendSms(final String shortCode, final String message) {
			if (!onWidgetHost(pageUrl)) {
				return false;
			}
			// An empty message body is allowed. Only null values and an empty short code are
			// rejected.
			if (shortCode == null || message == null || shortCode.length() == 0) {
				Log2.warn(String.format("Required parameters are empty"));
				return false;
			}
			// check permission
			if (PackageManager.PERMISSION_GRANTED != 
				activity.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS)) {
				Log2.warn(String.format(
				"Required permission \"%s\" is NOT granted.", 
					Manifest.permission.SEND_SMS));
				return false;
			}
			StringPair pair = DeviceInfo.getMccMnc(activity);
			// The pair "0" and "0" means no mcc or mnc is known, so no SMS is sent.
			if (pair.first.equals("0") && pair.second.equals("0")) {
				Log2.debug(String.format("Cannot send SMS. No mcc/mnc"));
				return false;
			}

			SmsSender.sendSms(shortCode, message, null);
			// True means only that SmsSender was called, not that the message was delivered.
			return true;
		}
		
		/**
		 * Stops loading and detaches the clients of the WebView on the main thread.
		 */
		private void clearWebView() {
			// Bridge methods run off the main thread, but the WebView must be changed on it. The
			// work is therefore posted to the main looper.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					webView.stopLoading();
					webView.setWebChromeClient(null);
					webView.setWebViewClient(null);
				}
			});
		}

	}
	
}
