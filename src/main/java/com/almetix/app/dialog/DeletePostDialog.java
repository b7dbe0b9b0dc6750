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
 * Yes/No confirmation for deleting a post; Yes reports the position through onDelete.
 */
public final class DeletePostDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	DeletePostListener listener;
	// whether it is the qna screen, and the position to delete
	private boolean isQna;
	private int position;
	// the listener callback interface
	public interface DeletePostListener {
		public void onDelete(int position);
	}
	// the OK button click listener
	OnClickListener positiveListener = new OnClickListener() {
		// Uses the position stored in onCreateDialog, which always runs before the buttons can be
		// tapped.
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// get the retrive position and post it back to the app
			DeletePostDialog.this.listener.onDelete(position);
		}
	};
	// before show the warning dialog
	@Override
	public void onAttach(final Activity activity) {
		// Fails right away if the host does not implement DeletePostListener.
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (DeletePostListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	// create the delete confirmation dialog
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// "qna" defaults to false; true switches to the Q&A delete message, and the callback stays
		// the same.
		Bundle args = getArguments();
		// get the arguments
		position = args.getInt("position");
		isQna = args.getBoolean("qna", false);
		// build the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// set the title
		builder.setTitle(getText(R.string.label_delete));
		// set the message
		builder.setMessage(getText(!isQna ? R.string.label_delete_msg : R.string.label_delete_msg_qna));
		// notify the host if yes
		builder.setPositiveButton(getText(R.string.action_yes), this.positiveListener);
		// add the cancel label
		builder.setNegativeButton(getText(R.string.action_no), null);
		// build the dialog and return in to the user
		return builder.create();
	}
}
