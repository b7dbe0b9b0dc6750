package com.almetix.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.almetix.app.app.App;

public class PaymentStatusReceiver extends BroadcastReceiver {
	private static String TAG = "PaymentStatusReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A missing billing_status reads as 0 and adds nothing.
		int status = extras.getInt("billing_status");
		String creditStr = intent.getStringExtra("credit_amount");
		// a service without virtual credits sends no credit amount: nothing to add
		if (status == 2 && creditStr != null) {
			// Convert to int for adding to credits
			final int numOfCredits = Integer.parseInt(creditStr);
		    // Update user's wallet
		    SharedPreferences settings = context.getSharedPreferences("com.fortumo.FortumoDemo.PREFS", 0);
		    // The stored total and the in-memory balance rise by the same amount. commit writes
		    // synchronously, so the total is saved before addFunds runs.
		    int virtualcredits = settings.getInt("virtualcredits", 0);
		        virtualcredits += numOfCredits;
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("virtualcredits", virtualcredits);
		    editor.commit();
		    
		    App.getInstance().balance = App.getInstance().balance+numOfCredits;
		    
				// Sends the purchased credit amount with the account's credentials
				App.getInstance().addFunds(numOfCredits);
		    
		}
	}

}
