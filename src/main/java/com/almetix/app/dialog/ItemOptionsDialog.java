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
 * Remove, edit and, outside Q&A, share menu; the host gets the stored position with each action.
 */
public final class ItemOptionsDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	ItemOptionsListener listener;
	// whether it is the qna screen, and the position of the item
	private boolean isQna;
	private int position;
	// the listener callback interface
	public interface ItemOptionsListener {
		public void onRemove(int position);
		public void onEdit(int position);
		public void onShare(int position);
		public void onCopyUrl(int position);
	}
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (ItemOptionsListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle args = getArguments();
		// get current position
		position = args.getInt("position");
		// "qna" defaults to false. When true the share row is left out, so the list has only two
		// rows.
		isQna = args.getBoolean("qna", false);
		// create new dialog builder, each is a new dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// we use list array adapter
		final ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// add the remove and edit labels, and share outside qna
		items.add(getString(R.string.action_remove));
		items.add(getString(R.string.action_edit));
		if(!isQna) items.add(getString(R.string.action_share));
		if(!isQna) items.add(getString(R.string.action_copy_url));
		// set builder adapter
		builder.setAdapter(items, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Indexes follow the adapter rows: 0 remove, 1 edit, 2 share. Under qna only 0 and
				// 1 can arrive.
				switch (which) {
				case 0:
					// send to app via listener
					ItemOptionsDialog.this.listener.onRemove(position);
					break;
				case 1:
					// send to app via listener
					ItemOptionsDialog.this.listener.onEdit(position);
					// Returns instead of breaking; with nothing after the switch, the effect is
					// the same.
					return;
				case 2:
					// send to app via listener
					if(!isQna) ItemOptionsDialog.this.listener.onShare(position);
					break;
				// The copy-URL row, the fourth outside qna.
				default:
					// send to app via listener
					if(!isQna) ItemOptionsDialog.this.listener.onCopyUrl(position);
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
