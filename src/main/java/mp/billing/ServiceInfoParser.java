/*
 * Turns the server's XML service description into the ServiceInfo created in the constructor.
 * parse checks the root mobile_inapp_response version against SUPPORTED_VERSIONS, fails on a
 * non-zero status code, and hands the service element to parseService, which fills prices,
 * operator mode, texts, support details and carrier or card billing actions. Every nested loop
 * reads events until the first end tag, relying on each child handler, skipElement or nextText to
 * consume its own element. Protocol failures surface as PaymentException, I/O failures pass
 * through unchanged, and any other exception becomes error code -5.
 */
package mp.billing;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import mp.Analytics;
import mp.payment.PaymentHandler;
import mp.payment.PaymentWidget;
import mp.payment.Price;
import mp.payment.ServiceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 服务解析器
 * 
 */
public final class ServiceInfoParser {

    private Context context;
    /**
     * The one result object; parse fills and returns this same instance, so a second parse on the
     * same parser writes into it again.
     */
    private ServiceInfo serviceInfo;

    /**
     * Compared case-insensitively against the root version attribute; a missing attribute matches
     * none of them and is rejected with code -6.
     */
    private static final String[] SUPPORTED_VERSIONS = new String[] { "6.0", "7.0", "8.0", "9.0" };

    public ServiceInfoParser(Context context, String serviceId, String secret) {
        serviceInfo = new ServiceInfo(serviceId, secret);
        this.context = context;
    }

    /**
     * Must be called while the parser sits on the service start tag, since attributes are read
     * from it first; it returns with the parser on the service end tag or at the end of the
     * document.
     */
    private void parseService(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String id = parser.getAttributeValue(null, "id");
        // The attribute is inverted, so an absent pending_text_disabled leaves pending text
        // enabled.
        serviceInfo.enablePendingText = !SmsSender.getBooleanAttribute(parser, "pending_text_disabled", false);
        // The id given to the constructor must equal the id attribute exactly; an absent id
        // attribute never matches and raises code -3, while a null constructor id throws
        // NullPointerException, which parse turns into code -5.
        if (!serviceInfo.serviceId.equals(id)) {
            throw new PaymentException(true, -3, "Service ID does not match the one received from server. discarding.");
        }
        serviceInfo.sandbox = SmsSender.getBooleanAttribute(parser, "isSandbox", false);
        Analytics.record("sandbox", serviceInfo.sandbox);
        serviceInfo.subscription = SmsSender.getBooleanAttribute(parser, "isSubscription", false);

        // Child handlers consume their elements through their own end tags, so the first END_TAG
        // this loop reads is the service element's own, which ends parsing of the service.
        for (;;) {
            int next = parser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (next == XmlPullParser.END_TAG) {
                break;
            }

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("country")) {
                    // Boolean.parseBoolean makes only "true", in any letter case, count; an absent
                    // attribute gives false.
                    serviceInfo.virtualCreditSales = Boolean.parseBoolean(parser.getAttributeValue(null,
                            "virtual_credit_sales"));
                    serviceInfo.creditName = parser.getAttributeValue(null, "virtual_credit_name");
                    serviceInfo.vat = parser.getAttributeValue(null, "vat");
                    serviceInfo.timeoutSeconds = SmsSender.getLongAttribute(parser, "timeout");
                    skipElement(parser);
                } else if (parser.getName().equalsIgnoreCase("prices")) {
                    // Reads price children until the prices end tag; each price child is handled
                    // completely before the next one is read.
                    for (;;) {
                        next = parser.next();
                        if (next == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        if (next == XmlPullParser.END_TAG) {
                            break;
                        }

                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("price")) {
                                // Overwritten by every price element, so with units "week" then
                                // "month" the service keeps "month".
                                serviceInfo.subscriptionPeriod = parser.getAttributeValue(null, "unit");
                                Price price = new Price();
                                price.amount = parser.getAttributeValue(null, "amount");
                                price.currency = parser.getAttributeValue(null, "currency");
                                price.code = parser.getAttributeValue(null, "code");
                                price.vatIncluded = Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included"));
                                price.display = parser.getAttributeValue(null, "display");

                                // Reads the price's children; the loop ends on the price end tag,
                                // and only then is the assembled Price added.
                                for (;;) {
                                    next = parser.next();
                                    if (next == XmlPullParser.END_DOCUMENT) {
                                        break;
                                    }

                                    if (next == XmlPullParser.END_TAG) {
                                        break;
                                    }

                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                        if (parser.getName().equalsIgnoreCase("message_profile")) {
                                            price.shortcode = parser.getAttributeValue(null, "shortcode");
                                            price.keyword = parser.getAttributeValue(null, "keyword");

                                            // A message_profile may hold confirmation_profile
                                            // children; any other child is logged and skipped, and
                                            // this loop ends on the message_profile end tag.
                                            for (;;) {
                                                next = parser.next();
                                                if (next == XmlPullParser.END_DOCUMENT) {
                                                    break;
                                                }

                                                if (next == XmlPullParser.END_TAG) {
                                                    break;
                                                }

                                                if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                    if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
                                                        price.optInText = parser.getAttributeValue(null,
                                                                "failed_pattern"); // 失败匹配文本
                                                        price.locale = parser.getAttributeValue(null,
                                                                "confirmation_pattern"); // 确认匹配文本
                                                        skipElement(parser);
                                                    } else {
                                                        logUnexpectedTag(parser, "readMessageProfile");
                                                    }
                                                }
                                            }
                                        } else if (parser.getName().equalsIgnoreCase("credits")) {
                                            price.creditsAmount = parser.getAttributeValue(null, "amount");
                                            price.creditsName = parser.getAttributeValue(null, "name");
                                            price.creditsDisplay = parser.getAttributeValue(null, "display");
                                            price.description = parser.getAttributeValue(null, "description");
                                            // Defaults to true when the multiplier attribute is
                                            // absent, unlike the other boolean attributes here.
                                            price.convertCredits = SmsSender.getBooleanAttribute(parser, "multiplier",
                                                    true);
                                            skipElement(parser);
                                        } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                                            price.optInShortcode = parser.getAttributeValue(null, "shortcode");
                                            price.optInKeyword = parser.getAttributeValue(null, "keyword");
                                            price.optInMtPattern = parser.getAttributeValue(null, "mt_pattern");
                                            price.productId = parser.getAttributeValue(null, "mo_pattern");
                                            price.sandbox = Boolean.parseBoolean(parser.getAttributeValue(null,
                                                    "optional"));
                                            skipElement(parser);
                                        } else if (parser.getName().equalsIgnoreCase("product")) {
                                            price.productName = parser.getAttributeValue(null, "name");
                                            skipElement(parser);
                                        } else {
                                            logUnexpectedTag(parser, "readPrice");
                                        }
                                    }

                                }

