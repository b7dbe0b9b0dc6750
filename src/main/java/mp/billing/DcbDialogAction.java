/*
 * Describes a form dialog as an InputDialog, built either from a Bundle or by reading an <action>
 * XML element with a pull parser, where each child tag becomes one call on InputDialog.Builder.
 * getExtras nests the dialog's own extras under the wrapper key that the Bundle constructor reads
 * back, so the two form a round trip. Processing ignores the service, message and map and only
 * hands the dialog to the callback's onStatus; rules are ignored.
 */
package mp.billing;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DcbDialogAction implements BillingAction {
    private InputDialog dialog;

    /**
     * Expects the bundle shape written by getExtras, where the dialog's extras sit under the
     * wrapper key.
     */
    public DcbDialogAction(Bundle bundle) {
        this.dialog = new InputDialog(bundle.getBundle("com.fortumo.android.bundle.WRAPPER"));
    }

    /**
     * The parser should sit on the <action> start tag. Its children are then read until the first
     * END_TAG or END_DOCUMENT, which is taken as the end of the element.
     */
    public DcbDialogAction(XmlPullParser parser) throws IOException, XmlPullParserException {
        InputDialog.Builder builder = new InputDialog.Builder();
        if (parser.getEventType() != XmlPullParser.START_TAG || !"action".equalsIgnoreCase(parser.getName())) {
            new StringBuilder("DcbDialogAction(XmlPullParser) : current tag is <").append(parser.getName()).append("> instead of <action>");
        }
        // The loop stops at the first END_TAG it reads, so each branch must consume its child
        // through that child's end tag. nextText does this; the other branches hand the element to
        // skipElement or readOptions. Otherwise a child's end tag would stop parsing early and
        // later children would be lost.
        while (true) {
            int next = parser.next();
            // Text, whitespace and other events that are not start tags are passed over.
            if (next != XmlPullParser.END_DOCUMENT && next != XmlPullParser.END_TAG) {
                if (next == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("text")) {
                        // The element's whole text content becomes a label; XmlPullParser.nextText
                        // throws if the element contains nested tags.
                        builder.addLabel(parser.nextText());
                    } else if (name.equalsIgnoreCase("webview")) {
                        builder.addWebView(parser.nextText());
                    } else if (name.equalsIgnoreCase("input")) {
                        String label = parser.getAttributeValue(null, "label");
                        String param = parser.getAttributeValue(null, "param");
                        String value = parser.getAttributeValue(null, "value");
                        String pattern = parser.getAttributeValue(null, "pattern");
                        String errorLabel = parser.getAttributeValue(null, "error_label");
                        // compact is read before remember, but addTextPane takes remember before
                        // compact; keep that order when changing the arguments.
                        boolean compact = SmsSender.getBooleanAttribute(parser, "compact", true);
                        boolean remember = SmsSender.getBooleanAttribute(parser, "remember", true);
                        builder.addTextPane(label, param, value, pattern, errorLabel, SmsSender.getIntAttribute(parser, "type", 1), remember, compact);
                        SmsSender.skipElement(parser);
                    } else if (name.equalsIgnoreCase("checkbox")) {
                        String label = parser.getAttributeValue(null, "label");
                        String param = parser.getAttributeValue(null, "param");
                        String errorLabel = parser.getAttributeValue(null, "error_label");
                        boolean checked = SmsSender.getBooleanAttribute(parser, "checked", false);
                        boolean remember = SmsSender.getBooleanAttribute(parser, "remember", true);
                        String expectedText = parser.getAttributeValue(null, "expected");
                        // 1 = must be checked, 2 = must be unchecked, 0 = either
                        int expected = "true".equalsIgnoreCase(expectedText) ? 1 : 0;
                        // Example: expected="false" gives 0 on the line above, then 2 here; "TRUE"
                        // gives 1 because both tests ignore case; a missing or other value gives 0
                        // from both tests.
                        builder.addCheckBox(label, param, checked, "false".equalsIgnoreCase(expectedText) ? 2 : expected, errorLabel, remember);
                        SmsSender.skipElement(parser);
                    } else if (name.equalsIgnoreCase("radiogroup")) {
                        String param = parser.getAttributeValue(null, "param");
                        String errorLabel = parser.getAttributeValue(null, "error_label");
                        int selected = SmsSender.getIntAttribute(parser, "selected", 0);
                        int expected = SmsSender.getIntAttribute(parser, "expected", -1);
                        boolean remember = SmsSender.getBooleanAttribute(parser, "remember", true);
                        // readOptions consumes the radiobutton children and the group's own end
                        // tag, so no skipElement call follows here as it does for input and
                        // checkbox.
                        builder.addRadioGroup(param, readOptions(parser, "radiobutton"), selected, expected, errorLabel, remember);
                    } else if (name.equalsIgnoreCase("select")) {
                        String param = parser.getAttributeValue(null, "param");
                        String errorLabel = parser.getAttributeValue(null, "error_label");
                        int selected = SmsSender.getIntAttribute(parser, "selected", 0);
                        int expected = SmsSender.getIntAttribute(parser, "expected", -1);
                        boolean remember = SmsSender.getBooleanAttribute(parser, "remember", true);
                        // Handled like radiogroup, except that the options come from <option>
                        // children and feed a spinner.
                        builder.addSpinner(param, readOptions(parser, "option"), selected, expected, errorLabel, remember);
                    } else if (name.equalsIgnoreCase("accept_button")) {
                        builder.setSubmitText(parser.nextText());
                    } else if (name.equalsIgnoreCase("cancel_button")) {
                        builder.setCancelText(parser.nextText());
                    } else if (name.equalsIgnoreCase("show_icon")) {
                        // Only the presence of <show_icon> matters; its content is skipped.
                        builder.withIcon();
                        SmsSender.skipElement(parser);
                    } else {
                        new StringBuilder("DcbDialogAction(XMLPullParser) : unexpected tag \"").append(name).append("\"");
                        // Unknown tags are skipped whole, so their contents and end tag cannot
                        // stop the loop.
                        SmsSender.skipElement(parser);
                    }
                }
            } else {
                // At the end of the element or the document, whatever the builder has collected so
                // far becomes the dialog.
                this.dialog = builder.target;
                return;
            }
        }
    }

    // Collects the label/value children with the given tag until the enclosing element ends.
    private static InputDialog.Option[] readOptions(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // Example: a group with three radiobutton children yields three options in document order
        // and returns on the group's end tag; an empty group yields an empty array.
        ArrayList list = new ArrayList();
        while (true) {
            int next = parser.next();
            if (next == XmlPullParser.END_DOCUMENT || next == XmlPullParser.END_TAG) {
                return (InputDialog.Option[]) list.toArray(new InputDialog.Option[list.size()]);
            }
            // Start tags with another name are not skipped, so the first END_TAG met ends the
            // list, whichever element it closes. getAttributeValue gives null for a missing label
            // or value.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(tag)) {
                String label = parser.getAttributeValue(null, "label");
                String value = parser.getAttributeValue(null, "value");
                list.add(new InputDialog.Option(label, value));
                // Skipping the option consumes its end tag, so that tag does not end the list.
                SmsSender.skipElement(parser);
            }
        }
    }

    @Override // mp.payment.PaymentHandler
    public final String getName() {
        return "DCB Dialog";
    }

    @Override // mp.payment.PaymentHandler
    public final Bundle getExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.NAME", "DCB Dialog");
        // The Bundle constructor reads only the wrapper; NAME and TYPE are written for other
        // readers of this bundle.
        bundle.putString("com.fortumo.android.bundle.TYPE", "ui_dialog");
        // With no dialog, no wrapper is written, and the Bundle constructor would then get null
        // from getBundle.
        if (this.dialog != null) {
            bundle.putBundle("com.fortumo.android.bundle.WRAPPER", this.dialog.getExtras());
        }
        new StringBuilder("bundle: ").append(bundle.toString());
        return bundle;
    }

    /**
     * Rules are ignored, so the dialog comes only from construction.
     */
    @Override // mp.payment.PaymentHandler
    public final void setRule(PaymentHandler.SmsRule smsRule) {
    }

    /**
     * The dialog is passed to onStatus; nothing is sent or parsed here.
     */
    @Override // mp.payment.PaymentHandler
    public final void process(ServiceInfo serviceInfo, Message message, Map map, Listener.Callback callback) {
        callback.onStatus(this.dialog);
    }
}
