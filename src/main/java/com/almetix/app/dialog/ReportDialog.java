package com.almetix.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;

/**
 * One-item menu that reports the item at the stored position through onReport.
 */
public final class ReportDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	ReportListener listener;
	// the position to report
	private int position;
	// the listener callback interface
	public interface ReportListener {
		public void onReport(int position);
	}
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (ReportListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * Needs an arguments bundle; a missing "position" key gives 0.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// get current position
		position = getArguments().getInt("position");
		// build the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// we use list array adapter
		final ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// add the report label
		items.add(getString(R.string.action_report));
		// set builder adapter
		builder.setAdapter(items, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Only row 0 exists; other indexes are ignored.
				switch (which) {
				case 0:
					// send to app via listener - the position
					ReportDialog.this.listener.onReport(position);
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
