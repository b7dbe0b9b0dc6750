package com.almetix.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.a.a.p;
import com.almetix.app.app.App;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentStatusReceiver extends BroadcastReceiver {
	private static String TAG = "PaymentStatusReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		int status = extras.getInt("billing_status");
		if (status == 2) {
			String creditStr = intent.getStringExtra("credit_amount");
			// Convert to int for adding to credits
			final int numOfCredits = Integer.parseInt(creditStr);
		    // Update user's wallet
		    SharedPreferences settings = context.getSharedPreferences("com.fortumo.FortumoDemo.PREFS", 0);
		    int virtualcredits = settings.getInt("virtualcredits", 0);
		        virtualcredits += numOfCredits;
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("virtualcredits", virtualcredits);
		    editor.commit();
		    
		    App.getInstance().balance = App.getInstance().balance+numOfCredits;
		    
				com.a.a.n addBBjsonObjReq2 = new JsonObjectRequest(App.addFundsUrl,

						new p.b_2<JSONObject>() {
					@Override
					public void a(JSONObject resp) {

					}
				}, new p.a_2() {
					@Override
					public void a(com.a.a.d error) {

					}
				}) {
					// Sends the purchased credit amount with the request
					@Override
					public Map<String, String> e() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("amount", String.valueOf(numOfCredits));
						return params;
					}
				};

				// Adding request to request queue
				App.getInstance().addToRequestQueue(addBBjsonObjReq2);
		    
		}
	}

}
