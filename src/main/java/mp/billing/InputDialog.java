/*
 * Builds a dialog form from a list of field Bundles. Builder appends one Bundle per field,
 * createDialog turns each into a view in a single vertical column, and collect walks fields and
 * views side by side to check each value and copy it into parameters. The submit click reaches
 * clickListener only when every field passes, and other clicks go to cancelListener. getExtras
 * writes the fields and button texts into a Bundle that the Bundle constructor reads back, so the
 * same form can be rebuilt.
 */
package mp.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The form of a carrier-billing "ui_dialog" (and "ui_prompt") action: labels, a web view, text
 * fields, check boxes, radio groups and lists, each filling one parameter. Submit checks every
 * field (pattern, expected check state or choice) and hands the values on through the click
 * listener; the form lives in a Bundle, so it survives activity recreation.
 */
public class InputDialog extends BaseBillingDialog {
	private static final String KEY = "com.fortumo.android.key.";
	/**
	 * One Bundle per field, in display order, each holding "kind", "param", "error" and "remember"
	 * plus entries for its kind.
	 */
	private final ArrayList<Bundle> fields;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private String submitText;
	private String cancelText;
	private boolean icon;
	/**
	 * Views for the fields, matched by index. Only createDialog fills this list, so a collect
	 * before it checks nothing and returns true.
	 */
	private final ArrayList<View> views = new ArrayList<View>();
	private Dialog dialog;

	public InputDialog(Bundle bundle) {
		// A null bundle, or one without the list, gives an empty form, and null button texts fall
		// back to the localized "ok" and "cancel".
		ArrayList<Bundle> saved = bundle == null ? null : bundle.<Bundle>getParcelableArrayList(KEY + "FIELDS");
		fields = saved == null ? new ArrayList<Bundle>() : saved;
		if (bundle != null) {
			submitText = bundle.getString(KEY + "SUBMIT");
			cancelText = bundle.getString(KEY + "CANCEL");
			icon = bundle.getBoolean(KEY + "ICON");
		}
	}

	public static final class Option {
		public final String label;
		public final String value;

		public Option(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}

	public static final class Builder {
		/**
		 * The Builder edits this instance directly; read target when done.
		 */
		public InputDialog target = new InputDialog(null);

		/**
		 * Appends the field at once, so fields are shown in the order the add methods are called.
		 */
		private Bundle field(String kind, String param, String errorLabel, boolean remember) {
			Bundle field = new Bundle();
			field.putString("kind", kind);
			field.putString("param", param);
			field.putString("error", errorLabel);
			field.putBoolean("remember", remember);
			target.fields.add(field);
			return field;
		}

		public Builder addLabel(String text) {
			field("label", null, null, false).putString("text", text);
			return this;
		}

		public Builder addWebView(String html) {
			field("webview", null, null, false).putString("text", html);
			return this;
		}

		public Builder addTextPane(String label, String param, String value, String pattern, String errorLabel, int type, boolean remember, boolean compact) {
			Bundle field = field("input", param, errorLabel, remember);
			field.putString("text", label);
			field.putString("value", value);
			field.putString("pattern", pattern);
			field.putInt("type", type);
			return this;
		}

		public Builder addCheckBox(String label, String param, boolean checked, int expected, String errorLabel, boolean remember) {
			Bundle field = field("checkbox", param, errorLabel, remember);
			field.putString("text", label);
			field.putBoolean("checked", checked);
			field.putInt("expected", expected);
			return this;
		}

		/**
		 * labels and values are stored as parallel arrays with the same index. selected is the
		 * index shown first, and expected is the index that must be chosen, where a negative value
		 * accepts any choice.
		 */
		private Builder choice(String kind, String param, Option[] options, int selected, int expected, String errorLabel, boolean remember) {
			Bundle field = field(kind, param, errorLabel, remember);
			String[] labels = new String[options.length];
			String[] values = new String[options.length];
			for (int i = 0; i < options.length; i++) {
				labels[i] = options[i].label;
				values[i] = options[i].value;
			}
			field.putStringArray("labels", labels);
			field.putStringArray("values", values);
			field.putInt("selected", selected);
			field.putInt("expected", expected);
			return this;
		}

		public Builder addRadioGroup(String param, Option[] options, int selected, int expected, String errorLabel, boolean remember) {
			return choice("radio", param, options, selected, expected, errorLabel, remember);
		}

		public Builder addSpinner(String param, Option[] options, int selected, int expected, String errorLabel, boolean remember) {
			return choice("select", param, options, selected, expected, errorLabel, remember);
		}

		public Builder setSubmitText(String text) {
			target.submitText = text;
			return this;
		}

		public Builder setCancelText(String text) {
			target.cancelText = text;
			return this;
		}

		public Builder withIcon() {
			target.icon = true;
			return this;
		}
	}

	@Override
	public Map getParameters() {
		return parameters;
	}

	@Override
	public Bundle getExtras() {
		Bundle bundle = new Bundle();
		// The constructor reads back only FIELDS, SUBMIT, CANCEL and ICON, not this entry.
		bundle.putString(KEY + "ATYPE", "DCB");
		bundle.putParcelableArrayList(KEY + "FIELDS", fields);
		bundle.putString(KEY + "SUBMIT", submitText);
		bundle.putString(KEY + "CANCEL", cancelText);
		bundle.putBoolean(KEY + "ICON", icon);
		return bundle;
	}

