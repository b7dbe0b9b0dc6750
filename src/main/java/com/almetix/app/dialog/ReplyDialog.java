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
 * Shows a one-item list; tapping it hands the stored position to the host activity, which must
 * implement ReplyListener.
 */
public final class ReplyDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	ReplyListener listener;
	// the position to reply to
	private int position;
	// the listener callback interface
	public interface ReplyListener {
		public void onReply(int position);
	}
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		// The host activity is the only listener; attaching to a host that lacks the interface
		// fails here rather than on the first tap.
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (ReplyListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * The "position" argument is required: without arguments getArguments() returns null and this
	 * throws. A missing key reads as 0.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// get current position
		position = getArguments().getInt("position");
		// build the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// we use list array adapter
		final ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// add the reply label
		items.add(getString(R.string.action_reply));
		// set builder adapter
		builder.setAdapter(items, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The list has only one row, so only index 0 can arrive; other indexes are
				// ignored.
				switch (which) {
				case 0:
					// send to app via listener
					ReplyDialog.this.listener.onReply(position);
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
