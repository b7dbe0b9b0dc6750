/*
 * Runs one configurable HTTP step of a payment flow. It keeps named parameter rules, fills their
 * empty values from the message, service and device when process runs, can add an MD5 signature,
 * and sends the request. For response types 1 and 3 it then parses the reply into a follow-up
 * action and URLs. The parameter map is shared by setRule, process, signature and getExtras, and
 * getExtras with the Bundle constructor lets an action be stored in a Bundle and rebuilt.
 */
package mp.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mp.Analytics;
import mp.billing.DeviceInfo;
import mp.billing.HttpTask;
import mp.billing.Log2;
import mp.billing.PaymentException;
import mp.billing.ResponseParser;
import mp.billing.SmsSender;

public final class HttpAction extends HttpTask implements PaymentHandler {
    /**
     * Set by the Bundle constructor, or when setRule receives a rule labelled "sig"; when true,
     * process sends a sig parameter computed by signature.
     */
    private boolean signed = false;
    /**
     * nextUrl, redirectUrl and nextAction are copied from the response parser after a successful
     * type 1 or 3 response, for callers to read once process returns.
     */
    public String nextUrl = null;
    public String redirectUrl = null;
    public PaymentHandler nextAction = null;

    private Context context;
    private String url;
    private String method;
    private String name;
    /**
     * Chooses response handling in process: 1 and 3 parse the body, other values ignore it; 3 also
     * adds the device_id and payment_code rules in the constructor. Defaults to 1 when absent from
     * a Bundle.
     */
    private int responseType;
    /**
     * Keys compare case-insensitively, so "Device_ID" and "device_id" name the same rule and a
     * later setRule replaces the earlier one; values are SmsRule objects.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * True only while execute is running, so cancel reaches the request only when one is in
     * flight.
     */
    private volatile boolean busy;

    /**
     * Reads the keys written by getExtras. The delegated constructor runs first, so for response
     * type 3 its default rules are then replaced by any same-named entries from PARAMS.
     */
    public HttpAction(Context context, Bundle extras) {
        this(context, extras.getString("com.fortumo.android.bundle.URL"), extras.getString("com.fortumo.android.bundle.METHOD"), extras.getString("com.fortumo.android.bundle.NAME"), extras.getInt("com.fortumo.android.bundle.RESPONSE_TYPE", 1));
        this.signed = extras.getBoolean("com.fortumo.android.bundle.SIGNATURE", false);
        HashMap params = (HashMap) extras.getSerializable("com.fortumo.android.bundle.PARAMS");
        for (String param : (Set<String>) params.keySet()) {
            this.params.put(param, params.get(param));
        }
    }

    public HttpAction(Context context, String url, String method, String name, int responseType) {
        super(context);
        new StringBuilder("New httpAction[").append(method).append(", ").append(url).append("]");
        this.url = url;
        this.method = method;
        this.context = context;
        this.name = name;
        this.responseType = responseType;
        if (responseType == 3) {
            setRule(new SmsRule("device_id", null, true, null));
            setRule(new SmsRule("payment_code", null, false, null));
        }
    }

