/*
 * Asks the user to confirm deleting a question and, on Yes, gives the list position back to the
 * hosting activity through onPostClick. The position comes from the fragment's arguments under
 * "position" and is read when the dialog is built; No only closes the dialog.
 */
package com.almetix.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.almetix.app.R;

/**
 * Yes/No confirmation for a question; Yes reports the position through onPostClick.
 */
public final class QuestionDeleteDialog extends DialogFragment {
	QuestionDeleteListener listener;
	private int position;

	public interface QuestionDeleteListener {
		public void onPostClick(int position);
	}

	OnClickListener positiveListener = new OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			QuestionDeleteDialog.this.listener.onPostClick(position);
		}
	};

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement QuestionDeleteListener, or this cast throws
		// ClassCastException when the fragment attaches.
		listener = (QuestionDeleteListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Arguments must be set before the dialog is shown; getInt returns 0 when the "position"
		// key is absent.
		position = getArguments().getInt("position");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getText(R.string.label_delete));
		builder.setMessage(getText(R.string.label_delete_msg_qna));
		builder.setPositiveButton(getText(R.string.action_yes), this.positiveListener);
		builder.setNegativeButton(getText(R.string.action_no), null);
		return builder.create();
	}
}
