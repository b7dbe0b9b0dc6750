/*
 * Exercises the SDK's pending-payment handling under Robolectric. `pending` builds a Message from
 * a one-price ServiceInfo the way the SMS flow does and saves it with billingStatus 1, and each
 * test then drives one path that settles it: an incoming SMS, a StatusUpdateService poll against
 * PaymentServer, direct database updates, or the Message and Price rules. Results are checked by
 * reading the stored row back through `stored` or Message.findById. Every test builds its own
 * PaymentHost and reaches the database through DatabaseManager.getInstance on that host's app, so
 * the rows `pending` writes are the ones the SDK code reads.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import java.math.BigInteger;
import java.security.MessageDigest;
import mp.BroadcastSettings;
import mp.StatusUpdateService;
import mp.billing.DatabaseManager;
import mp.payment.Message;
import mp.payment.PendingPaymentQueue;
import mp.payment.Price;
import mp.payment.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.PaymentServer;

/** Payments left pending, the messages database and the SDK's payment rules. */
@RunWith(RobolectricTestRunner.class)
public class PaymentQueueTest {

    /**
     * Every field but the credits amount and the confirmation pattern is fixed, so all payments in
     * this class share price code P1, which the encoded-id check in paymentRules hashes. The
     * pattern goes into the locale field; the SMS test stores "PURCHASE OK" there and later
     * confirms with a text containing it, while the other tests pass null.
     */
    static Price price(String credits, String confirmPattern) {
        Price price = new Price();
        price.amount = "1.00";
        price.currency = "EUR";
        price.code = "P1";
        price.shortcode = "13061";
        price.keyword = "KWQ";
        price.creditsAmount = credits;
        price.creditsName = "coins";
        price.locale = confirmPattern;
        return price;
    }

    /** A pending payment of service serviceId, stored as the SMS flow stores it. */
    static Message pending(PaymentHost host, String serviceId, String secret, String confirmPattern, long createdAt) {
        // The price must be added before getPrice(0) is read, and createdAt and billingStatus are
        // set before save, so the stored row carries the chosen age and the pending status 1 that
        // findPending counts.
        ServiceInfo service = new ServiceInfo(serviceId, secret);
        service.addPrice(price("10", confirmPattern));
        Message.Builder builder = new Message.Builder(service);
        builder.applyPaymentInfo(service.getPrice(0)).setUserId("user-1").setProduct("coins_10", 0);
        Message message = builder.message;
        message.createdAt = createdAt;
        message.billingStatus = 1;
        message.save(DatabaseManager.getInstance(host.app).getDatabase());
        return message;
    }

    /**
     * Reads a fresh copy by id each time, so the waits in the tests see status changes written by
     * the SDK's own code rather than the fields of the in-memory Message.
     */
    static Message stored(PaymentHost host, Message message) {
        return Message.findById(DatabaseManager.getInstance(host.app).getDatabase(), message.id);
    }

    /** Job 4: with the app not running, MpSMSReceiver confirms a pending payment from the service's confirmation text. */
    @Test
    public void smsConfirmsAPendingPaymentWhileTheAppIsClosed() throws Exception {
        PaymentHost host = new PaymentHost();
        BroadcastSettings.enableBroadcast(host.app, "com.almetix.app.PAYMENT_BROADCAST_PERMISSION");
        Message message = pending(host, "svc-queue", "secret-q", "PURCHASE OK", System.currentTimeMillis());
        // rebuild loads the one stored pending payment, so the count is 1 before any SMS arrives;
        // the same queue object must report 0 once the confirmation bills it.
        PendingPaymentQueue queue = new PendingPaymentQueue(host.app);
        queue.rebuild();
        assertEquals(1, queue.getCount());

        // The text holds the stored pattern followed by more words; billing happens
        // asynchronously, so host.until polls first for status 2 and then for the price's 10
        // credits.
        host.receiveSms("PURCHASE OK, thank you");
        host.until(() -> stored(host, message).billingStatus == 2);
        host.until(() -> PaymentTest.credits(host.app) == 10);
        assertEquals(0, queue.getCount());
    }

    /** Job 4: polling fails a payment pending for more than 36 hours and bills one the server has marked paid. */
    @Test
    public void pollingAppliesTheServerAndThe36HourRule() throws Exception {
        PaymentHost host = new PaymentHost();
        BroadcastSettings.enableBroadcast(host.app, "com.almetix.app.PAYMENT_BROADCAST_PERMISSION");
        PaymentServer.register("svc-poll", "secret-o", "1.00", "EUR", "13061", "KWQ", "10", "coins", 5);
        long now = System.currentTimeMillis();
        // The ages straddle the limit: 37 h (133200000 ms) must end failed with status 3, 35 h
        // (126000000 ms) is under it and is billed with status 2 because PaymentServer marks it
        // paid, and the one created now stays at 1 because the server has not marked it.
        Message old = pending(host, "svc-poll", "secret-o", null, now - 37 * 3600000L);
        Message recent = pending(host, "svc-poll", "secret-o", null, now - 35 * 3600000L);
        Message unpaid = pending(host, "svc-poll", "secret-o", null, now);
        PaymentServer.markPaid(recent.requestId);
        // The queue is rebuilt only after all three rows exist and the paid mark is set, before
        // the poll starts.
        new PendingPaymentQueue(host.app).rebuild();

        Intent poll = new Intent(host.app, StatusUpdateService.class).putExtra("counter", 0);
        // Building the service through its controller runs onCreate and then onStartCommand with
        // start id 1, which starts the poll; only the recent payment is paid, so the credits total
        // ends at 10.
        StatusUpdateService poller = Robolectric.buildService(StatusUpdateService.class, poll).create().startCommand(0, 1).get();
        host.until(() -> stored(host, old).billingStatus == 3 && stored(host, recent).billingStatus == 2);
        assertEquals(1, stored(host, unpaid).billingStatus);
        host.until(() -> PaymentTest.credits(host.app) == 10);
        host.until(() -> shadowOf(poller).isStoppedBySelf()); // its last database close must not reach the next test's database
    }

