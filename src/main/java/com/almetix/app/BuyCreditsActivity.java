package com.almetix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import mp.BroadcastSettings;
import mp.MpActivity;

/**
 * The app's part of an in-app purchase: turns the SDK's status broadcast on (PaymentStatusReceiver
 * credits the wallet), starts the payment screen with the service and product, and shows the
 * billing status it ends with (0 not billed, 1 pending, 2 billed, 3 failed).
 */
public class BuyCreditsActivity extends Activity {
    public static final String EXTRA_SERVICE_ID = "service_id";
    public static final String EXTRA_APP_SECRET = "app_secret";
    public static final String EXTRA_PRODUCT = "product";
    public static final String EXTRA_CREDITS = "credits";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BroadcastSettings.enableBroadcast(this, getPackageName() + ".PAYMENT_BROADCAST_PERMISSION");
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, MpActivity.class);
            intent.putExtra("com.fortumo.android.extra.SERVICE_ID", getIntent().getStringExtra(EXTRA_SERVICE_ID));
            intent.putExtra("com.fortumo.android.extra.APP_SECRET", getIntent().getStringExtra(EXTRA_APP_SECRET));
            intent.putExtra("com.fortumo.android.extra.PRODUCT_NAME", getIntent().getStringExtra(EXTRA_PRODUCT));
            intent.putExtra("com.fortumo.android.extra.DISPLAY_STRING", getIntent().getStringExtra(EXTRA_CREDITS));
            intent.putExtra("com.fortumo.android.extra.PRODUCT_TYPE", 0);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int status = data == null ? 0 : data.getIntExtra("com.fortumo.android.result.BILLINGSTATUS", 0);
        Toast.makeText(this, "Payment status " + status, Toast.LENGTH_LONG).show();
        setResult(resultCode, data);
        finish();
    }
}
