package com.almetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import mp.MpActivity;
import mp.MpService;
import mp.billing.DatabaseManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does what the phone does for the payments SDK under Robolectric: binds and starts the real
 * MpService for MpActivity, hands the payment screen's result back to the app, delivers SMS.
 */
final class PaymentHost {
    /**
     * All bindings and starts of MpService in a test go to this one instance, so the activity and
     * the started commands share its state.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final MpService service = Robolectric.buildService(MpService.class).create().get();

    PaymentHost() throws Exception {
        // Clears the DatabaseManager singleton. It must run before anything calls
        // DatabaseManager.getInstance for this test's application.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the SDK's database handle belongs to one application; each test has its own
        standin.PaymentServer.start();
        // Robolectric does not bind real services. Any bind to MpService now returns this
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MpService.class),
                new ComponentName(app, MpService.class), service.onBind(null));
    }

    /** Starts the example purchase and opens the payment screen it asks for. */
    ActivityController<MpActivity> buy(Activity example) {
        // Takes, and removes, the first activity the example started. The example must already
        // have requested the payment screen during its setup.
        Intent payment = shadowOf(example).getNextStartedActivity();
        return Robolectric.buildActivity(MpActivity.class, payment).setup();
    }

    /** Runs the main looper (and the services MpActivity starts) until condition holds. */
    void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Robolectric only records started services. Each check runs at most one queued start, and
        // only for MpService; starts of other services are removed and dropped.
        Wait.until(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(MpService.class.getName())) {
                // Runs with no flags and start id 1, on the same instance the activity is bound
                // to.
                service.onStartCommand(started, 0, 1);
            }
            return condition.call();
        });
    }

    /** An incoming SMS with this text, as the phone broadcasts it. */
    void receiveSms(String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // There is a single PDU. The sender is fixed, so only the text varies between tests.
        sms.putExtra("pdus", new Object[] { deliverPdu("+3725550000", text) });
        app.sendBroadcast(sms);
    }

    /** A GSM SMS-DELIVER PDU in UCS-2. */
    static byte[] deliverPdu(String from, String text) {
        // The result holds the type-of-address byte followed by the digits, two to a byte.
        byte[] address = PhoneNumberUtils.networkPortionToCalledPartyBCD(from);
        // Each character takes two bytes with no byte-order mark. The length written below is one
        // byte, so the text must stay within 70 characters (140 bytes).
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // This length counts digits, not bytes: "+3725550000" gives 10.
        pdu.write(from.replace("+", "").length());
        pdu.write(address, 0, address.length); // type of address + digits
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[] { 0x52, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 }, 0, 7); // time stamp
        // The UCS-2 user data length counts bytes: "OK" gives 4.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** The result the payment screen ended with, handed back to the app's example. */
    static Intent result(Activity example, ActivityController<MpActivity> payment) {
        MpActivity screen = payment.get();
        Intent data = shadowOf(screen).getResultIntent();
        // The payment screen's own intent serves as the request, so the example's result handler
        // sees it as the answer to its start.
        shadowOf(example).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), data);
        return data;
    }

    static Bundle extras(Intent data) {
        return data.getExtras();
    }

    /** As on a phone, an activity's removeDialog dismisses the dialog it drops; Robolectric's only drops it. */
    @Implements(Activity.class)
    public static class PhoneActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Looks the dialog up before super drops it; after that it can no longer be found by
            // id.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }
}
