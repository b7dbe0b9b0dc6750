/*
 * Holds one payment record, with its identifiers, price, credits, billing state and opt-in state,
 * and stores it as a row in the messages table. Builder fills a new record from service and price
 * configuration; save inserts it or hands off to update, and the static finders read rows back
 * through queryMessages. applyStatus and processReply change state only in memory until save or
 * update runs, while broadcastChange announces each new billing status once. buildSmsText, getCode
 * and getEncodedId derive text and short codes from the identifiers.
 */
package mp.payment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mp.BroadcastSettings;
import mp.billing.DeviceInfo;
import mp.billing.SmsSender;

public final class Message {
    /**
     * Reducing the MD5 value modulo 100000 gives 0 to 99999, which getCode and getEncodedId pad to
     * exactly five digits.
     */
    private static BigInteger MODULUS = new BigInteger("100000");
    String confirmPattern;
    public String creditAmount;
    public String creditName;
    String failedPattern;
    private String optinKeyword;
    private String optinMoPattern;
    String optinMtPattern;
    private String optinShortcode;
    String remKeyword;
    public long createdAt;
    private long updatedAt;
    /**
     * 0 for a new record, then set by applyStatus: 1 for NOTCONFIRMED, 2 for CONFIRMED, 3 for
     * BILLFAIL; 2 and 3 are final.
     */
    public int billingStatus = 0;
    public String appId;
    public String priceAmount;
    public String priceCurrency;
    private String keyword;
    private String serviceName;
    private String sku;
    String shortcode;
    public String serviceId;
    public int productType = 0;
    public String product;
    public String userId;
    /**
     * Stays 1.0 unless the price converts credits; any other value adds an m part to buildSmsText.
     */
    double multiplier = 1.0;
    public String priceCode;
    public String requestId;
    /**
     * 1 or 3 means an opt-in reply is still due, 2 means processReply has sent it, and 0 means the
     * price had no complete opt-in data.
     */
    public int optinStatus = 0;
    /**
     * -1 until an insert succeeds; isSaved, save and update all depend on this value.
     */
    public long id = -1L;
    /** why the payment failed, for the statistics */
    public String note;
    private Object lockObject = new Object();
    /**
     * Starts at -1, which matches no billing status, so the first broadcastChange on an instance
     * always sends; it is not stored in the database, so a record loaded again starts over.
     */
    private int lastBroadcastStatus = -1;

    /**
     * These two setters assign the field and return the same value.
     */
    public static String setPriceAmount(Message msg, String val) {
        msg.priceAmount = val;
        return val;
    }

    public static String setPriceCurrency(Message msg, String val) {
        msg.priceCurrency = val;
        return val;
    }

    /**
     * Announces a status change without a saved record, so the billing status is fixed at 0 and
     * the message id at "-1". The ordered broadcast needs the permission stored in preferences,
     * empty when none is set, and nothing is sent when broadcasting is disabled.
     */
    public static void broadcastStatus(Context context, String serviceId, String product, int productType) {
        if (BroadcastSettings.isBroadcastEnabled(context)) {
            String permission = context.getSharedPreferences("com.fortumo.android.PREFS", 0).getString("broadcast_permission", "");
            Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
            Bundle bundle = new Bundle();
            bundle.putInt("billing_status", 0);
            bundle.putString("service_id", serviceId);
            bundle.putString("product_name", product);
            bundle.putInt("product_type", productType);
            bundle.putString("message_id", "-1");
            bundle.putString("user_id", DeviceInfo.getUserId(context));
            intent.putExtras(bundle);
            context.sendOrderedBroadcast(intent, permission);
            return;
        }
    }

    public final String describe(String suffix) {
        return buildSmsText(suffix);
    }

    // Builds the space-separated message text; the multiplier and the suffix are appended only when present.
    public final String buildSmsText(String suffix) {
        StringBuilder builder = new StringBuilder();
        builder.append(this.keyword);
        builder.append(" ");
        builder.append(this.serviceId);
        builder.append(" ");
        builder.append(this.userId);
        builder.append(" ");
        builder.append(TextUtils.isEmpty(this.sku) ? "null" : this.sku);
        builder.append(" ");
        builder.append(TextUtils.isEmpty(this.product) ? "null" : this.product);
        builder.append(" ");
        builder.append(this.requestId);
        builder.append(" ");
        builder.append(this.priceCode);
        // Multiplier 1.5 adds " m150", and a suffix "7" then follows directly as "m150C7"; with
        // multiplier 1.0 the suffix gets its own space, as " C7".
        if (this.multiplier != 1.0) {
            builder.append(" m");
            builder.append(Math.round(100.0 * this.multiplier));
        } else if (suffix != null) {
            builder.append(" ");
        }
        if (suffix != null) {
            builder.append("C");
            builder.append(suffix);
        }
        return builder.toString();
    }

