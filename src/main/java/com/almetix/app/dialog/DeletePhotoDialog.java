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
 * Yes/No confirmation for deleting a photo; Yes calls onDelete() with no position, so the host
 * tracks the target itself.
 */
public final class DeletePhotoDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	DeletePhotoListener listener;
	// the position to delete
	private int position;
	// the listener callback interface
	public interface DeletePhotoListener {
		public void onDelete();
	}
	// the OK button click listener
	OnClickListener positiveListener = new OnClickListener() {
		// Fires only on Yes; No has a null listener and just dismisses.
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// notify the app
			DeletePhotoDialog.this.listener.onDelete();
		}
	};
	// before show the warning dialog
	@Override
	public void onAttach(final Activity activity) {
		// The host must implement DeletePhotoListener, otherwise attaching throws
		// ClassCastException.
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (DeletePhotoListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	// create the delete confirmation dialog
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// get the arguments
		position = getArguments().getInt("position");
		// build the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// set the title
		builder.setTitle(getText(R.string.label_delete));
		// set the message
		builder.setMessage(getText(R.string.label_delete_photo_msg));
		// notify the host if yes
		builder.setPositiveButton(getText(R.string.action_yes), this.positiveListener);
		// add the cancel label
		builder.setNegativeButton(getText(R.string.action_no), null);
		// build the dialog and return in to the user
		return builder.create();
	}
}
