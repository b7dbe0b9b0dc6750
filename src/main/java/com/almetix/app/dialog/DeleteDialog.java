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
 * Yes/No confirmation that reports the position to delete to the host through onDeleteComment; No just
 * dismisses.
 */
public final class DeleteDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	DeleteListener listener;
	// whether it is the qna screen, and the position to delete
	private boolean isQna;
	private int position;
	// the listener callback interface
	public interface DeleteListener {
		/**
		 * Called only from the Yes button, with the position read in onCreateDialog.
		 */
		public void onDeleteComment(int position);
	}
	// the OK button click listener
	OnClickListener positiveListener = new OnClickListener() {
		// Reads position when tapped, so onCreateDialog must already have run, which is always
		// true once the dialog is showing.
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// get the retrive position and post it back to the app
			DeleteDialog.this.listener.onDeleteComment(position);
		}
	};
	// before show the warning dialog
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (DeleteListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	// create the delete confirmation dialog
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Arguments must be set before showing; "qna" is optional and defaults to false, which
		// picks the plain comment message.
		Bundle args = getArguments();
		// get the arguments
		position = args.getInt("position");
		// "position": the position of the comment tp remove
		isQna = args.getBoolean("qna", false);
		// "qna": whether it is qna screen o not
		// build the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// set the title
		builder.setTitle(getText(R.string.label_delete));
		// set the message
		builder.setMessage(getText(!isQna ? R.string.label_delete_comment : R.string.label_delete_comment_qna));
		// notify the host if yes
		builder.setPositiveButton(getText(R.string.action_yes), this.positiveListener);
		// add the cancel label
		builder.setNegativeButton(getText(R.string.action_no), null);
		// build the dialog and return in to the user
		return builder.create();
	}
}