    /**
     * Sends the full record once per billing status: the lock makes the comparison, the send and
     * the update of lastBroadcastStatus one step, so two threads reporting the same status produce
     * one broadcast.
     */
    public final void broadcastChange(Context context) {
        if (BroadcastSettings.isBroadcastEnabled(context)) {
            synchronized (this.lockObject) {
                if (this.lastBroadcastStatus != this.billingStatus) {
                    String permission = context.getSharedPreferences("com.fortumo.android.PREFS", 0).getString("broadcast_permission", "");
                    Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
                    Bundle bundle = new Bundle();
                    bundle.putInt("billing_status", this.billingStatus);
                    bundle.putString("service_id", this.serviceId);
                    bundle.putString("product_name", this.product);
                    bundle.putInt("product_type", this.productType);
                    bundle.putString("credit_amount", this.creditAmount);
                    bundle.putString("credit_name", this.creditName);
                    bundle.putString("message_id", String.valueOf(this.id));
                    bundle.putString("payment_code", this.requestId);
                    bundle.putString("price_amount", this.priceAmount);
                    bundle.putString("price_currency", this.priceCurrency);
                    bundle.putString("user_id", this.userId);
                    intent.putExtras(bundle);
                    context.sendOrderedBroadcast(intent, permission);
                    this.lastBroadcastStatus = this.billingStatus;
                }
            }
            return;
        }
    }

    public final boolean isSaved() {
        return this.id != -1L;
    }

    // Five-digit code derived from the message identifiers, left-padded with zeros.
    public final String getCode() {
        // Null fields join as the text "null", so the code changes if a field is filled later;
        // requestId in particular may be set by save.
        String code = SmsSender.md5(this.serviceId + this.userId + this.requestId + this.appId).mod(MODULUS).toString(10);
        // An int plus a String concatenates, so a remainder of 42 becomes "00042".
        while (code.length() < 5) {
            code = 0 + code;
        }
        return code;
    }

    /**
     * Returns an empty list for a closed database. Each row becomes a new Message; a missing
     * column makes getColumnIndexOrThrow throw IllegalArgumentException, which is swallowed,
     * leaving the rows read before it.
     */
    private static List queryMessages(SQLiteDatabase database, String selection, String[] selectionArgs, String orderBy) {
        if (!database.isOpen()) {
            return Collections.emptyList();
        }
        List list = new ArrayList();
        String[] columns = new String[]{"id", "service_id", "app_id", "user_id", "shortcode", "keyword", "pricecode", "product", "service_name", "billing_status", "optin_status", "optin_keyword", "optin_mtpattern", "optin_mopattern", "optin_shortcode", "created_at", "updated_at", "product_type", "credit_name", "credit_amount", "price_currency", "price_amount", "confirm_pattern", "failed_pattern", "sku", "request_id"};
        try {
            Cursor query = database.query("messages", columns, selection, selectionArgs, null, null, orderBy);
            if (query != null) {
                while (query.moveToNext()) {
                    Message message = new Message();
                    message.id = query.getLong(query.getColumnIndexOrThrow("id"));
                    message.serviceId = query.getString(query.getColumnIndexOrThrow("service_id"));
                    message.appId = query.getString(query.getColumnIndexOrThrow("app_id"));
                    message.userId = query.getString(query.getColumnIndexOrThrow("user_id"));
                    message.shortcode = query.getString(query.getColumnIndexOrThrow("shortcode"));
                    message.keyword = query.getString(query.getColumnIndexOrThrow("keyword"));
                    message.priceCode = query.getString(query.getColumnIndexOrThrow("pricecode"));
                    message.product = query.getString(query.getColumnIndexOrThrow("product"));
                    message.serviceName = query.getString(query.getColumnIndexOrThrow("service_name"));
                    message.billingStatus = query.getInt(query.getColumnIndexOrThrow("billing_status"));
                    message.optinStatus = query.getInt(query.getColumnIndexOrThrow("optin_status"));
                    message.optinKeyword = query.getString(query.getColumnIndexOrThrow("optin_keyword"));
                    message.optinMtPattern = query.getString(query.getColumnIndexOrThrow("optin_mtpattern"));
                    message.optinMoPattern = query.getString(query.getColumnIndexOrThrow("optin_mopattern"));
                    message.optinShortcode = query.getString(query.getColumnIndexOrThrow("optin_shortcode"));
                    message.createdAt = query.getLong(query.getColumnIndexOrThrow("created_at"));
                    message.updatedAt = query.getLong(query.getColumnIndexOrThrow("updated_at"));
                    message.productType = query.getInt(query.getColumnIndexOrThrow("product_type"));
                    message.creditName = query.getString(query.getColumnIndexOrThrow("credit_name"));
                    message.creditAmount = query.getString(query.getColumnIndexOrThrow("credit_amount"));
                    message.priceCurrency = query.getString(query.getColumnIndexOrThrow("price_currency"));
                    message.priceAmount = query.getString(query.getColumnIndexOrThrow("price_amount"));
                    message.confirmPattern = query.getString(query.getColumnIndexOrThrow("confirm_pattern"));
                    message.failedPattern = query.getString(query.getColumnIndexOrThrow("failed_pattern"));
                    message.sku = query.getString(query.getColumnIndexOrThrow("sku"));
                    message.requestId = query.getString(query.getColumnIndexOrThrow("request_id"));
                    // Same fallback as save, built from creation time and row id: createdAt 1000
                    // and id 7 give "1000a7", so a record saved without a request id gets the same
                    // one on every load.
                    if (TextUtils.isEmpty(message.requestId)) {
                        message.requestId = String.valueOf(message.createdAt) + "a" + message.id;
                    }
                    list.add(message);
                }
                query.close();
            }
        } catch (IllegalArgumentException e) {
        }
        return list;
    }

