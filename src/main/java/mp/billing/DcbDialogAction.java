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

    public DcbDialogAction(Bundle bundle) {
        this.dialog = new InputDialog(bundle.getBundle("com.fortumo.android.bundle.WRAPPER"));
    }

    public DcbDialogAction(XmlPullParser parser) throws IOException, XmlPullParserException {
        InputDialog.Builder builder = new InputDialog.Builder();
        if (parser.getEventType() != 2 || !"action".equalsIgnoreCase(parser.getName())) {
            new StringBuilder("DcbDialogAction(XmlPullParser) : current tag is <").append(parser.getName()).append("> instead of <action>");
        }
        while (true) {
            int next = parser.next();
            if (next != 1 && next != 3) {
                if (next == 2) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("text")) {
                        builder.addLabel(parser.nextText());
                    } else if (name.equalsIgnoreCase("webview")) {
                        builder.addWebView(parser.nextText());
                    } else if (name.equalsIgnoreCase("input")) {
                        String attributeValue = parser.getAttributeValue(null, "label");
                        String attributeValue2 = parser.getAttributeValue(null, "param");
                        String attributeValue3 = parser.getAttributeValue(null, "value");
                        String attributeValue4 = parser.getAttributeValue(null, "pattern");
                        String attributeValue5 = parser.getAttributeValue(null, "error_label");
                        boolean parseBoolean = SmsSender.getBooleanAttribute(parser, "compact", true);
                        boolean parseBoolean2 = SmsSender.getBooleanAttribute(parser, "remember", true);
                        builder.addTextPane(attributeValue, attributeValue2, attributeValue3, attributeValue4, attributeValue5, SmsSender.getIntAttribute(parser, "type", 1), parseBoolean2, parseBoolean);
                        SmsSender.skipElement(parser);
                    } else if (name.equalsIgnoreCase("checkbox")) {
                        String attributeValue6 = parser.getAttributeValue(null, "label");
                        String attributeValue7 = parser.getAttributeValue(null, "param");
                        String attributeValue8 = parser.getAttributeValue(null, "error_label");
                        boolean parseBoolean3 = SmsSender.getBooleanAttribute(parser, "checked", false);
                        boolean parseBoolean4 = SmsSender.getBooleanAttribute(parser, "remember", true);
                        String attributeValue9 = parser.getAttributeValue(null, "expected");
                        // 1 = must be checked, 2 = must be unchecked, 0 = either
                        int expected = "true".equalsIgnoreCase(attributeValue9) ? 1 : 0;
                        builder.addCheckBox(attributeValue6, attributeValue7, parseBoolean3, "false".equalsIgnoreCase(attributeValue9) ? 2 : expected, attributeValue8, parseBoolean4);
                        SmsSender.skipElement(parser);
                    } else if (name.equalsIgnoreCase("radiogroup")) {
                        String attributeValue10 = parser.getAttributeValue(null, "param");
                        String attributeValue11 = parser.getAttributeValue(null, "error_label");
                        int parseInt = SmsSender.getIntAttribute(parser, "selected", 0);
                        int parseInt2 = SmsSender.getIntAttribute(parser, "expected", -1);
                        boolean parseBoolean5 = SmsSender.getBooleanAttribute(parser, "remember", true);
                        builder.addRadioGroup(attributeValue10, readOptions(parser, "radiobutton"), parseInt, parseInt2, attributeValue11, parseBoolean5);
                    } else if (name.equalsIgnoreCase("select")) {
                        String attributeValue14 = parser.getAttributeValue(null, "param");
                        String attributeValue15 = parser.getAttributeValue(null, "error_label");
                        int parseInt3 = SmsSender.getIntAttribute(parser, "selected", 0);
                        int parseInt4 = SmsSender.getIntAttribute(parser, "expected", -1);
                        boolean parseBoolean6 = SmsSender.getBooleanAttribute(parser, "remember", true);
                        builder.addSpinner(attributeValue14, readOptions(parser, "option"), parseInt3, parseInt4, attributeValue15, parseBoolean6);
                    } else if (name.equalsIgnoreCase("accept_button")) {
                        builder.setSubmitText(parser.nextText());
                    } else if (name.equalsIgnoreCase("cancel_button")) {
                        builder.setCancelText(parser.nextText());
                    } else if (name.equalsIgnoreCase("show_icon")) {
                        builder.withIcon();
                        SmsSender.skipElement(parser);
                    } else {
                        new StringBuilder("DcbDialogAction(XMLPullParser) : unexpected tag \"").append(name).append("\"");
                        SmsSender.skipElement(parser);
                    }
                }
            } else {
                this.dialog = builder.target;
                return;
            }
        }
    }

    // Collects the label/value children with the given tag until the enclosing element ends.
    private static InputDialog.Option[] readOptions(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        ArrayList list = new ArrayList();
        while (true) {
            int next = parser.next();
            if (next == 1 || next == 3) {
                return (InputDialog.Option[]) list.toArray(new InputDialog.Option[list.size()]);
            }
            if (parser.getEventType() == 2 && parser.getName().equalsIgnoreCase(tag)) {
                String label = parser.getAttributeValue(null, "label");
                String value = parser.getAttributeValue(null, "value");
                list.add(new InputDialog.Option(label, value));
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
        bundle.putString("com.fortumo.android.bundle.TYPE", "ui_dialog");
        if (this.dialog != null) {
            bundle.putBundle("com.fortumo.android.bundle.WRAPPER", this.dialog.getExtras());
        }
        new StringBuilder("bundle: ").append(bundle.toString());
        return bundle;
    }

    @Override // mp.payment.PaymentHandler
    public final void setRule(PaymentHandler.SmsRule smsRule) {
    }

    @Override // mp.payment.PaymentHandler
    public final void process(ServiceInfo serviceInfo, Message message, Map map, Listener.Callback callback) {
        callback.onStatus(this.dialog);
    }
}
