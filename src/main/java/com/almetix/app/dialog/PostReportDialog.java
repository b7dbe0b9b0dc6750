package com.almetix.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;

/**
 * Single-choice list of report reasons; OK sends the item's position and the checked row index, not
 * a reason code, to the host.
 */
public final class PostReportDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	PostReportListener listener;
	// the position of the reported item and the preselected reason
	private int position = 0;
	/**
	 * Preselected row index, taken from the "reason" argument; it must lie between 0 and 3 to
	 * match the four rows.
	 */
	private int reason = 0;
	// the listener callback interface
	public interface PostReportListener {
		/**
		 * position is passed back unchanged from the "position" argument. reason is the checked
		 * row index, or ListView.INVALID_POSITION (-1) when no row is checked.
		 */
		public void onReportReason(int position, int reason);
	}
	// the OK button click listener
	OnClickListener positiveListener = new OnClickListener() {
		// The dialog passed in is the AlertDialog built in onCreateDialog, which makes the cast
		// hold. The row index is read when OK is tapped, not when a row is clicked.
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// This reads the list row index at the moment OK is tapped, so the fourth row, built
			// from label_profile_report_4, comes back as 3.
			int choice = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
			// post the chosen reason back to the app
			PostReportDialog.this.listener.onReportReason(position, choice);
		}
	};
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		// onAttach runs before onCreateDialog, so listener is already set by the time the OK
		// button can be tapped. A host that is not a PostReportListener fails here, at attach,
		// rather than later on OK.
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (PostReportListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * The order of the reasons array sets the indexes the host receives; changing it changes what
	 * each index means.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// the report reasons
		String[] reasons = new String[] {
			getText(R.string.label_profile_report_0).toString(),
			getText(R.string.label_profile_report_1).toString(),
			getText(R.string.label_profile_report_2).toString(),
			getText(R.string.label_profile_report_4).toString()
		};
		// getArguments() must not be null; "reason" defaults to 0, which preselects the first row.
		Bundle args = getArguments();
		// the position of the reported item
		position = args.getInt("position");
		// the stored reason
		reason = args.getInt("reason", 0);
		// instantiate new builder
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// set the title
		builder.setTitle(getText(R.string.label_post_report_title));
		// set the reason choices
		builder.setSingleChoiceItems(reasons, reason, null);
		// return if yes
		builder.setPositiveButton(getText(R.string.action_ok), this.positiveListener);
		// add the negative button
		builder.setNegativeButton(getText(R.string.action_cancel), null);
		// build the dialog and return in to the user
		return builder.create();
	}
}