    /**
     * Answers an opt-in prompt while a reply is due. The text defaults to optinKeyword; when
     * optinMoPattern is set, its first match in the incoming SMS is sent instead, and a pattern
     * that fails to compile or match falls back to the keyword.
     */
    public final void processReply(String sms) {
        if (this.optinStatus == 1 || this.optinStatus == 3) {
            String text = this.optinKeyword;
            if (!TextUtils.isEmpty(this.optinMoPattern)) {
                try {
                    Matcher matcher = Pattern.compile(this.optinMoPattern).matcher(sms);
                    if (matcher.find()) {
                        text = matcher.group();
                    }
                } catch (PatternSyntaxException e) {
                    new StringBuilder("Can't compile pattern ").append(this.optinMoPattern);
                } catch (Exception e) {
                }
            }
            new StringBuilder("Sending ").append(text).append(" to ").append(this.optinShortcode);
            SmsSender.sendSms(this.optinShortcode, text, null);
            // Set after one send regardless of outcome, so a second reply sends nothing; the
            // record must be saved to keep this state.
            this.optinStatus = 2;
        }
    }

    /**
     * Returns false for a closed database and hands off to update once the record has an id, so
     * calling save twice updates the row instead of inserting a second one.
     */
    public final boolean save(SQLiteDatabase database) {
        if (!database.isOpen()) {
            return false;
        } else if (isSaved()) {
            return update(database);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("service_id", this.serviceId);
            contentValues.put("app_id", this.appId);
            contentValues.put("user_id", this.userId);
            contentValues.put("shortcode", this.shortcode);
            contentValues.put("keyword", this.keyword);
            contentValues.put("pricecode", this.priceCode);
            contentValues.put("product", this.product);
            contentValues.put("service_name", this.serviceName);
            contentValues.put("billing_status", Integer.valueOf(this.billingStatus));
            contentValues.put("optin_status", Integer.valueOf(this.optinStatus));
            contentValues.put("optin_keyword", this.optinKeyword);
            contentValues.put("optin_shortcode", this.optinShortcode);
            contentValues.put("optin_mtpattern", this.optinMtPattern);
            contentValues.put("optin_mopattern", this.optinMoPattern);
            contentValues.put("created_at", Long.valueOf(this.createdAt));
            // updatedAt is stamped with the current time on every write, in both save and update.
            this.updatedAt = System.currentTimeMillis();
            contentValues.put("updated_at", Long.valueOf(this.updatedAt));
            contentValues.put("product_type", Integer.valueOf(this.productType));
            contentValues.put("credit_name", this.creditName);
            contentValues.put("credit_amount", this.creditAmount);
            contentValues.put("price_currency", this.priceCurrency);
            contentValues.put("price_amount", this.priceAmount);
            contentValues.put("confirm_pattern", this.confirmPattern);
            contentValues.put("failed_pattern", this.failedPattern);
            contentValues.put("sku", this.sku);
            contentValues.put("request_id", this.requestId);
            // SQLiteDatabase.insert returns -1 on failure, which leaves isSaved, and so the return
            // value, false.
            this.id = database.insert("messages", null, contentValues);
            // Needs the new id, so it runs after insert; the value is not written to the row here,
            // and queryMessages rebuilds the same one on load.
            if (TextUtils.isEmpty(this.requestId)) {
                this.requestId = String.valueOf(this.createdAt) + "a" + this.id;
            }
            return isSaved();
        }
    }

