/*
 * Shows a dialog with the given message, a button that starts SocialMediaLoginActivity, and a
 * cancel button.
 */
package com.almetix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

/**
 * The "sign in first" prompt: the message, and a button that opens the sign-in screen.
 */
public final class Alerts {

    public static void showLoginAlert(final Context context, String message) {
        // Built and shown at once. Cancel has no listener, so it only closes the dialog. The
        // dialog has no title.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.login_or_sign_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, SocialMediaLoginActivity.class));
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
}