	@Override
	public void setDialogTheme(int theme) {
	}

	@Override
	public Dialog createDialog(Context context, UiFactory factory) {
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		// Cleared so that a second createDialog does not leave old views ahead of the new ones,
		// which would break the index match with fields.
		views.clear();
		for (Bundle field : fields) {
			String kind = field.getString("kind");
			View view;
			if ("label".equals(kind)) {
				TextView text = factory.newText();
				text.setText(field.getString("text"));
				view = text;
			} else if ("webview".equals(kind)) {
				WebView web = new WebView(context);
				web.loadDataWithBaseURL("", field.getString("text"), "text/html", "UTF-8", "");
				view = web;
			} else if ("input".equals(kind)) {
				EditText edit = factory.newEditText();
				edit.setHint(field.getString("text"));
				edit.setInputType(field.getInt("type", 1));
				edit.setText(field.getString("value"));
				view = edit;
			} else if ("checkbox".equals(kind)) {
				CheckBox box = new CheckBox(context);
				box.setText(field.getString("text"));
				box.setChecked(field.getBoolean("checked"));
				view = box;
			} else if ("radio".equals(kind)) {
				RadioGroup group = new RadioGroup(context);
				String[] labels = field.getStringArray("labels");
				for (int i = 0; i < labels.length; i++) {
					RadioButton radio = new RadioButton(context);
					// Buttons get id 1000 plus their index, so collect can turn the checked id
					// back into an option index: id 1002 means option 2.
					radio.setId(1000 + i);
					radio.setText(labels[i]);
					group.addView(radio);
				}
				group.check(1000 + field.getInt("selected"));
				view = group;
			} else {
				Spinner spinner = new Spinner(context);
				spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, field.getStringArray("labels")));
				spinner.setSelection(field.getInt("selected"));
				view = spinner;
			}
			views.add(view);
			column.addView(view);
		}
		final InputDialog form = this;
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// A click from the view with id 4 submits, and any other click cancels.
				if (button.getId() == 4) {
					// dialog is assigned below, before createDialog returns, so it is set by the
					// time a click arrives.
					if (form.collect(dialog.getContext()) && form.clickListener != null) {
						form.clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				} else if (form.cancelListener != null) {
					form.cancelListener.onCancel(dialog);
				}
			}
		};
		String submit = submitText != null ? submitText : LocalizedStrings.getString(context, "ok");
		String cancel = cancelText != null ? cancelText : LocalizedStrings.getString(context, "cancel");
		dialog = factory.createViewDialog(new String[] { submit, null, cancel }, column, listener);
		return dialog;
	}

	/** Reads every field into the parameters; false (and the field's error shown) when one fails its check. */
	boolean collect(Context context) {
		// Stops at the shorter of fields and views. parameters is never cleared, so values from an
		// earlier submit stay unless they are overwritten.
		for (int i = 0; i < fields.size() && i < views.size(); i++) {
			Bundle field = fields.get(i);
			View view = views.get(i);
			String param = field.getString("param");
			String value = null;
			boolean valid = true;
			if (view instanceof EditText) {
				value = ((EditText) view).getText().toString();
				String pattern = field.getString("pattern");
				// An empty or absent pattern accepts anything; otherwise the whole text must
				// match, because String.matches anchors the pattern.
				valid = TextUtils.isEmpty(pattern) || value.matches(pattern);
			} else if (view instanceof CheckBox) {
				boolean checked = ((CheckBox) view).isChecked();
				int expected = field.getInt("expected");
				value = String.valueOf(checked);
				// expected 0 accepts either state, 1 needs the box checked, and any other value
				// needs it unchecked; the value stored is "true" or "false".
				valid = expected == 0 || (expected == 1) == checked;
			} else if (view instanceof RadioGroup || view instanceof Spinner) {
				// With no radio checked, getCheckedRadioButtonId gives -1, so the index becomes
				// -1001, the value null and the field fails.
				int index = view instanceof RadioGroup ? ((RadioGroup) view).getCheckedRadioButtonId() - 1000 : ((Spinner) view).getSelectedItemPosition();
				String[] values = field.getStringArray("values");
				value = index >= 0 && index < values.length ? values[index] : null;
				// A missing "expected" counts as -1 (any choice), though choice always stores one.
				int expected = field.getInt("expected", -1);
				valid = value != null && (expected < 0 || expected == index);
			}
			if (!valid) {
				// EditText and CheckBox are TextViews, so they show the error on the view itself.
				// RadioGroup and Spinner get a Toast instead, and only when an error text exists.
				// The first failing field ends the walk, so later fields are not read.
				if (view instanceof TextView) {
					((TextView) view).setError(field.getString("error"));
				} else if (!TextUtils.isEmpty(field.getString("error"))) {
					Toast.makeText(context, field.getString("error"), Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			// Fields without a param, such as labels and web views, pass the checks and store
			// nothing.
			if (param != null) {
				parameters.put(param, value);
			}
		}
		return true;
	}

	@Override
	public void prepareDialog(Context context, Dialog dialog, UiFactory factory) {
	}
}
