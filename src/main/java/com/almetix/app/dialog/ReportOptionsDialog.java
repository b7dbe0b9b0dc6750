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
 * Report and, outside Q&A, share menu; each choice passes the stored position to the host.
 */
public final class ReportOptionsDialog extends DialogFragment implements ApiUrls {
	// the callback to send the result to
	ReportOptionsListener listener;
	// whether it is the qna screen, and the position of the item
	private boolean isQna;
	private int position;
	// the listener callback interface
	public interface ReportOptionsListener {
		public void onShare(int position);
		public void onCopyUrl(int position);
		public void onReport(int position);
	}
	// before show the dialog
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Confirm the host has implemented the callback interface
		try {
			// assign the interface implementation
			listener = (ReportOptionsListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AlertPositiveListener");
		}
	}
	/**
	 * With "qna" true only the report row is added, so only index 0 can arrive.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle args = getArguments();
		// get current position
		position = args.getInt("position");
		// "qna" is optional and defaults to false, so share is shown.
		isQna = args.getBoolean("qna", false);
		// create new dialog builder, each is a new dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// we use list array adapter
		final ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// add the report label, and share outside qna
		items.add(getString(R.string.action_report));
		if(!isQna) items.add(getString(R.string.action_share));
		if(!isQna) items.add(getString(R.string.action_copy_url));
		// set builder adapter
		builder.setAdapter(items, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Index 0 is report and index 1 is share; the rows are added in the same order.
				switch (which) {
				case 0:
					// send to app via listener
					ReportOptionsDialog.this.listener.onReport(position);
					break;
				case 1:
					// send to app via listener
					if(!isQna) ReportOptionsDialog.this.listener.onShare(position);
					break;
				// The copy-URL row, the third outside qna.
				default:
					// send to app via listener
					if(!isQna) ReportOptionsDialog.this.listener.onCopyUrl(position);
					break;
				}
			}
		});
		// build the dialog and return in to the user
		return builder.create();
	}
}
