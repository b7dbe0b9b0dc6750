/*
 * Shows a static advertising page inflated from a layout, with a non-cancelable loading dialog
 * tied to the fragment's view lifetime. The dialog is created once in onCreate, shown from
 * onCreateView only while loadingPending is true, and dismissed in onDestroyView. The menu and
 * result callbacks add nothing.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.almetix.app.api.ApiUrls;

public final class AdvertiseWithUsFragment extends Fragment implements ApiUrls {

	private ProgressDialog progressDialog;
	private Boolean loadingPending = false;

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so onCreate runs once and the dialog keeps the
		// activity that existed at first creation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.msg_loading));
		progressDialog.setCancelable(false);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_advertise_with_us,
				container, false);
		// The isShowing check keeps a recreated view from showing the same dialog twice.
		if (loadingPending && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		return view;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Dismissed with the view so the dialog does not outlive its window.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public final void onDetach() {
		super.onDetach();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Returning false passes every menu item on to other handlers.
		return false;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