                                // Each price element yields one Price even with no children, so
                                // two price elements always mean two addPrice calls.
                                serviceInfo.addPrice(price);
                            } else {
                                logUnexpectedTag(parser, "readPrices");
                            }
                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("operator")) {
                    // Holds the reverse_buttons flag of the confirmation element read last; stays
                    // false when the operator has neither confirmation_html nor confirmation_text.
                    boolean enabled = false;
                    final String type = parser.getAttributeValue(null, "billing_type");
                    String billingType;
                    // billing_type maps "dcb" to mode 1 and "web" to mode 3, both
                    // case-insensitively; anything else, including an absent attribute, gives mode
                    // 0 and is recorded as "MO" only for "mo", otherwise "MT".
                    if ("dcb".equalsIgnoreCase(type)) {
                        serviceInfo.dcbMode = 1;
                        billingType = "dcb";
                    } else if ("web".equalsIgnoreCase(type)) {
                        serviceInfo.dcbMode = 3;
                        billingType = "web";
                    } else {
                        serviceInfo.dcbMode = 0;
                        if ("mo".equalsIgnoreCase(type)) {
                            billingType = "MO";
                        } else {
                            billingType = "MT";
                        }
                    }
                    Analytics.record("billing type", billingType);
                    for (;;) {
                        next = parser.next();
                        if (next == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        if (next == XmlPullParser.END_TAG) {
                            break;
                        }

                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("confirmation_html")) {
                                enabled = SmsSender.getBooleanAttribute(parser, "reverse_buttons", false); // 是否翻转按钮
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, so the loop continues with the next sibling; text
                                // containing child elements makes nextText throw, which parse
                                // reports as code -5.
                                serviceInfo.confirmationHtml = parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
                                enabled = SmsSender.getBooleanAttribute(parser, "reverse_buttons", false);
                                serviceInfo.confirmationText = parser.nextText();
                            } else {
                                logUnexpectedTag(parser, "readOperator");
                            }

                        }
                    }
                    // Assigned after the loop, so with both confirmation elements present the
                    // later one's reverse_buttons value decides enabled.
                    serviceInfo.enabled = enabled;
                } else if (parser.getName().equalsIgnoreCase("support")) {
                    serviceInfo.supportWebsite = parser.getAttributeValue(null, "website");
                    serviceInfo.supportPhone = parser.getAttributeValue(null, "phone");
                    serviceInfo.supportEmail = parser.getAttributeValue(null, "email");
                    skipElement(parser);
                } else if (parser.getName().equalsIgnoreCase("info_text")) {
                    // info_text, legal_text and pending_text share one shape: optional local and
                    // english children whose text is stored, with a repeated child overwriting the
                    // earlier one.
                    for (;;) {
                        next = parser.next();
                        if (next == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        if (next == XmlPullParser.END_TAG) {
                            break;
                        }

                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("local")) {
                                serviceInfo.localInfo = parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("english")) {
                                serviceInfo.englishInfo = parser.nextText();
                            } else {
                                logUnexpectedTag(parser, "readInfoText");
                            }

                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("legal_text")) {
                    for (;;) {
                        next = parser.next();
                        if (next == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        if (next == XmlPullParser.END_TAG) {
                            break;
                        }

                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("local")) {
                                serviceInfo.localLegal = parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("english")) {
                                serviceInfo.englishLegal = parser.nextText();
                            } else {
                                logUnexpectedTag(parser, "readLegalText");
                            }

                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("pending_text")) {
                    for (;;) {
                        next = parser.next();
                        if (next == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        if (next == XmlPullParser.END_TAG) {
                            break;
                        }

                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("local")) {
                                serviceInfo.localPending = parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("english")) {
                                serviceInfo.englishPending = parser.nextText();
                            } else {
                                logUnexpectedTag(parser, "readPendingText");
                            }

                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("footer_text")) {
                    // Stores the whole text content; an empty element yields an empty string.
                    serviceInfo.footer = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("footer_link")) {
                    serviceInfo.footerLinkText = parser.getAttributeValue(null, "title");
                    serviceInfo.footerLinkUrl = parser.getAttributeValue(null, "url");
                    skipElement(parser);
                } else if (parser.getName().equalsIgnoreCase("direct_carrier_billing")) {
                    for (;;) {
                        next = parser.next();
                        if (next == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        if (next == XmlPullParser.END_TAG) {
                            break;
                        }

                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("action")) {
                                // Mode 1 is passed for carrier billing actions; actions for which
                                // parseAction returns null are dropped, and the rest are added in
                                // document order.
                                PaymentHandler action = SmsSender.parseAction(context, serviceInfo, parser, 1);
                                if (action != null) {
                                    serviceInfo.addDcbAction(action);
                                }
                            } else {
                                logUnexpectedTag(parser, "readDirectCarrierBilling");
                            }
                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("cc_billing")) {
                    for (;;) {
                        next = parser.next();
                        if (next == XmlPullParser.END_DOCUMENT) {
                            break;
                        }

                        if (next == XmlPullParser.END_TAG) {
                            break;
                        }

                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("encryption")) {
                                String enabled = parser.getAttributeValue(null, "enabled");
                                // True only when the enabled attribute is present and reads "true"
                                // in any letter case.
                                serviceInfo.ccbEncEnabled = (enabled != null && Boolean.parseBoolean(enabled));
                                // Reads the encryption children; the text of the last key element
                                // becomes ccbEncKey.
                                for (;;) {
                                    next = parser.next();
                                    if (next == XmlPullParser.END_DOCUMENT) {
                                        break;
                                    }

                                    if (next == XmlPullParser.END_TAG) {
                                        break;
                                    }

                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                        if (parser.getName().equalsIgnoreCase("key")) {
                                            serviceInfo.ccbEncKey = parser.nextText();
                                        } else {
                                            logUnexpectedTag(parser, "readCreditCardBillingEncryption");
                                        }
                                    }
                                }
                            } else if (parser.getName().equalsIgnoreCase("action")) {
                                // Mode 3 is passed for card billing; the result is stored even
                                // when null, and a later action element replaces an earlier one.
                                PaymentHandler action = SmsSender.parseAction(context, serviceInfo, parser, 3);
                                serviceInfo.ccbAction = action;
                            } else {
                                logUnexpectedTag(parser, "readCreditCardBilling");
                            }
                        }
                    }
                } else {
                    logUnexpectedTag(parser, "readService");
                }
            }
        }
    }

    /**
     * The tag argument only labels the log line with the reader that met the element; the element
     * is then skipped so parsing continues.
     */
    private static void logUnexpectedTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        Log2.info("Unexpected tag " + parser.getName() + " at " + tag);
        Log2.info(parser.getPositionDescription());
        skipElement(parser);
    }

    /**
     * Reads events until the first end tag or the end of the document; after a start tag with no
     * child elements this leaves the parser on that element's end tag.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (;;) {
            int next = parser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (next == XmlPullParser.END_TAG) {
                return;
            }

        }
    }

    /**
     * Returns the filled ServiceInfo only after the whole stream was read and validate ran; the
     * null encoding lets the pull parser detect the stream's encoding.
     */
    public final ServiceInfo parse(InputStream inputStream) throws PaymentException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);
            // Top level: the root must be mobile_inapp_response, and any other top-level element
            // is logged and skipped.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("mobile_inapp_response")) {
                        String version = parser.getAttributeValue(null, "version");
                        boolean versionSupported = false;
                        String[] versions = SUPPORTED_VERSIONS;
                        // Linear scan of SUPPORTED_VERSIONS: "7.0" is accepted, while "10.0" fails
                        // with code -6 and a message listing "6.0,7.0,8.0,9.0".
                        for (int count = versions.length, index = 0; index < count; index++) {
                            String element = versions[index];
                            if (element.equalsIgnoreCase(version)) {
                                versionSupported = true;
                                break;
                            }
                        }

                        if (!versionSupported) {
                            throw new PaymentException(true, -6, "small XML has version=" + version + ", supported="
                                    + TextUtils.join(",", SUPPORTED_VERSIONS));
                        }
                        for (;;) {
                            int next = parser.next();
                            if (next == XmlPullParser.END_DOCUMENT) {
                                break;
                            }

                            if (next == XmlPullParser.END_TAG) {
                                break;
                            }

                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("status")) {
                                    // A code of 0 lets parsing continue; code 12 throws a
                                    // PaymentException carrying 12 and the message attribute; a
                                    // missing or non-numeric code throws NumberFormatException,
                                    // which becomes code -5.
                                    Integer code = Integer.parseInt(parser.getAttributeValue(null, "code"));
                                    if (code != 0) {
                                        throw new PaymentException(true, code,
                                                parser.getAttributeValue(null, "message"));
                                    }
                                    skipElement(parser);
                                } else if (parser.getName().equalsIgnoreCase("service")) {
                                    parseService(parser);
                                } else if (parser.getName().equalsIgnoreCase("widget")) {
                                    // Sets a static flag shared by all PaymentWidget users; it
                                    // defaults to true when the enabled attribute is absent.
                                    PaymentWidget.enabled = SmsSender.getBooleanAttribute(parser, "enabled", true);
                                    skipElement(parser);
                                } else {
                                    logUnexpectedTag(parser, "readMobileInappResponse");
                                }
                            }
                        }
                    } else {
                        logUnexpectedTag(parser, "readDocument");
                    }
                }
            }
            serviceInfo.validate();
            return serviceInfo;
        } catch (PaymentException paymentException) {
            throw paymentException;
        } catch (Exception e) {
            if (e instanceof IOException) {
                // Rethrows the checked IOException as it is, without wrapping it.
                throw ServiceInfoParser.<RuntimeException>sneakyThrow(e);
            }
            // Every other failure, such as XmlPullParserException, NumberFormatException or
            // NullPointerException, is reported as a non-fatal -5 error carrying the original
            // message.
            throw new PaymentException(false, -5, "reason: " + e.getMessage());
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as is; the
        // RuntimeException return type only lets the caller write throw, and nothing is ever
        // returned.
        throw (T) thrown;
    }
}
