package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.almetix.app.app.App;
import java.lang.reflect.Field;
import java.util.List;
import mp.MpActivity;
import mp.billing.DatabaseManager;
import mp.payment.Message;
import mp.payment.ServiceInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.PaymentServer;

/** A purchase through the payments SDK, started as the app's example starts it, against the payment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * This extra holds the payment status: 0 declined or error, 1 pending, 2 billed, 3 failed.
     */
    static final String STATUS = "com.fortumo.android.result.BILLINGSTATUS";

    /**
     * The default is 10 coins as a consumable (type 0).
     */
    static BuyCreditsActivity example(String serviceId, String secret) {
        return example(serviceId, secret, "coins_10", 0);
    }

    static BuyCreditsActivity example(String serviceId, String secret, String product, int productType) {
        Intent start = new Intent()
                .putExtra(BuyCreditsActivity.EXTRA_SERVICE_ID, serviceId)
                .putExtra(BuyCreditsActivity.EXTRA_APP_SECRET, secret)
                .putExtra(BuyCreditsActivity.EXTRA_PRODUCT, product)
                .putExtra(BuyCreditsActivity.EXTRA_PRODUCT_TYPE, productType)
                .putExtra(BuyCreditsActivity.EXTRA_CREDITS, "10 coins");
        // The setup step runs onCreate through onResume, so the example has already asked for the
        // payment screen when host.buy reads it.
        return Robolectric.buildActivity(BuyCreditsActivity.class, start).setup().get();
    }

    /** Job 1: the payment dialog shows the service's price; declining ends with status 0. */
    @Test
    public void startsAPurchaseAndDeclines() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-start", "secret-start", "1.50", "EUR", "13011", "KW", null, null, 5);
        BuyCreditsActivity example = example("svc-start", "secret-start");
        ActivityController<MpActivity> payment = host.buy(example);

        // The dialog fills in asynchronously, so this waits until view 8, the price text, exists.
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(8) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pay 1.50 EUR", ((TextView) dialog.findViewById(8)).getText().toString());

        // Cancelling ends with status 0 and result code 0.
        dialog.cancel(); // Back
        host.until(() -> payment.get().isFinishing());
        Intent data = PaymentHost.result(example, payment);
        assertEquals(0, data.getIntExtra(STATUS, -1));
        assertEquals(0, shadowOf(payment.get()).getResultCode());
        // The example finishes once it has received the result.
        assertTrue(example.isFinishing());
    }

    /** Job 1: with a confirmation text, accepting asks to confirm; its terms link opens the terms, not a page load. */
    @Test
    public void confirmationTermsLinkOpensTheTerms() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-terms", "secret-terms", "1.50", "EUR", "13011", "KW", null, null, 5);
        ActivityController<MpActivity> payment = host.buy(example("svc-terms", "secret-terms"));
        Dialog dialog = PaymentFlowsTest.paymentDialog(host);
        // The confirmation text is set on the activity's private service field before the accept
        // click, so that the click asks to confirm.
        Field service = MpActivity.class.getDeclaredField("service");
        service.setAccessible(true);
        ((ServiceInfo) service.get(payment.get())).confirmationText = "Buy? <a href=\"fortumo:dialog/terms\">Terms</a>";
        dialog.findViewById(4).performClick();
        WebView confirmation = PaymentFlowsTest.shown(host, WebView.class, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // A true return means the WebView does not load the link; the terms open as a new dialog
        // that is showing.
        assertTrue(shadowOf(confirmation).getWebViewClient().shouldOverrideUrlLoading(confirmation, "fortumo:dialog/terms"));
        assertTrue(ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 1: a purchase without a service id ends at once with the SDK's error result (OK, status 0). */
    @Test
    public void endsWithErrorWithoutServiceId() throws Exception {
        PaymentHost host = new PaymentHost();
        // An empty service id ends the purchase before any dialog appears.
        BuyCreditsActivity example = example("", "secret-start");
        ActivityController<MpActivity> payment = host.buy(example);

        host.until(() -> payment.get().isFinishing());
        Intent data = PaymentHost.result(example, payment);
        // The result code is -1 (OK) even though the status is 0.
        assertEquals(-1, shadowOf(payment.get()).getResultCode());
        assertEquals(0, data.getIntExtra(STATUS, -1));
    }

    /**
     * Searches the view tree depth-first for a TextView whose text is exactly this string.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Accepts the payment dialog; returns the payment once its SMS has gone out. */
    static Message acceptAndSend(PaymentHost host, String shortcode) throws Exception {
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(8) != null);
        // View 4 is the accept button in the payment dialog.
        ShadowDialog.getLatestDialog().findViewById(4).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        host.until(() -> sms.getLastSentTextMessageParams() != null
                && shortcode.equals(sms.getLastSentTextMessageParams().getDestinationAddress()));
        // The SDK broadcast the pending status before it sent the SMS; deliver that broadcast now, as the
        // phone would have. Robolectric gives an ordered broadcast its result when it is sent, so a next
        // status broadcast (a server confirmation on a worker thread) must not be sent before it is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one pending payment must exist; it is the one whose SMS was just sent.
        List pending = Message.findPending(DatabaseManager.getInstance(host.app).getDatabase());
        assertEquals(1, pending.size());
        Message message = (Message) pending.get(0);
        assertEquals(message.buildSmsText(null), sms.getLastSentTextMessageParams().getText());
        return message;
    }

    static int credits(Context context) {
        // This is the example's credit store. A missing key reads as 0.
        return context.getSharedPreferences("com.fortumo.FortumoDemo.PREFS", 0).getInt("virtualcredits", 0);
    }

    /** Jobs 2 and 3: no reply and an unpaid server leave the purchase pending; no credits are added. */
    @Test
    public void smsPaymentWithoutReplyEndsPending() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-pending", "secret-p", "1.00", "EUR", "13021", "KWP", "10", "coins", 3);
        BuyCreditsActivity example = example("svc-pending", "secret-p");
        ActivityController<MpActivity> payment = host.buy(example);
        Message message = acceptAndSend(host, "13021");

        // A pending purchase sets its result while the screen stays open to show the pending
        // dialog, so this waits on the result rather than on finishing.
        host.until(() -> shadowOf(payment.get()).getResultIntent() != null);
        Intent data = shadowOf(payment.get()).getResultIntent();
        assertEquals(1, data.getIntExtra(STATUS, -1));
        assertEquals(message.requestId, data.getStringExtra("com.fortumo.android.result.PAYMENT_CODE"));
        // No credit amount is returned until the payment is billed.
        assertEquals(null, data.getStringExtra("com.fortumo.android.result.CREDIT_AMOUNT"));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Your payment is pending. You will be notified when it is completed."));
        assertEquals(0, credits(host.app));
    }

    /** Jobs 2 and 3: the confirmation SMS bills the payment; the app is credited once, with the price in the result. */
    @Test
    public void confirmationSmsBillsAndCredits() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-sms", "secret-s", "2.00", "EUR", "13031", "KWS", "10", "coins", 15);
        BuyCreditsActivity example = example("svc-sms", "secret-s");
        ActivityController<MpActivity> payment = host.buy(example);
        // The balance is read before the payment so that the increase can be checked as exactly
        // 10.
        int balance = App.getInstance().balance;
        Message message = acceptAndSend(host, "13031");

        // An SMS containing the payment's five-digit code confirms it.
        host.receiveSms("Thank you, your code is " + message.getCode());
        host.until(() -> payment.get().isFinishing());
        Intent data = PaymentHost.result(example, payment);
        assertEquals(2, data.getIntExtra(STATUS, -1));
        assertEquals("2.00", data.getStringExtra("com.fortumo.android.result.PRICE_AMOUNT"));
        assertEquals("EUR", data.getStringExtra("com.fortumo.android.result.PRICE_CURRENCY"));
        assertEquals("10", data.getStringExtra("com.fortumo.android.result.CREDIT_AMOUNT"));
        assertEquals("coins", data.getStringExtra("com.fortumo.android.result.CREDIT_NAME"));
        host.until(() -> credits(host.app) == 10);
        // Both the stored credits and the app's balance rise by 10 exactly once.
        assertEquals(balance + 10, App.getInstance().balance);
    }

    /** Job 2: the server marking the payment made bills it without any SMS reply. */
    @Test
    public void serverConfirmationBills() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-server", "secret-v", "3.00", "EUR", "13041", "KWV", null, null, 15);
        BuyCreditsActivity example = example("svc-server", "secret-v");
        ActivityController<MpActivity> payment = host.buy(example);
        Message message = acceptAndSend(host, "13041");

        PaymentServer.markPaid(message.requestId);
        host.until(() -> payment.get().isFinishing());
        Intent data = PaymentHost.result(example, payment);
        assertEquals(2, data.getIntExtra(STATUS, -1));
        assertEquals(null, data.getStringExtra("com.fortumo.android.result.CREDIT_AMOUNT"));
        assertEquals(0, credits(host.app)); // a service without credits adds none (and does not crash the receiver)
    }

    /** Job 2: the error code in an SMS fails the payment (status 3, "payment failed"). */
    @Test
    public void errorSmsFailsThePayment() throws Exception {
        PaymentHost host = new PaymentHost();
        PaymentServer.register("svc-error", "secret-e", "1.00", "EUR", "13051", "KWE", "10", "coins", 15);
        BuyCreditsActivity example = example("svc-error", "secret-e");
        ActivityController<MpActivity> payment = host.buy(example);
        Message message = acceptAndSend(host, "13051");

        // An SMS containing the encoded id fails the payment.
        host.receiveSms("Sorry: " + message.getEncodedId());
        host.until(() -> shadowOf(payment.get()).getResultIntent() != null);
        assertEquals(3, shadowOf(payment.get()).getResultIntent().getIntExtra(STATUS, -1));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "The payment failed. You have not been charged."));
        assertEquals(0, credits(host.app));
    }
}
