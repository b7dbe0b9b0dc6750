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
 * Public or followers-only choice; OK sends the checked row index to the host, 0 for public and 1
 * for followers.
 */
public final class VisibilityDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	VisibilityListener listener;
	// the preselected visibility mode
	private int visibility = 0;
	// the listener callback interface
	public interface VisibilityListener {
		/**
		 * Receives the checked row index, not the button id passed to the click listener.
		 */
		public void onVisibilitySelected(int which);
	}
	// the OK button click listener
	OnClickListener positiveListener = new OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Read when OK is tapped, so it reflects the user's last pick. It is 0 or 1 when the
			// preselected mode is in range.
			int choice = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
			// post the chosen mode back to the app
			VisibilityDialog.this.listener.onVisibilitySelected(choice);
		}
	};
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (VisibilityListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * The array order defines what each index means to the host: public must stay first and
	 * followers second.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// the visibility choices
		String[] reasons = new String[] {
			getText(R.string.label_post_to_public).toString(),
			getText(R.string.label_post_to_followers).toString()
		};
		// "mode" defaults to 0 (public); the value should be 0 or 1 to match a row.
		Bundle args = getArguments();
		// the stored mode
		visibility = args.getInt("mode", 0);
		// instantiate new builder
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// set the title
		builder.setTitle(getText(R.string.label_post_to_dialog_title));
		// set the visibility choices
		builder.setSingleChoiceItems(reasons, visibility, null);
		// return if yes
		builder.setPositiveButton(getText(R.string.action_ok), this.positiveListener);
		// add the negative button
		builder.setNegativeButton(getText(R.string.action_cancel), null);
		// build the dialog and return in to the user
		return builder.create();
	}
}