    /**
     * Rewrites every column of the row matching this id; returns true only when at least one row
     * changed, so a record with id -1 gives false.
     */
    public final boolean update(SQLiteDatabase database) {
        if (!database.isOpen()) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("service_id", this.serviceId);
        contentValues.put("app_id", this.appId);
        contentValues.put("user_id", this.userId);
        contentValues.put("shortcode", this.shortcode);
        contentValues.put("keyword", this.keyword);
        contentValues.put("pricecode", this.priceCode);
        contentValues.put("product", this.product);
        contentValues.put("service_name", this.serviceName);
        contentValues.put("billing_status", Integer.valueOf(this.billingStatus));
        contentValues.put("optin_status", Integer.valueOf(this.optinStatus));
        contentValues.put("optin_keyword", this.optinKeyword);
        contentValues.put("optin_shortcode", this.optinShortcode);
        contentValues.put("optin_mtpattern", this.optinMtPattern);
        contentValues.put("optin_mopattern", this.optinMoPattern);
        contentValues.put("created_at", Long.valueOf(this.createdAt));
        this.updatedAt = System.currentTimeMillis();
        contentValues.put("updated_at", Long.valueOf(this.updatedAt));
        contentValues.put("product_type", Integer.valueOf(this.productType));
        contentValues.put("credit_name", this.creditName);
        contentValues.put("credit_amount", this.creditAmount);
        contentValues.put("price_currency", this.priceCurrency);
        contentValues.put("price_amount", this.priceAmount);
        contentValues.put("confirm_pattern", this.confirmPattern);
        contentValues.put("failed_pattern", this.failedPattern);
        contentValues.put("sku", this.sku);
        contentValues.put("request_id", this.requestId);
        boolean updated = database.update("messages", contentValues, "id = ? ", new String[]{String.valueOf(this.id)}) > 0;
        return updated;
    }

    /**
     * First matching row, or null when none matches.
     */
    public static Message findById(SQLiteDatabase database, long messageId) {
        List messages = queryMessages(database, "id = ?", new String[]{String.valueOf(messageId)}, null);
        return messages.size() > 0 ? (Message) messages.get(0) : null;
    }

    /**
     * The product is sanitized the same way as in Builder.setProduct so the stored keys match, and
     * only product type 1 rows are read, oldest first by created_at.
     */
    public static Message findByProduct(SQLiteDatabase database, String serviceId, String product, String userId) {
        List messages = queryMessages(database, "product = ? AND product_type = ? AND service_id = ? AND user_id = ?", new String[]{SmsSender.sanitizeKey(product), "1", serviceId, userId}, "created_at");
        if (messages.size() > 0) {
            Iterator it = messages.iterator();
            while (it.hasNext()) {
                Message message = (Message) it.next();
                // A confirmed record wins over any pending one, and records with other statuses
                // are never returned; rows with status 3, 1 and 2 yield the status 2 row.
                if (message.billingStatus == 2) {
                    return message;
                }
            }
            it = messages.iterator();
            while (it.hasNext()) {
                Message message2 = (Message) it.next();
                if (message2.billingStatus == 1) {
                    return message2;
                }
            }
        }
        return null;
    }

    /**
     * All records with billing status 1, still awaiting confirmation, in no set order.
     */
    public static List findPending(SQLiteDatabase database) {
        return queryMessages(database, "billing_status = ?", new String[]{"1"}, null);
    }

