/*
 * Sends a support ticket built from the email, subject and detail fields, after checking that all
 * three are filled. A tap copies the text into fields, shows a modal progress dialog and adds a
 * request to the app-wide queue. The request's parameters combine those fields with the account
 * credentials held by the App singleton. Both response paths clear the sending flag and hide the
 * dialog, but show a toast only while the fragment is still attached. The instance is retained, so
 * the flag outlives activity recreation and a rebuilt view reopens the dialog.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen that sends a support ticket; sending a ticket finishes the host activity once the server
 * takes it.
 */
public final class ContactUsFragment extends Fragment implements ApiUrls {
  EditText detailInput;
  EditText emailInput;
  String email;
  String subject;
  String detail;
  EditText subjectInput;
  
  private ProgressDialog progressDialog;
  private Button sendButton;
  /**
   * True from a valid tap until either listener runs, and read by onCreateView to restore the
   * dialog.
   */
  Boolean sending = false;
  
  
  /**
   * The guard makes repeated calls harmless, for example when onCreateView runs while a request is
   * still outstanding.
   */
  final void showProgress() {
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }
  protected final void hideProgress() {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
  }
  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
  }
  @Override
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Keeps the fields, including sending, across rotation while the views and dialog are rebuilt.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }
  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
  }
  @Override
  public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
    View rootView = layoutinflater.inflate(R.layout.fragment_contact_us, viewgroup, false);

    // Built with each view, so after rotation it belongs to the current activity.
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getString(R.string.msg_loading));
    progressDialog.setCancelable(false);

    // A request begun before the view was rebuilt is still pending, so the new dialog is shown at
    // once.
    if (sending) { showProgress(); }
    emailInput = (EditText)rootView.findViewById(R.id.email);
    subjectInput = (EditText)rootView.findViewById(R.id.subject);
    detailInput = (EditText)rootView.findViewById(R.id.detail);

    sendButton = (Button)rootView.findViewById(R.id.send);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Values are copied into fields because the request body is built later, when the queue
        // calls getParams().
        email = emailInput.getText().toString();
        subject = subjectInput.getText().toString();
        detail = detailInput.getText().toString();

        // Only length is checked, so a value of spaces counts as filled; one empty field sends
        // nothing.
        if (email.length() > 0 && subject.length() > 0 && detail.length() > 0) {
          sending = true;
          showProgress();
          JsonObjectRequest jsonObjRequest = new JsonObjectRequest(sendSupportTicketUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
              // A reply with no "error" key counts as sent; {"error":true} gives false, and
              // {"error":false} gives true.
              boolean sent = true;
              try {
                // A reply with the "error" flag set means the ticket was refused; the form stays open.
                if (response.has("error")) {
                  sent = !response.getBoolean("error");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              } finally {
                // The finally block runs even after a JSONException, so the flag and dialog are
                // always reset.
                sending = false;
                hideProgress();
                // Once the user has left, the fragment is detached and there is nothing to show.
                if (isAdded()) {
                  Toast.makeText(getActivity(), getText(sent ? R.string.msg_ticket_send_success : R.string.error_data_loading), Toast.LENGTH_LONG).show();
                  if (sent) { getActivity().finish(); }
                }
              }
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              // On a network or server failure the form stays filled so the user can tap again.
              sending = false;
              hideProgress();
              if (isAdded()) { Toast.makeText(getActivity(), getText(R.string.error_data_loading), Toast.LENGTH_SHORT).show(); }
            }
          }) {
            @Override
            protected Map<String, String> getParams() {
              // Built each time the queue asks, from the values copied at the tap; accountId goes
              // as decimal text.
              Map<String, String> params = new HashMap<>();
              params.put("apiVersion", App.getInstance().apiVersion);
              params.put("accountId", Long.toString(App.getInstance().accountId));
              params.put("accessToken", App.getInstance().accessToken);
              params.put("email", email);
              params.put("subject", subject);
              params.put("detail", detail);
              return params;
            }
          };
          // The listeners run later, after the queue finishes the request.
          App.getInstance().addToRequestQueue(jsonObjRequest);
        } else {
          Toast.makeText(getActivity(), getString(R.string.error_field_empty), Toast.LENGTH_SHORT).show();
        }
      }
    });
    return rootView;
  }
  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    // This only closes the dialog tied to the old view; sending stays true so the next view
    // reopens it.
    hideProgress();
  }
  @Override
  public final void onDetach() {
    super.onDetach();
  }
  @Override
  public final boolean onOptionsItemSelected(MenuItem menuitem) {
    // Returning false handles no item here and leaves the selection to other handlers.
    return false;
  }
  @Override
  public final void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
  }
}
