/*
 * Runs the payment SDK's purchase flows end to end. Each test registers a service with
 * PaymentServer, starts a purchase from BuyCreditsActivity through PaymentHost.buy, then drives
 * the MpActivity dialogs and checks what the server received and which status extra the screen
 * returned. Every step that depends on asynchronous SDK work waits through PaymentHost.until,
 * which runs the main looper, passes started MpService intents to the live service and rechecks a
 * condition. The static helpers find views in the latest dialog, press its submit view, list the
 * dialogs still showing and fetch the single pending Message from the SDK database; that Message's
 * requestId is the key for the server's records.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.File;
import mp.StatusUpdateService;
import mp.billing.SmsSender;
import org.robolectric.Robolectric;
import static org.junit.Assert.assertFalse;
import android.os.Looper;
import java.time.Duration;
import java.util.Locale;
import android.os.SystemClock;
import android.webkit.WebViewClient;
import org.robolectric.shadows.ShadowSystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.telephony.SmsManager;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import mp.MpActivity;
import mp.MpService;
import mp.billing.DatabaseManager;
import mp.billing.PaymentAction;
import mp.billing.PaymentException;
import mp.billing.ResponseParser;
import mp.payment.HttpAction;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;
import mp.payment.PaymentWidget;
import mp.payment.SmsActionRunner;
import org.robolectric.shadows.ShadowSmsManager;
import mp.billing.DeviceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.PaymentServer;

/** The payments SDK's other flows, each started from the app's example against the payment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowsTest {
    /**
     * Shared with PaymentTest so both read the status from the same result-intent extra key.
     */
    static final String STATUS = PaymentTest.STATUS;

    /**
     * Waits until the latest dialog has a view with id 8, not merely until some dialog is shown,
     * and then returns that dialog.
     */
    static Dialog paymentDialog(PaymentHost host) throws Exception {
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(8) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Job 5: a non-consumable nobody bought is sold; one the server knows as bought is restored as already purchased. */
    @Test
    public void restoresAnEarlierPurchaseOfANonConsumable() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-restore", "secret-r", "4.00", "EUR", "13071", "KWR", null, null, 5);
        ActivityController<MpActivity> first = host.buy(PaymentTest.example("svc-restore", "secret-r", "game_pass", 1));
        // Cancelling without paying must finish the first screen. The purchase is registered only
        // after that, so the first attempt runs against a server that knows of no purchase.
        paymentDialog(host).cancel();
        host.until(() -> first.get().isFinishing());

        // The purchase is keyed by this device's SDK user id, so it matches the user of the second
        // attempt and the server can answer with the stored payment code.
        PaymentServer.registerPurchase("svc-restore", DeviceInfo.getUserId(host.app), "game_pass", "code-restored");
        BuyCreditsActivity example = PaymentTest.example("svc-restore", "secret-r", "game_pass", 1);
        ActivityController<MpActivity> second = host.buy(example);
        // No dialog interaction is needed here: the screen finishes by itself once the item is
        // known as bought.
        host.until(() -> second.get().isFinishing());
        // result also hands the intent to the example activity, as the platform would when the
        // screen finishes.
        Intent data = PaymentHost.result(example, second);
        assertEquals(2, data.getIntExtra(STATUS, -1));
        assertEquals("code-restored", data.getStringExtra("com.fortumo.android.result.PAYMENT_CODE"));
        assertTrue(ShadowToast.showedToast("You have already purchased this item."));
    }

    /** Job 6: offline, a purchase's statistics wait in the backlog file; the next upload sends them gzipped to the sink. */
    @Test
    public void statisticsWaitOfflineAndGoWithTheNextUpload() throws Exception {
        PaymentHost host = new PaymentHost();
        // The clock is moved before the purchase, so the alarm check below measures against an
        // elapsedRealtime that is already 13 hours in.
        ShadowSystemClock.advanceBy(Duration.ofHours(13)); // the phone has been on for 13 hours
        PaymentServer.register("svc-stats", "secret-t", "1.00", "EUR", "13111", "KWT", null, null, 5);
        ActivityController<MpActivity> payment = host.buy(PaymentTest.example("svc-stats", "secret-t"));
        Dialog dialog = paymentDialog(host);
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later. With no active network the
        // statistics cannot be sent and must be written to the backlog file.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        dialog.cancel();
        host.until(() -> payment.get().isFinishing());
        // Destroying the screen starts the delayed flush, and the waits below keep running the
        // looper past its delay.
        payment.pause().stop().destroy(); // the SDK flushes its statistics 5 s after the payment screen closes

        File backlog = SmsSender.getSessionFile(host.app);
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Both conditions are needed: the file shows the statistics were saved, and the alarm
        // shows a retry was scheduled.
        host.until(() -> backlog.exists() && shadowOf(alarms).peekNextScheduledAlarm() != null); // a later upload is scheduled
        // More than 11 hours ahead accepts the 12 hour retry and rejects an immediate one.
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime > SystemClock.elapsedRealtime() + 11 * 3600000L); // 12 h on
        assertFalse(PaymentServer.statistics().stream().anyMatch(r -> r.contains("svc-stats")));

        shadowOf(network).setActiveNetworkInfo(online);
        Intent upload = new Intent(host.app, StatusUpdateService.class).putExtra("counter", 0);
        // The upload service is created and started by hand with the network back. The backlog
        // file is removed once it is sent, which the next wait checks for.
        Robolectric.buildService(StatusUpdateService.class, upload).create().startCommand(0, 1);
        host.until(() -> !backlog.exists());
        assertTrue(PaymentServer.statistics().stream()
                .anyMatch(r -> r.contains("Payment dialog displayed") && r.contains("svc-stats")));
    }

    /** Job 4: with the payment server unreachable, the app's offline service file for the SIM's network sells by SMS. */
    @Test
    public void offlineServiceFileSellsBySmsForTheSimsNetwork() throws Exception {
        PaymentHost host = new PaymentHost();
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator selects which offline entry is used. The short code expected below
        // belongs to this operator, not to the 246/02 entry.
        shadowOf(phone).setSimOperator("24801");
        // Reachability is a static switch on PaymentServer that every later test also sees, so the
        // finally block restores it even when an assertion fails.
        PaymentServer.setReachable(false);
        try {
            BuyCreditsActivity example = PaymentTest.example("svc-offline", "secret-f");
            ActivityController<MpActivity> payment = host.buy(example);
            PaymentTest.acceptAndSend(host, "13081"); // 248/01's short code, not 246/02's
            host.until(() -> shadowOf(payment.get()).getResultIntent() != null);
            assertEquals(1, shadowOf(payment.get()).getResultIntent().getIntExtra(STATUS, -1));

            // A service whose offline file does not parse finishes with status 0, leaves a .lock
            // file named after the service and shows the connection toast.
            ActivityController<MpActivity> broken = host.buy(PaymentTest.example("svc-broken", "secret-f"));
            host.until(() -> broken.get().isFinishing());
            assertEquals(0, shadowOf(broken.get()).getResultIntent().getIntExtra(STATUS, -1));
            assertTrue("a file that does not parse is locked", host.app.getFileStreamPath("svc-broken.lock").exists());
            assertEquals("Payment needs an internet connection. Please check your connection.",
                    ShadowToast.getTextOfLatestToast());
        } finally {
            PaymentServer.setReachable(true);
        }
    }

    /**
     * Walks the tree depth-first with each parent before its children, so index 0 is the first
     * match in layout order. The root itself is included when it matches, and a tree with no match
     * gives an empty list.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Waits until the latest dialog holds more than index views of the type, then walks the tree
     * again to return the one at that index. The latest dialog is read again each time because the
     * SDK can replace dialogs between steps.
     */
    static <T extends View> T shown(PaymentHost host, Class<T> type, int index) throws Exception {
        host.until(() -> ShadowDialog.getLatestDialog() != null
                && views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type).size() > index);
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type).get(index);
    }

    static void submit() {
        // Clicks view 4 in whichever dialog is latest, so the intended dialog must be the latest
        // one; if the view is missing this throws NullPointerException.
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
    }

    static Message pendingPayment(PaymentHost host) throws Exception {
        // Waits for exactly one pending Message, so a second pending payment keeps the condition
        // false. The returned Message's requestId is the key under which PaymentServer records
        // what it received.
        host.until(() -> Message.findPending(DatabaseManager.getInstance(host.app).getDatabase()).size() == 1);
        return (Message) Message.findPending(DatabaseManager.getInstance(host.app).getDatabase()).get(0);
    }

    /** Job 1: carrier billing runs its prompt, form, opt-in SMS, signed request and PIN trigger; the server's default ends it failed. */
    @Test
    public void carrierBillingRunsItsActionsAndEndsUnpaid() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-dcb", "secret-c", "2.00", "EUR", "13091", "dcb");
        BuyCreditsActivity example = PaymentTest.example("svc-dcb", "secret-c");
        ActivityController<MpActivity> payment = host.buy(example);
        // View 4 starts the flow here, and the same id submits each later form through submit().
        paymentDialog(host).findViewById(4).performClick();

        EditText phone = shown(host, EditText.class, 0);
        // Two digits are rejected with an error on the field itself, and the flow stays on the
        // same dialog.
        phone.setText("12");
        submit();
        assertEquals("Enter your phone number", phone.getError());
        phone.setText("+3725551234");
        submit();

        CheckBox terms = shown(host, CheckBox.class, 0);
        // The form dialog is kept so the test can later check that it was closed rather than left
        // behind the waiting screen.
        Dialog form = ShadowDialog.getLatestDialog();
        // The tree is walked again because shown returned only the checkbox; the first EditText in
        // this form is the bill name.
        EditText name = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
        // Errors appear one at a time: the terms error is asserted only after the name passes.
        name.setText("M");
        submit();
        assertEquals("Enter the name on your bill", name.getError());
        name.setText("Mari Maasikas");
        submit();
        assertEquals("Accept the terms to continue", terms.getError());
        terms.setChecked(true);
        submit();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Matching the destination to this service's short code makes sure the opt-in SMS is the
        // one checked.
        host.until(() -> sms.getLastSentTextMessageParams() != null
                && "13091".equals(sms.getLastSentTextMessageParams().getDestinationAddress()));
        assertEquals("DCB svc-dcb", sms.getLastSentTextMessageParams().getText());
        Message message = pendingPayment(host);
        // The start request is found by the pending message's requestId. Its fields show that the
        // answers from both forms reached the server.
        host.until(() -> PaymentServer.received(message.requestId) != null); // the signed start request
        Map<String, String> start = PaymentServer.received(message.requestId);
        assertEquals("+3725551234", start.get("msisdn"));
        assertEquals("Mari Maasikas", start.get("bill_name"));
        assertEquals("once", start.get("plan"));
        assertEquals("net1", start.get("operator"));
        assertEquals("true", start.get("terms"));

        // paymentProcessor is private in MpService. Its waitingTriggers list fills once the SDK is
        // awaiting the PIN SMS, so the SMS below is not delivered before a trigger is waiting.
        Field processor = MpService.class.getDeclaredField("paymentProcessor");
        processor.setAccessible(true);
        host.until(() -> !((SmsActionRunner) processor.get(host.service)).waitingTriggers.isEmpty());
        assertFalse(form.isShowing());
        // Only the activity's dialog 3 may be on screen. showing() leaves out dismissed dialogs
        // that getShownDialogs still lists.
        assertEquals("only the waiting screen shows while the PIN is awaited",
                Collections.singletonList(shadowOf(payment.get()).getDialogById(3)), showing());
        // receiveSms broadcasts a built SMS-DELIVER PDU, and the trigger forwards its text to the
        // server as content.
        host.receiveSms("Your PIN is 4321");
        host.until(() -> shadowOf(payment.get()).getResultIntent() != null);
        assertEquals("Your PIN is 4321", PaymentServer.received(message.requestId).get("content"));
        // The server never marked this request paid, so the status is 3 and the failure text is
        // shown.
        assertEquals(3, shadowOf(payment.get()).getResultIntent().getIntExtra(STATUS, -1));
        assertTrue(PaymentTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "The payment failed. You have not been charged."));
        assertFalse(form.isShowing());
        // Once the flow ends, the result dialog must be the only dialog still showing.
        assertEquals(Collections.singletonList(ShadowDialog.getLatestDialog()), showing());
    }

    static List<Dialog> showing() {
        // getShownDialogs keeps every dialog shown during the test, including dismissed ones, so
        // isShowing narrows the list to those on screen now.
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** Job 3: the web widget loads the stand-in's page with the signed query; the page's answer, close, ends it not billed.
     * The widget stays on its host: it loads no other page, and its bridge answers no other page. */
    @Test
    public void webWidgetClosesUnpaid() throws Exception {
        PaymentHost host = new PaymentHost();
        // Under the German locale, default formatting writes 1.00 as 1,00. The URL check still
        // expects multiplier=1.00, so the query must not follow the default locale.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        PaymentServer.register("svc-widget", "secret-w", "1.00", "EUR", null, "web");
        BuyCreditsActivity example = PaymentTest.example("svc-widget", "secret-w");
        ActivityController<MpActivity> payment = host.buy(example);
        WebView widget = shown(host, WebView.class, 0);
        String url = shadowOf(widget).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://pay.widget.example/mobile_widget?") && url.contains("service_id=svc-widget")
                && url.contains("product_name=coins_10") && url.contains("multiplier=1.00") && url.contains("sig="));

        // The page is fetched from the very URL the widget loaded, to show that the server's page
        // really calls the bridge's onClose.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        String html = new java.util.Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("FortumoAndroid.onClose();"));
        PaymentWidget.JsBridge bridge = (PaymentWidget.JsBridge) shadowOf(widget).getJavascriptInterface("FortumoAndroid");
        WebViewClient client = shadowOf(widget).getWebViewClient();
        // Returning true keeps the WebView from loading the foreign page.
        assertTrue(client.shouldOverrideUrlLoading(widget, "https://other.example/page"));
        // Once a page from another host has started, onClose through the bridge must be ignored.
        // Only after the widget's own URL starts again does onClose end the payment.
        client.onPageStarted(widget, "https://other.example/page", null);
        bridge.onClose();
        // Idling runs any posted finish before the check, so a false result here is not a timing
        // accident.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(payment.get().isFinishing());
        client.onPageStarted(widget, url, null);
        bridge.onClose();
        host.until(() -> payment.get().isFinishing());
        Intent data = PaymentHost.result(example, payment);
        assertEquals(0, data.getIntExtra(STATUS, -1));
        // Result code 0 is Activity.RESULT_CANCELED, which matches status 0 in the data.
        assertEquals(0, shadowOf(payment.get()).getResultCode());
    }

    /** Job 2: card billing checks the card, sends it encrypted; the server declines it unless the payment is marked made. */
    @Test
    public void cardBillingChecksEncryptsAndBills() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-ccb", "secret-b", "5.00", "USD", null, "ccb");
        BuyCreditsActivity example = PaymentTest.example("svc-ccb", "secret-b");
        ActivityController<MpActivity> payment = host.buy(example);
        // Each pass moves the main looper on by 100 ms, so the 500 ms delay passes after about
        // five checks. View 1002 appears only once the card form is up.
        host.until(() -> { // card billing starts 500 ms after its processing dialog shows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(1002) != null;
        });
        Dialog card = ShadowDialog.getLatestDialog();
        TextView holder = (TextView) card.findViewById(1001);
        TextView number = (TextView) card.findViewById(1002);
        TextView expiry = (TextView) card.findViewById(1003);
        TextView cvv = (TextView) card.findViewById(1004);
        holder.setText("Mari Maasikas");
        // A twelve-digit number, month 13 and a two-digit CVV each fail, and one submit shows all
        // three errors together.
        number.setText("4111 1111 1111");
        expiry.setText("13/30");
        cvv.setText("12");
        submit();
        assertEquals("Card number is not valid", number.getError());
        assertEquals("Use the form MM/YY", expiry.getError());
        assertEquals("CVV must have 3 or 4 digits", cvv.getError());
        // A well-formed expiry that has already passed gets its own error, separate from the
        // format check.
        expiry.setText("01/20");
        submit();
        assertEquals("The card has expired", expiry.getError());

        number.setText("4111 1111 1111 1111");
        expiry.setText("12/39");
        cvv.setText("123");
        card.findViewById(1005).performClick(); // the state list
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The picker is an AlertDialog opened by view 1005, and item 5 is the entry that reaches
        // the server as CA.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5); // California
        ((TextView) card.findViewById(1007)).setText("94105");
        // This clicks on the card dialog directly rather than through submit(), because the state
        // picker may still be the latest dialog.
        card.findViewById(4).performClick();
        Message message = pendingPayment(host);
        // The server declines the card until markPaid is called, and the SDK reports the decline
        // with this toast.
        host.until(() -> ShadowToast.showedToast("The card was declined."));
        Map<String, String> sent = PaymentServer.received(message.requestId);
        // The number arrives with its spaces removed.
        assertEquals("4111111111111111", sent.get("card_number")); // decrypted by the server: it went encrypted
        assertEquals("12/39", sent.get("card_expiration_date"));
        assertEquals("CA", sent.get("card_holder_state"));

        // After the request is marked paid, submitting the same form again ends with status 2 and
        // the 5.00 price in the result.
        PaymentServer.markPaid(message.requestId);
        card.findViewById(4).performClick();
        host.until(() -> payment.get().isFinishing());
        Intent data = PaymentHost.result(example, payment);
        assertEquals(2, data.getIntExtra(STATUS, -1));
        assertEquals("5.00", data.getStringExtra("com.fortumo.android.result.PRICE_AMOUNT"));
    }

    static Dialog cardDialogWith(PaymentHost host, int viewId, Dialog previous) throws Exception {
        // Unlike shown, this waits for a dialog that differs from previous, is still showing and
        // holds viewId; a null previous accepts any dialog. Each pass moves the main looper on by
        // 100 ms so delayed screen changes can happen.
        host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != previous && latest.isShowing() && latest.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Writes into the given dialog rather than the latest one, so it still works after another
     * dialog has appeared.
     */
    static void type(Dialog dialog, int viewId, String text) {
        ((TextView) dialog.findViewById(viewId)).setText(text);
    }

    /** Job 2: the account screens create an account, log in and recover a password through their actions. */
    @Test
    public void cardBillingAccountScreensSubmitTheirActions() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-account", "secret-a", "3.00", "EUR", null, "ccb-account");
        host.buy(PaymentTest.example("svc-account", "secret-a"));
        // This test treats view 6 as the mark of the account screen; view 8 holds its price text.
        Dialog account = cardDialogWith(host, 6, null);
        assertEquals("Pay 3.00 EUR", ((TextView) account.findViewById(8)).getText().toString());
        account.findViewById(4).performClick();
        // The create-account screen is recognised by field 1012 and must be a different dialog
        // from the account screen.
        Dialog create = cardDialogWith(host, 1012, account);
        type(create, 1010, "mari@example.com");
        // A five-character password fails the length rule before the two fields are compared.
        // After a six-character one, the mismatch error follows.
        type(create, 1011, "short");
        type(create, 1012, "short");
        create.findViewById(4).performClick();
        assertEquals("The password must have at least 6 characters", ((TextView) create.findViewById(1011)).getError());
        type(create, 1011, "secret1");
        create.findViewById(4).performClick();
        assertEquals("The passwords do not match", ((TextView) create.findViewById(1012)).getError());
        type(create, 1012, "secret1");
        create.findViewById(4).performClick();

        account = cardDialogWith(host, 6, create); // created: back to the account screen
        account.findViewById(4).performClick();
        cardDialogWith(host, 1012, account).findViewById(6).performClick();
        Dialog login = cardDialogWith(host, 1011, null);
        type(login, 1010, "mari@example.com");
        type(login, 1011, "wrong-secret");
        login.findViewById(4).performClick();
        // A wrong password leaves the log-in dialog open and shows a toast. Its view 6 then opens
        // password recovery.
        host.until(() -> ShadowToast.showedToast("Wrong e-mail or password."));
        login.findViewById(6).performClick();
        Dialog forgot = cardDialogWith(host, 12, login);
        assertTrue(PaymentTest.shows(forgot.getWindow().getDecorView(), "Recover your password"));
        assertTrue(forgot.findViewById(2).isShown() && PaymentTest.shows(forgot.findViewById(2), "10 coins")); // the product, over it
        type(forgot, 12, "nobody@example.com");
        forgot.findViewById(4).performClick();
        host.until(() -> ShadowToast.showedToast("There is no account for nobody@example.com."));
        forgot.cancel(); // back to the log-in screen
        // The log-in screen that comes back must be a dialog other than the recovery one.
        login = cardDialogWith(host, 1011, forgot);
        type(login, 1010, "mari@example.com");
        type(login, 1011, "secret1");
        login.findViewById(4).performClick();
        cardDialogWith(host, 1002, login); // logged in: the card form
        host.service.onDestroy(); // the phone ends the payment service, and with it this payment's threads
    }

    /** Rules: a carrier-billing request is signed with the service's secret; server answers give next action, texts, id and status. */
    @Test
    public void actionSigningAndServerAnswers() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-sign", "secret-s", "1.00", "EUR", "13121", "dcb");
        // The service and Message are built directly, with no screen, to test signing and answer
        // parsing on their own.
        ServiceInfo service = new ServiceInfo("svc-sign", "secret-s");
        service.addPrice(PaymentQueueTest.price(null, null));
        Message message = new Message.Builder(service).applyPaymentInfo(service.getPrice(0)).setUserId("user-1").message;
        message.save(DatabaseManager.getInstance(host.app).getDatabase()); // gives it its payment code
        HttpAction confirm = new HttpAction(host.app, "https://payments.example/mp/dcb/confirm", "POST", "confirm", 1);
        // Each parameter gets a rule, and the second content rule carries PIN 1, the value the
        // server must receive.
        for (String param : new String[] { "service_id", "payment_code", "content", "sig" }) {
            confirm.setRule(new PaymentHandler.SmsRule(param, null, false, null));
        }
        confirm.setRule(new PaymentHandler.SmsRule("content", "PIN 1", true, null));
        // Processing sends the signed request; the server records it under the message's requestId
        // and answers with a follow-up action.
        confirm.process(service, message, null, null);
        assertEquals("PIN 1", PaymentServer.received(message.requestId).get("content"));
        assertTrue(confirm.nextAction instanceof PaymentAction);
        confirm.nextAction.process(service, message, null, null);
        assertEquals(3, message.billingStatus); // not marked paid: failed

        // The service id is the same but the secret differs, so the signature no longer matches
        // what PaymentServer registered. process must then throw PaymentException with code 8
        // instead of returning.
        ServiceInfo forged = new ServiceInfo("svc-sign", "another-secret");
        forged.addPrice(PaymentQueueTest.price(null, null));
        try {
            confirm.process(forged, new Message.Builder(forged).applyPaymentInfo(forged.getPrice(0)).setUserId("user-1").message, null, null);
            fail("a request signed with another secret was answered");
        } catch (PaymentException refused) {
            assertEquals(8, refused.code);
        }

        // Each field maps as asserted below: request_id to requestId, error to nextUrl, success to
        // redirectUrl, and the action element to nextAction, whose extras carry its type.
        ResponseParser answer = new ResponseParser(host.app, service, message);
        answer.parse(("<response><request_id>R-7</request_id><error>Declined</error><success>Paid</success>"
                + "<action type=\"mo\" name=\"sms\" shortcode=\"1300\" content=\"GO\"/></response>").getBytes("UTF-8"));
        assertEquals("R-7", answer.requestId);
        assertEquals("Declined", answer.nextUrl);
        assertEquals("Paid", answer.redirectUrl);
        assertEquals("mo", answer.nextAction.getExtras().getString("com.fortumo.android.bundle.TYPE"));
        // The static parse turns a server status word into the SDK's constant name.
        assertEquals("CONFIRMED", ResponseParser.parse("ok"));
        assertEquals("BILLFAIL", ResponseParser.parse("failed"));
        assertEquals("NOTCONFIRMED", ResponseParser.parse("pending"));
    }
}
