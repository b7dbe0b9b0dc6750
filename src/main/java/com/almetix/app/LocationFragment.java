/*
 * Asks the user to turn on location. The button opens the system location settings screen. When
 * that screen returns, the app refreshes its location and the host activity finishes with
 * RESULT_OK. The fragment is retained across configuration changes.
 */
package com.almetix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;

public final class LocationFragment extends android.support.v4.app.Fragment implements
        ApiUrls {

    TextView promptView;
    Button openSettingsButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so the host activity closes with RESULT_OK whether or
        // not location was actually turned on; the caller receives an empty intent.
        if (requestCode == 1) {
            App.getInstance().updateLocation();
            // Return the result to the calling activity and close this one
            Intent intent = new Intent();
            getActivity().setResult(getActivity().RESULT_OK, intent);
            getActivity().finish();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location, container, false);

        promptView = (TextView) v.findViewById(R.id.prompt);
        openSettingsButton = (Button) v.findViewById(R.id.openSettings);

        openSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Started for a result under request code 1, so that onActivityResult above runs
                // when the user comes back.
                startActivityForResult(intent, 1);
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
