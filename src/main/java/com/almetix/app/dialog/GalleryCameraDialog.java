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
 * Lets the user pick gallery or camera as the photo source; the host activity must implement
 * PhotoSourceListener.
 */
public final class GalleryCameraDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	PhotoSourceListener listener;
	// the listener callback interface
	public interface PhotoSourceListener {
		public void onCamera();
		public void onGallery();
	}
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (PhotoSourceListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * The row order sets the click indexes: row 0 is gallery and row 1 is camera.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// build the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// we use list array adapter
		final ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// add the gallery and camera labels
		items.add(getString(R.string.action_gallery));
		items.add(getString(R.string.action_camera));
		// set builder adapter
		builder.setAdapter(items, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Any index other than 0 goes to camera, so a row added later would also open the
				// camera unless it gets its own case.
				switch (which) {
				case 0:
					GalleryCameraDialog.this.listener.onGallery();
					break;
				default:
					GalleryCameraDialog.this.listener.onCamera();
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