    /**
     * Joins label=value for every rule with a non-empty value, in the map's case-insensitive key
     * order and with no separators, appends the in-app secret and returns the MD5 hex; rules a=1
     * and b=2 with secret S hash the text "a=1b=2S".
     */
    private String signature(ServiceInfo extras) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry next : (Set<Map.Entry>) this.params.entrySet()) {
            SmsRule smsRule = (SmsRule) next.getValue();
            if (!TextUtils.isEmpty(smsRule.value)) {
                stringBuilder.append(smsRule.label).append('=').append(smsRule.value);
            }
        }
        stringBuilder.append(extras.inAppSecret);
        String hashed = SmsSender.md5Hex(stringBuilder.toString());
        new StringBuilder("hashed string: ").append(stringBuilder.toString());
        return hashed;
    }

    /**
     * Only an existing rule whose value is still empty is filled, so unknown keys are ignored and
     * values already set by setRule or a restored Bundle are kept.
     */
    private void fillParam(String key, String val) {
        SmsRule param = (SmsRule) this.params.get(key);
        if (param != null && TextUtils.isEmpty(param.value)) {
            param.value = val;
        }
    }

    @Override
    public final Bundle getExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.URL", this.url);
        bundle.putString("com.fortumo.android.bundle.METHOD", this.method);
        bundle.putString("com.fortumo.android.bundle.NAME", this.name);
        bundle.putString("com.fortumo.android.bundle.TYPE", "http_request");
        bundle.putInt("com.fortumo.android.bundle.RESPONSE_TYPE", this.responseType);
        bundle.putBoolean("com.fortumo.android.bundle.SIGNATURE", this.signed);
        // Copied into a HashMap because the Bundle constructor casts PARAMS back to HashMap.
        HashMap hashMap = new HashMap(this.params.size());
        for (String key : (Set<String>) this.params.keySet()) {
            hashMap.put(key, this.params.get(key));
        }
        bundle.putSerializable("com.fortumo.android.bundle.PARAMS", hashMap);
        return bundle;
    }

    /**
     * A "sig" rule in any letter case is not stored; it only turns signing on, since process
     * computes the value itself.
     */
    @Override
    public final void setRule(SmsRule rule) {
        new StringBuilder("trying to add param ").append(rule.label).append(" = ").append(rule.value);
        if ("sig".equalsIgnoreCase(rule.label)) {
            this.signed = true;
            return;
        }
        new StringBuilder("Added param ").append(rule.label).append(" = ").append(rule.value);
        this.params.put(rule.label, rule);
    }

    @Override
    public final void process(ServiceInfo info, Message msg, Map defaultValues, Listener.Callback callbacks) throws PaymentException {
        // Built-in values go first, so defaultValues below can only fill rules these calls left
        // empty.
        fillParam("network_type", DeviceInfo.getNetworkType(this.context));
        fillParam("service_id", msg.serviceId);
        fillParam("payment_code", msg.requestId);
        fillParam("price_code", msg.priceCode);
        fillParam("product_name", msg.product);
        fillParam("service_name", info.name);
        fillParam("user_id", msg.userId);
        // The English locale keeps a dot as decimal separator on every device; 1.5 becomes "1.50".
        fillParam("multiplier", String.format(Locale.ENGLISH, "%.2f", new Object[]{Double.valueOf(msg.multiplier)}));
        fillParam("channel_id", Analytics.getChannelId(this.context));
        fillParam("device_id", DeviceInfo.getDeviceId(this.context));
        fillParam("price_amount", msg.priceAmount);
        fillParam("price_currency", msg.priceCurrency);
        if (defaultValues != null) {
            for (Map.Entry next : (Set<Map.Entry>) defaultValues.entrySet()) {
                fillParam((String) next.getKey(), (String) next.getValue());
            }
        }
        // Only non-empty values are sent; an enabled rule left empty is omitted rather than
        // failing the request.
        TreeMap requestParams = new TreeMap();
        for (SmsRule rule : (Collection<SmsRule>) this.params.values()) {
            String value = rule.value;
            new StringBuilder("extra param: ").append(rule.label).append(" - value: ").append(rule.value);
            if (TextUtils.isEmpty(value)) {
                if (rule.enabled) {
                    new StringBuilder("Required param (").append(rule.label).append(") left empty.");
                }
            } else {
                rule.value = value;
                requestParams.put(rule.label, value);
            }
        }
        // The signature covers the same non-empty rules sent in the request, plus the secret.
        if (this.signed) {
            requestParams.put("sig", signature(info));
        }
        HttpRequest request = new HttpRequest(this.url, requestParams, 1, 20000, 1, this.method);
        // Brackets the blocking execute call for cancel.
        this.busy = true;
        HttpResponse response = execute(request);
        this.busy = false;
        new StringBuilder("response received, statusCode ").append(response.statusCode);
        String requestId = null;
        // Other response types never inspect the response, so errors and status codes pass
        // silently for them.
        if (this.responseType == 1 || this.responseType == 3) {
            ResponseParser responseParser = new ResponseParser(this.context, info, msg);
            try {
                if (response.error != null) throw response.error;
                // A status other than 200, or a missing body, fails with code 8 before the parser
                // runs.
                if (response.statusCode != 200 || response.body == null) {
                    Log2.error("Server didn't return code 200 OK.");
                    throw new PaymentException(true, 8, "Server didn't return code 200 OK");
                }
                responseParser.parse(response.body);
                this.nextAction = responseParser.nextAction;
                this.nextUrl = responseParser.nextUrl;
                this.redirectUrl = responseParser.redirectUrl;
                requestId = responseParser.requestId;
            } catch (IOException e) {
                new StringBuilder("Unknown io exception while parsing RESPONSE_").append(this.responseType == 1 ? "DCB" : "CCB").append("_XML");
                throw new PaymentException(true, 8, "Timeout");
            }
        }
        // The parsed request id replaces msg.requestId only when it is non-empty and the service
        // action type is 4.
        if (!(TextUtils.isEmpty(requestId) || info.getActionType() != 4)) {
            msg.requestId = requestId;
        }
    }

    @Override
    public final String getName() {
        return this.name;
    }

    /**
     * Case-insensitive like every params lookup; null for an unknown label.
     */
    public final SmsRule getParam(String name) {
        return (SmsRule) this.params.get(name);
    }

    /**
     * The busy check keeps a finished or not-yet-started action from cancelling the underlying
     * task.
     */
    @Override
    public final synchronized void cancel() {
        if (this.busy) {
            super.cancel();
        }
    }
}