    /** Job 5: the messages database stores, updates and finds payments. */
    @Test
    public void messagesAreStoredAndFound() throws Exception {
        PaymentHost host = new PaymentHost();
        SQLiteDatabase db = DatabaseManager.getInstance(host.app).getDatabase();
        Message message = pending(host, "svc-db", "secret-d", null, 1000L);
        // The found row's appId holds the secret passed to ServiceInfo, and its credit and price
        // amounts come from applyPaymentInfo with the fixed price.
        Message found = Message.findById(db, message.id);
        assertEquals("svc-db", found.serviceId);
        assertEquals("secret-d", found.appId);
        assertEquals("10", found.creditAmount);
        assertEquals("1.00", found.priceAmount);
        assertEquals(1, Message.findPending(db).size());

        // Setting status 2 and calling update takes the row out of findPending; findByProduct then
        // still returns null for this type-0 product although it is billed.
        found.billingStatus = 2;
        found.update(db);
        assertEquals(0, Message.findPending(db).size());
        assertEquals(2, Message.findById(db, message.id).billingStatus);
        assertNull("consumables are not restored", Message.findByProduct(db, "svc-db", "coins_10", "user-1"));

        ServiceInfo service = new ServiceInfo("svc-db", "secret-d");
        service.addPrice(price("10", null));
        // Two rows for the same user and type-1 product, the first left pending at 1 and the
        // second billed at 2; findByProduct must return the billed one's id. Here applyPaymentInfo
        // runs after setProduct, the reverse of the order used in pending.
        Message.Builder first = new Message.Builder(service).setUserId("user-1").setProduct("Game Pass!", 1);
        first.applyPaymentInfo(service.getPrice(0));
        first.message.billingStatus = 1;
        first.message.save(db);
        Message.Builder second = new Message.Builder(service).setUserId("user-1").setProduct("Game Pass!", 1);
        second.applyPaymentInfo(service.getPrice(0));
        second.message.billingStatus = 2;
        second.message.save(db);
        assertEquals("a billed purchase wins over a pending one", second.message.id,
                Message.findByProduct(db, "svc-db", "Game Pass!", "user-1").id);
    }

    /**
     * Hashes the UTF-8 bytes with MD5, reads them as a non-negative number, keeps the remainder by
     * 100000 and pads it to five digits, so a remainder of 42 gives "00042"; the result is always
     * exactly five characters.
     */
    static String fiveDigits(String text) throws Exception {
        BigInteger md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        return String.format("%05d", md5.mod(BigInteger.valueOf(100000)).intValue());
    }

    /** Rules: confirmation and error codes, credits arithmetic, product types, final statuses. */
    @Test
    public void paymentRules() throws Exception {
        PaymentHost host = new PaymentHost();
        Message message = pending(host, "svc-rules", "secret-r", null, 1000L);
        // The confirmation code hashes service id, user id, request id and secret in that order;
        // the encoded id adds the price code P1 before the secret and is prefixed with "e".
        assertEquals(fiveDigits("svc-rules" + "user-1" + message.requestId + "secret-r"), message.getCode());
        assertEquals("e" + fiveDigits("svc-rules" + "user-1" + message.requestId + "P1" + "secret-r"), message.getEncodedId());

        Price price = price("10", null);
        // With multiplier 2.55 the 10 credits become 25.5, and the expected "25" drops the
        // fraction; turning convertCredits off returns the plain amount "10".
        price.creditsMultiplier = 2.55;
        assertEquals("25", price.getCalculatedCredits());
        price.convertCredits = false;
        assertEquals("10", price.getCalculatedCredits());

        ServiceInfo service = new ServiceInfo("svc-rules", "secret-r");
        service.addPrice(price);
        // setProduct accepts type 2 and stores it on the builder's message, while type 3 must
        // throw IllegalArgumentException.
        Message.Builder builder = new Message.Builder(service).setProduct("coins", 2);
        assertEquals(2, builder.message.productType);
        try {
            builder.setProduct("coins", 3);
            fail("product type 3 accepted");
        } catch (IllegalArgumentException expected) {
            // only 0 consumable, 1 non-consumable, 2 allowed
        }

        // applyStatus on a message already billed (2) returns false and keeps 2, while a pending
        // one (1) accepts the lowercase "billfail" and moves to failed (3), so the status word
        // matches regardless of case.
        message.billingStatus = 2;
        assertEquals(false, message.applyStatus("BILLFAIL"));
        assertEquals(2, message.billingStatus);
        Message.Builder other = new Message.Builder(service);
        other.message.billingStatus = 1;
        assertEquals(true, other.message.applyStatus("billfail"));
        assertEquals(3, other.message.billingStatus);
    }
}
