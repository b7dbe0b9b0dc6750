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
 * Gallery or camera picker for post photos; the host must implement PostPhotoListener.
 */
public final class PostPhotoDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	PostPhotoListener listener;
	// the listener callback interface
	public interface PostPhotoListener {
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
			listener = (PostPhotoListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * Row order sets the indexes: 0 is gallery and 1 is camera.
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
				// Every index other than 0 falls through to camera.
				switch (which) {
				case 0:
					PostPhotoDialog.this.listener.onGallery();
					break;
				default:
					PostPhotoDialog.this.listener.onCamera();
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
