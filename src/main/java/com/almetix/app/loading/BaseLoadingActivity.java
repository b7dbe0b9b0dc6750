/*
 * Base activity that builds one non-cancellable loading dialog in onCreate and shows or hides it
 * on request, while giving subclasses the ApiUrls constants by simple name.
 */
package com.almetix.app.loading;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;

public class BaseLoadingActivity extends AppCompatActivity implements ApiUrls {

    /**
     * Null until onCreate runs, so showProgress or hideProgress called earlier throw
     * NullPointerException.
     */
    private ProgressDialog progressDialog;

    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        // Back presses and outside taps cannot close it; only hideProgress does.
        progressDialog.setCancelable(false);
    }

    public void hideProgress() {
        // Skipping when already hidden makes repeated calls harmless; dismiss failures are
        // printed, not rethrown.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showProgress() {
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createProgressDialog();
    }
}