    /**
     * Maps a server status word, ignoring case, onto billingStatus and returns true when a value
     * is assigned. Once the status is 2 or 3 it never changes, and unknown words return false, so
     * "CONFIRMED" after "BILLFAIL" leaves 3.
     */
    public final boolean applyStatus(String newStatus) {
        if (this.billingStatus == 2 || this.billingStatus == 3) {
            return false;
        }
        if ("CONFIRMED".equalsIgnoreCase(newStatus)) {
            this.billingStatus = 2;
            return true;
        } else if ("BILLFAIL".equalsIgnoreCase(newStatus)) {
            this.billingStatus = 3;
            return true;
        } else if ("NOTCONFIRMED".equalsIgnoreCase(newStatus)) {
            this.billingStatus = 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like getCode but also hashes priceCode and adds an "e" prefix, as in "e00042", so the same
     * request with another price code gets a different id.
     */
    public final String getEncodedId() {
        String code = SmsSender.md5(this.serviceId + this.userId + this.requestId + this.priceCode + this.appId).mod(MODULUS).toString(10);
        while (code.length() < 5) {
            code = 0 + code;
        }
        return "e" + code;
    }

    /**
     * Assembles a new, unsaved Message, exposed through the message field.
     */
    public static final class Builder {
        public Message message;
        public ServiceInfo info;

        /**
         * For a service and app id known directly, with a given creation time; keyword and
         * shortcode are set to "unknown" and info stays null.
         */
        public Builder(String serviceId, String appId, long date) {
            this.message = new Message();
            this.message.createdAt = date;
            this.message.serviceId = serviceId;
            this.message.appId = appId;
            this.message.keyword = "unknown";
            this.message.shortcode = "unknown";
        }

        /**
         * Takes ids and name from the service, sets appId to its in-app secret and createdAt to
         * now; for action type 0, keyword and shortcode stay null until applyPaymentInfo supplies
         * them.
         */
        public Builder(ServiceInfo info) {
            this.info = info;
            this.message = new Message();
            this.message.createdAt = System.currentTimeMillis();
            this.message.serviceId = info.serviceId;
            this.message.serviceName = info.name;
            this.message.appId = info.inAppSecret;
            if (info.getActionType() != 0) {
                this.message.keyword = "unknown";
                this.message.shortcode = "unknown";
            }
        }

        public final Builder setUserId(String userId) {
            this.message.userId = userId;
            return this;
        }

        /**
         * The sanitized product is stored before the type check, so a rejected type still leaves
         * it set.
         */
        public final Builder setProduct(String product, int type) {
            this.message.product = SmsSender.sanitizeKey(product);
            if (type == 0 || type == 1 || type == 2) {
                this.message.productType = type;
                return this;
            }
            throw new IllegalArgumentException("wrong product type");
        }

        /**
         * Reads info, so it needs the ServiceInfo constructor; only action type 0 takes keyword
         * and shortcode from the price.
         */
        public final Builder applyPaymentInfo(Price priceConfiguration) {
            if (this.info.getActionType() != 0) {
                this.message.keyword = "unknown";
                this.message.shortcode = "unknown";
            } else {
                this.message.keyword = priceConfiguration.keyword;
                this.message.shortcode = priceConfiguration.shortcode;
            }
            this.message.priceCode = priceConfiguration.code;
            Message.setPriceAmount(this.message, priceConfiguration.amount);
            Message.setPriceCurrency(this.message, priceConfiguration.currency);
            this.message.creditAmount = priceConfiguration.getCalculatedCredits();
            // Without credit conversion the multiplier keeps its default of 1.0.
            if (priceConfiguration.convertCredits) {
                this.message.multiplier = priceConfiguration.creditsMultiplier;
            }
            this.message.creditName = priceConfiguration.creditsName;
            this.message.confirmPattern = priceConfiguration.locale;
            this.message.failedPattern = priceConfiguration.optInText;
            // All three opt-in values must be present; otherwise the opt-in fields stay unset and
            // optinStatus stays 0, so processReply does nothing.
            if (TextUtils.isEmpty(priceConfiguration.optInKeyword) || TextUtils.isEmpty(priceConfiguration.optInMtPattern) || TextUtils.isEmpty(priceConfiguration.optInShortcode)) {
                return this;
            }
            this.message.optinKeyword = priceConfiguration.optInKeyword;
            this.message.optinShortcode = priceConfiguration.optInShortcode;
            this.message.optinMtPattern = priceConfiguration.optInMtPattern;
            this.message.optinMoPattern = priceConfiguration.productId;
            // Both 3 and 1 make processReply answer; sandbox prices get 3.
            this.message.optinStatus = priceConfiguration.sandbox ? 3 : 1;
            return this;
        }
    }
}
