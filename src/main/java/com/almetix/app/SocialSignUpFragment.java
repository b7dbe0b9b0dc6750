/*
 * Collects the remaining sign-up details after a social login. onCreate reads the social account
 * extras from the activity intent; onCreateView prefills the name, email, generated username and
 * password, and lets the user pick a due date or a child's birth date and enter a phone number.
 * The fields are package-visible because SignUpRequest reads them to build the form, and the two
 * sign-up listeners reset loading and call hideProgress. The instance is retained, so loading and
 * the picked dates survive view recreation, and a rebuilt view shows the progress dialog again
 * while a request is pending. The phone field also sends its own availability check as it is
 * edited.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.DateValidator;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the radio-button clicks itself; signUpUrl and checkPhoneUrl are used below without
 * qualification, through the implemented ApiUrls.
 */
public final class SocialSignUpFragment extends Fragment implements
		View.OnClickListener, ApiUrls {
	private DateValidator dateHelper;
	/**
	 * Shared by both date pickers: the editingDueDate and editingChildDate flags, set by the field
	 * that opened the picker, decide which date is validated and stored.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public final void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {

			boolean valid;
			// Builds "year-month-day" with unpadded parts for DateValidator; the picker's month is
			// zero-based, so 3 March 2024 arrives as monthOfYear 2 and becomes "2024-3-3".
			String date = year + "-" + (monthOfYear + 1) + "-"
					+ dayOfMonth;
			dateHelper = new DateValidator();

			// An invalid date shows a toast and keeps the earlier values. A ParseException is only
			// printed, so the field stays unchanged and no message appears.
			if (editingDueDate) {
				try {
					valid = dateHelper.isValidDueDate(date);

					if (valid) {
						dueDateField.setText(dayOfMonth + "/"
								+ (monthOfYear + 1) + "/" + year);
						dueYear = year;
						// The month stays zero-based so the picker reopens on it. Storing a due
						// date zeroes the child's date, so only one date goes out with the
						// request.
						dueMonth = monthOfYear;
						dueDay = dayOfMonth;
						childYear = 0;
						childMonth = 0;
						childDay = 0;
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.invalid_due_date),
								Toast.LENGTH_LONG).show();
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (editingChildDate) {
				try {
					valid = dateHelper.isValidDob(date);
					if (valid) {
						childDateField.setText(dayOfMonth + "/"
								+ (monthOfYear + 1) + "/" + year);
						// Mirrors the due-date branch: a valid birth date zeroes the due-date
						// fields.
						dueYear = 0;
						dueMonth = 0;
						dueDay = 0;
						childYear = year;
						childMonth = monthOfYear;
						childDay = dayOfMonth;
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.invalid_child_date),
								Toast.LENGTH_LONG).show();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// UI references:-
	private Button signUpButton;
	EditText phoneField, dueDateField, childDateField;
	private RadioButton yesButton, noButton;
	LinearLayout dueDateLayout, lmpDateLayout;
	private TextView nameView;
	private ImageView profileImage;
	private Animation fadeOutAnim, fadeInAnim;

	private ProgressDialog progressDialog;

	// Social auth.
	String username, fullName, password, email, language, facebookId = "",
			childDate, dueDate, phone, photoUrl = "",
			googlePhotoUrl = "", googleAcctId = "";

	// User Information:-
	private String facebookName = "", facebookFirstName = "",
			facebookEmail = "", googleAcctName = "",
			googleAcctFirstName = "", googleAcctEmail = "";
	private boolean fromLoginActivity = false;;
	
	Calendar dueCalendar, childCalendar;
	private boolean editingDueDate = false, editingChildDate = false;
	/**
	 * Date parts read by SignUpRequest. Months are zero-based, and a set of zeros means the other
	 * date was picked instead.
	 */
	int dueYear, dueMonth, dueDay, childYear, childMonth,
			childDay;

	/**
	 * Set true just before the sign-up request is queued and reset by both sign-up listeners.
	 * Because the instance is retained, it survives rotation, and onCreateView shows the dialog
	 * again while it is true.
	 */
	Boolean loading = false;
	private boolean submitted = false;

	public SocialSignUpFragment() {
	}

	private void showProgress() {
		// The isShowing guards make repeated calls harmless, for example a listener hiding the
		// dialog after onDestroyView already did.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Called by the sign-up listeners in this package. It needs progressDialog, which exists only
	 * after the first onCreateView.
	 */
	protected final void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public final void onClick(View view) {
		// The cast relies on this listener being registered only on the two radio buttons.
		// Whichever block is made visible is the one the sign-up check then requires, since that
		// check tests isShown().
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
		case R.id.radioButtonYes:
			if (checked) {
				yesButton.setTextColor(getResources().getColor(R.color.colorPrimary));
				noButton.setTextColor(android.graphics.Color.BLACK);
				dueDateLayout.startAnimation(fadeInAnim);
				dueDateLayout.setVisibility(View.VISIBLE);
				lmpDateLayout.startAnimation(fadeOutAnim);
				lmpDateLayout.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.radioButtonNo:
			if (checked) {
				noButton.setTextColor(getResources().getColor(R.color.colorPrimary));
				yesButton.setTextColor(android.graphics.Color.BLACK);
				lmpDateLayout.startAnimation(fadeInAnim);
				lmpDateLayout.setVisibility(View.VISIBLE);
				dueDateLayout.startAnimation(fadeOutAnim);
				dueDateLayout.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fields below, including loading and the picked dates,
		// across configuration changes while the view is rebuilt.
		setRetainInstance(true);

		// Absent extras come back as null. The blocks below turn a whole account group into empty
		// strings only when its id is missing, so other missing extras of a present account stay
		// null.
		Intent intent = getActivity().getIntent();
		facebookId = intent.getStringExtra("facebookId");
		facebookName = intent.getStringExtra("facebookName");
		facebookFirstName = intent.getStringExtra("facebookFirstName");
		facebookEmail = intent.getStringExtra("facebookEmail");
		fromLoginActivity = intent.getBooleanExtra("fromLoginActivity",false);
		photoUrl = intent.getStringExtra("photoUrl");

		googleAcctId = intent.getStringExtra("googleAcctId");
		googleAcctName = intent.getStringExtra("googleAcctName");
		googleAcctFirstName = intent.getStringExtra("googleAcctFirstName");
		googleAcctEmail = intent.getStringExtra("googleAcctEmail");
		fromLoginActivity = intent.getBooleanExtra("fromLoginActivity",false);	
		googlePhotoUrl = intent.getStringExtra("googlePhotoUrl");
		
		if(facebookId==null) {
			facebookId = "";
			facebookName = "";
			facebookFirstName = "";
			facebookEmail ="";
			photoUrl = "";
		}
		if(googleAcctId==null) {		
			googleAcctId = "";
			googleAcctName = "";
			googleAcctFirstName = "";
			googleAcctEmail = "";
			googlePhotoUrl = "";
		}
		
		Log.i("TAG", "fromLoginActivity: " + fromLoginActivity);
		
		Log.i("TAG", "fromLoginActivity: " + fromLoginActivity);
	}

	@Override
	public final View onCreateView(LayoutInflater layoutinflater,
			ViewGroup viewgroup, Bundle savedInstanceState) {
		View view = layoutinflater.inflate(
				R.layout.fragment_signup_social_confirm, viewgroup, false);

		// ProgressDialog:-
		// Made with each view, so after rotation it belongs to the current activity. Not
		// cancelable, so the user cannot leave the dialog until a listener dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.msg_loading));
		progressDialog.setCancelable(false);
		// Shows the dialog again for a request still pending from before the view was recreated.
		if (loading) {
			showProgress();
		}

		// Both pickers start on today until a date is chosen; the retained instance keeps the
		// stored dates when the view is recreated.
		if (dueCalendar == null) {
			dueCalendar = Calendar.getInstance();
			dueYear = dueCalendar.get(Calendar.YEAR);
			dueMonth = dueCalendar.get(Calendar.MONTH);
			dueDay = dueCalendar.get(Calendar.DAY_OF_MONTH);

			childCalendar = Calendar.getInstance();
			childYear = childCalendar.get(Calendar.YEAR);
			childMonth = childCalendar.get(Calendar.MONTH);
			childDay = childCalendar.get(Calendar.DAY_OF_MONTH);
		}
		
		fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);				

		dueDateLayout = (LinearLayout) view.findViewById(R.id.layout_set_due_date);
		lmpDateLayout = (LinearLayout) view.findViewById(R.id.layout_set_lmp_date);

		// With the child-date block hidden, isShown() is false for it, so the sign-up check asks
		// for a child date only after the "no" button reveals it.
		lmpDateLayout.setVisibility(View.INVISIBLE);
		
		dueDateField = ((EditText) view
				.findViewById(R.id.editText_selected_due_date));
		dueDateField.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// Tells the shared dateSetListener which date this pick is for; the picker opens
				// on the stored due date.
				editingDueDate = true;
				editingChildDate = false;
				new DatePickerDialog(getActivity(), dateSetListener, dueYear,
						dueMonth, dueDay).show();
			}

		});

		dueDateField.addTextChangedListener(new TextWatcher() {

			@Override
			public final void afterTextChanged(Editable s) {
				// Clears an earlier empty-field error as soon as a date is written.
				if (s.length() > 0) {
					dueDateField.setError(null);
				}

			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});
		
		childDateField = ((EditText) view
				.findViewById(R.id.editText_selected_child_date));
		childDateField.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				editingChildDate = true;
				editingDueDate = false;
				new DatePickerDialog(getActivity(), dateSetListener, childYear,
						childMonth, childDay).show();
			}

		});

		childDateField.addTextChangedListener(new TextWatcher() {

			@Override
			public final void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					childDateField.setError(null);
				}

			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});
		
		phoneField = ((EditText) view.findViewById(R.id.editText_phone));
		phoneField.addTextChangedListener(new TextWatcher() {

			@Override
			public final void afterTextChanged(Editable s) {
				// Runs after every edit. Eleven characters is the minimum length: "0123456789" (10
				// characters) gets the too-short error, and one more digit clears it.
				if (s.length() >= 11) {
					phoneField.setError(null);
				}
				
				// With a network, each edit that leaves a valid number queues another availability
				// check, so typing a twelfth digit sends a second request.
				if (App.getInstance().isNetworkAvailable()) {
					phone = phoneField.getText().toString().trim();

					// Check for a valid phone number:
					boolean valid = false;
					if (TextUtils.isEmpty(phone)) {
						phoneField
								.setError(getString(R.string.error_field_empty));
					} else if (phone.length() < 11) {
						phoneField
								.setError(getString(R.string.error_small_phone));
					} else {
						phoneField.setError(null);
						valid = true;
					}
					
					if (valid) {
						// The reply's error flag marks the number as taken. A JSONException is
						// only printed, and a network failure is ignored, leaving the field as it
						// was.
						JsonObjectRequest request = (new JsonObjectRequest(checkPhoneUrl, new Response.Listener<JSONObject>() {

									@Override
									public final void onResponse(JSONObject jsonResponse) {
								        try {
								        boolean error = jsonResponse.getBoolean("error");	
											// A reply after the user left has no field to mark.
											if (error && isAdded()) {
												phoneField.setError(getString(R.string.error_phone_taken));
											}
								        } catch (JSONException e) {
								            e.printStackTrace();
									}
								}
						}, new Response.ErrorListener() {

							@Override
							public final void onErrorResponse(VolleyError error) {
							}

						}) {

									@Override
									protected final Map<String, String> getParams() {
									Map<String, String> params = new HashMap<String, String>();
									params.put("apiVersion", App.getInstance().apiVersion);
									// Reads the field when getParams runs, so it sends the text
									// current at that moment rather than the value checked above.
									params.put("phone", phoneField.getText().toString().trim());	
									return params;
										}

								});
						// Send the request.
						App.getInstance().addToRequestQueue(request);
					}
				}
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});

		yesButton = (RadioButton) view.findViewById(R.id.radioButtonYes);
		noButton = (RadioButton) view.findViewById(R.id.radioButtonNo);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);

		profileImage = (ImageView) view.findViewById(R.id.itemAuthorPhoto);

		nameView =  ((TextView) view.findViewById(R.id.fbFirstName));
		nameView.setTypeface(App.loadFont(getActivity()));

		// Load a user image if there is one:
		if (((facebookId != null) && (!facebookId.equals("")))
				&& ((photoUrl != null) && (!photoUrl.equals("")))) {
			App.getInstance()
					.getImageLoader()
					.get(
							photoUrl,
							ImageLoader.getImageListener(profileImage,
									R.drawable.profile_default_photo,
									R.drawable.profile_default_photo));	
			App.getInstance().usesFacebookPhoto = true;
		}

		if (facebookId == null) {
			facebookId = "";
		}

		if ((facebookEmail != null) && (!facebookEmail.equals("")))
			email = facebookEmail;

		if ((facebookName != null) && (!facebookName.equals("")))
			fullName = facebookName;

		// Without a first name, no username or password is made here. With one, the username is
		// the first name followed by App.randomShortId(), and the password is generated, never
		// typed.
		if ((facebookFirstName != null) && (!facebookFirstName.equals(""))) {
			username = (facebookFirstName + App.randomShortId());
			nameView.setText("Hello, " + facebookFirstName);
			password = String.valueOf(App.randomLongId());
		}
		
		// Set Google+ signup details:
		// Load a user image if there is one:
		if (((googleAcctId != null) && (!googleAcctId.equals("")))
				&& ((googlePhotoUrl != null) && (!googlePhotoUrl.equals("")))) {
			App.getInstance()
					.getImageLoader()
					.get(
							googlePhotoUrl,
							ImageLoader.getImageListener(profileImage,
									R.drawable.profile_default_photo,
									R.drawable.profile_default_photo));		
			App.getInstance().usesGooglePhoto = true;
		}

		if (googleAcctId == null) {
			googleAcctId = "";
		}

		if ((googleAcctEmail != null) && (!googleAcctEmail.equals("")))
			email = googleAcctEmail;

		if ((googleAcctName != null) && (!googleAcctName.equals("")))
			fullName = googleAcctName;

		if ((googleAcctFirstName != null) && (!googleAcctFirstName.equals(""))) {
			username = (googleAcctFirstName + App.randomShortId());
			nameView.setText("Hello, " + googleAcctFirstName);
			password = String.valueOf(App.randomLongId());
		}
		// Google+ signup details end:

		signUpButton = (Button) view.findViewById(R.id.signUpBtn1);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// The network is checked before any validation; without it, only a network-error
				// toast is shown.
				if (App.getInstance().isNetworkAvailable()) {
					phone = phoneField.getText().toString().trim();
					dueDate = dueDateField.getText().toString().trim();
					childDate = childDateField.getText().toString().trim();
					
					// Reports only the first missing value, as a centred toast, in the order due
					// date, child's date, phone; the validation below runs regardless.
					if ((dueDateLayout.isShown()) && (dueDate.equals(""))) {	
						Toast toast = Toast.makeText(getActivity(),"Please set your due date", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if ((lmpDateLayout.isShown()) && (childDate.equals(""))) {
						Toast toast = Toast.makeText(getActivity(),"Please set your child's date of birth", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}  else if (phone.equals("")) {
						Toast toast = Toast.makeText(getActivity(),"Please enter your phone number", Toast.LENGTH_SHORT);
	                    toast.setGravity(Gravity.CENTER, 0, 0);
	                    toast.show();
					} 
					
					// Clears old errors, then marks only the first failing field, in the same
					// order as the toasts; a phone under 11 characters also fails here.
					dueDateField.setError(null);
					childDateField.setError(null);
					phoneField.setError(null);
					
					// Check for a valid due / child's dob and phone number:
					boolean valdueDate = false, valChildDate = false, valphone = false;
					
					if ((dueDateLayout.isShown()) && (TextUtils.isEmpty(dueDate))) {
						dueDateField.setError(getString(R.string.error_field_empty));
					} else if ((lmpDateLayout.isShown()) && (TextUtils.isEmpty(childDate))) {
						childDateField.setError(getString(R.string.error_field_empty));
					} else if (TextUtils.isEmpty(phone)) {
						phoneField.setError(getString(R.string.error_field_empty));
					} else if (phone.length() < 11) {
						phoneField.setError(getString(R.string.error_small_phone));
					} else {
						valdueDate = true;
						valChildDate = true;
						valphone = true;
					}

					// The three flags are set together, and only in the final else branch, so this
					// is true exactly when every check above passed.
					if (valdueDate == true || valChildDate == true && valphone == true) {
						submitted = true;
						// The request sends the device's language code, for example "en".
						language = Locale.getDefault().getLanguage();
											
						if (App.getInstance().isNetworkAvailable()) {
							// loading is set before queueing so that a view recreated mid-request
							// shows the dialog again; SignUpResponseListener and
							// SignUpErrorListener reset it and hide the dialog.
							loading = true;
							showProgress();
							
        								  App.getInstance().addToRequestQueue(
												  new SignUpRequest(SocialSignUpFragment.this,
													signUpUrl,
													new SignUpResponseListener(SocialSignUpFragment.this),
													new SignUpErrorListener(SocialSignUpFragment.this)));
						 
						} else {
							Toast.makeText(getActivity(),
									R.string.msg_network_error,
									Toast.LENGTH_SHORT).show();
						}
					} 
				} else {
					Toast toast = Toast.makeText(getActivity(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		return view;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Dismisses the dialog along with the old view. loading is left as it is, so a rebuilt
		// view shows the dialog again if the request is still pending.
		hideProgress();
	}

	@Override
	public final void onDetach() {
		super.onDetach();
	}

	@Override
	public final void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}
}
