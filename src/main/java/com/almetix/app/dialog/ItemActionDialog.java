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
 * Remove, share and copy-URL menu for one item; each action passes the stored position to the
 * host.
 */
public final class ItemActionDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	ItemActionListener listener;
	// the position of the item
	private int position;
	// the listener callback interface
	public interface ItemActionListener {
		public void onRemove(int position);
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
			listener = (ItemActionListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * The rows are added as remove, share, copy URL, and the switch below depends on that order.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// get current position
		position = getArguments().getInt("position");
		// create new dialog builder, each is a new dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// we use list array adapter
		final ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// add the remove, share and copy url labels
		items.add(getString(R.string.action_remove));
		// Index 1 must stay share, because the switch maps case 1 to onShare.
		items.add(getString(R.string.action_share));
		items.add(getString(R.string.action_copy_url));
		// set builder adapter
		builder.setAdapter(items, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The default branch covers index 2, copy URL; reordering the rows above changes
				// which callback fires.
				switch (which) {
				case 0:
					// send to app via listener
					ItemActionDialog.this.listener.onRemove(position);
					break;
				case 1:
					// send to app via listener
					ItemActionDialog.this.listener.onShare(position);
					break;
				default:
					// send to app via listener
					ItemActionDialog.this.listener.onCopyUrl(position);
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
