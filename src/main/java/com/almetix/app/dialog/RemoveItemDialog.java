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
 * One-item list offering removal of the item at the given position through onRemoveItem on the host.
 */
public final class RemoveItemDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	RemoveItemListener listener;
	// the position to delete
	private int position;
	// the listener callback interface
	public interface RemoveItemListener {
		public void onRemoveItem(int position);
	}
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (RemoveItemListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * Needs an arguments bundle with "position"; a missing key gives 0, which refers to the first
	 * item.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// get current position
		position = getArguments().getInt("position");
		// create new dialog builder, each is a new dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// we use list array adapter
		final ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// add the remove label
		items.add(getString(R.string.action_remove));
		// set builder adapter
		builder.setAdapter(items, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Only index 0 exists; any other index does nothing.
				switch (which) {
				case 0:
					// send to app via listener
					RemoveItemDialog.this.listener.onRemoveItem(position);
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
