/*
 * Shows three on/off privacy switches for comments, photo comments and messages, and saves each
 * change to the server. Each switch's change listener records the new value as 0 or 1 in a field,
 * shows a blocking progress dialog and queues a form request whose parameters read that field. On
 * a success reply, the value the server returns is stored in the App singleton and pushed back to
 * the switch through the matching setAllow method. The instance is retained across activity
 * recreation, so the fields survive while the dialog is rebuilt in onActivityCreated from the
 * loading flag. onCreate must run before any setAllow call, since those methods use the switches
 * it looks up.
 */
package com.almetix.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;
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
 * The request URLs, such as setAllowCommentsUrl, are used by bare name through the implemented
 * ApiUrls.
 */
public final class PrivacySettingsFragment extends PreferenceFragment implements ApiUrls
{
    /**
     * Last chosen value for the comments switch, always 0 or 1, since only setAllowComments and
     * the switch listener write it. getParams sends it as the string "1" or "0" when the request
     * body is built.
     */
    int commentsSetting;
    /**
     * Same 0-or-1 rule for the messages switch, written by setAllowMessages and the messages
     * listener.
     */
    int messagesSetting;

    /**
     * Same 0-or-1 rule for the photo comments switch, written by setAllowPhotosComments and its
     * listener.
     */
    int photosCommentsSetting;
    /**
     * Belongs to the current activity: it is built anew in onActivityCreated for each activity and
     * dismissed in onDestroyView.
     */
    private ProgressDialog progressDialog;

    /**
     * Looked up from the preference resource in onCreate. The setAllow methods dereference these
     * switches, so those methods must not be called before onCreate has run.
     */
    private SwitchPreference messagesPref;
    private SwitchPreference commentsPref;
    private SwitchPreference photosCommentsPref;

    /**
     * True from the moment a request is queued until its response or error arrives. It is saved in
     * onSaveInstanceState so the dialog can be shown again after recreation. All three switches
     * share this one flag and the one dialog.
     */
    Boolean loading = false;

    /**
     * The isShowing check keeps a restore followed by a new toggle from calling show on an already
     * visible dialog.
     */
    final void showLoading()
    {
        if(!progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }

    /**
     * Any value other than 1 maps to 0. For example, 1 checks the switch and stores 1, while 0, 2
     * or -1 uncheck it and store 0. setChecked does not go through the change listener, so syncing
     * the switch from a server value sends no request.
     */
    public final void setAllowComments(int allowComments)
    {
        final int allow = (allowComments == 1 ? 1 :0);
        commentsPref.setChecked(allow != 0);
        commentsSetting = allow;
    }

    /**
     * Dismisses only when the dialog is showing, so the response, error and onDestroyView paths
     * can all call it without checking first.
     */
    protected final void hideLoading()
    {
        if( progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Applies the same 1-or-0 mapping as setAllowComments to the photo comments switch and its
     * field.
     */
    public final void setAllowPhotosComments(int allowPhotoComments)
    {
        final int allow = (allowPhotoComments == 1 ? 1 :0);
        photosCommentsPref.setChecked(allow != 0);
        photosCommentsSetting = allow;
    }

    /**
     * Applies the same 1-or-0 mapping as setAllowComments to the messages switch and its field.
     */
    public final void setAllowMessages(int allowMessages)
    {
        final int allow = (allowMessages == 1 ? 1 :0);
        messagesPref.setChecked(allow != 0);
        messagesSetting = allow;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A null bundle means a fresh start, so no request is taken to be pending.
        loading = (savedInstanceState != null ? savedInstanceState.getBoolean("loading") : false);

        // Made for each activity the retained instance joins, so the dialog is never tied to a
        // destroyed one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        // Not cancelable, so the dialog stays over the screen until hideLoading. While a request
        // is pending, the user cannot toggle another switch behind it.
        progressDialog.setCancelable(false);

        // Reopens the dialog when the saved flag says a request was still running as the old
        // activity went away. That request's response or error still calls hideLoading on the new
        // dialog.
        if(loading)
        {
            showLoading();
        }

        /*
        use this code to remove the divider from the list view.
         */
        final ListView lv = (ListView)getView().findViewById(android.R.id.list);
        // getView() is non-null here because onActivityCreated runs after the fragment's view is
        // created. android.R.id.list is the list that PreferenceFragment builds for the switches.
        lv.setDivider(null);
    }
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The instance is retained, so its fields live on when the activity is recreated. Only the
        // view and the dialog are rebuilt.
        setRetainInstance(true);

        // Must run before the findPreference calls below. They return the switches declared in
        // this resource under the keys allowComments, allowPhotosComments and allowMessages.
        addPreferencesFromResource(R.xml.privacy_settings);


        // Captured so the no-network toasts inside the anonymous listeners can reach the fragment
        // through this name.
        final PrivacySettingsFragment fragment = this;

        commentsPref = (SwitchPreference) getPreferenceManager().findPreference("allowComments");
        commentsPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        // Switch changes arrive as Boolean. Any other value is ignored, but it is
                        // still accepted by the return at the end.
                        if(newValue instanceof Boolean)
                        {
                            final boolean enable = (Boolean)newValue;

                            // The field is set before the request is built because getParams reads
                            // it only when the queue builds the request body.
                            if(enable)
                            {
                                commentsSetting = 1;
                            }
                            else
                            {
                                commentsSetting = 0;
                            }

                            // With no network, the field and the switch keep the new value but
                            // nothing is sent; a short toast is the only sign.
                            if(App.getInstance().isNetworkAvailable())
                            {
                                // Set before queuing, so a recreation while the request is out
                                // still restores the dialog.
                                loading = true;
                                showLoading();

                                JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                                        setAllowCommentsUrl,
                                        new Response.Listener<JSONObject>()
                                        {
                                            @Override
                                            public final void onResponse(JSONObject response)
                                            {
                                                try
                                                {
                                                    // getBoolean throws JSONException if the error key
                                                    // is missing, which lands in the catch. An error
                                                    // value of true leaves the switch and field on the
                                                    // value the user chose.
                                                    if(response.getBoolean("error") == false)
                                                    {
                                                        // The server's stored value goes into the App
                                                        // singleton, which onCreate reads on the next visit,
                                                        // and is then applied to the switch. For example, a
                                                        // reply of allowComments 0 after switching on turns
                                                        // the switch back off.
                                                        App.getInstance().allowComments = response.getInt("allowComments");
                                                        setAllowComments(App.getInstance().allowComments);
                                                    }
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                                finally
                                                {
                                                    // The finally block clears the flag and dialog alike
                                                    // on success, on a server error flag and on
                                                    // malformed JSON.
                                                    loading = false;
                                                    hideLoading();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener()
                                        {
                                            @Override
                                            public final void onErrorResponse(VolleyError error)
                                            {
                                                loading = false;
                                                hideLoading();
                                                // A network or server failure leaves the switch on
                                                // the new value even though nothing was stored. Once
                                                // the user has left, there is no screen to tell.
                                                if(isAdded())
                                                {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }

                                ){
                                    @Override
                                    protected final Map<String, String> getParams()
                                    {
                                        // The form carries the API version, client id, account id
                                        // and access token from the App singleton, plus the switch
                                        // value as 1 or 0.
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("apiVersion", App.getInstance().apiVersion);
                                        params.put("clientId", "YOUR_CLIENT_ID");
                                        params.put("accountId", Long.toString(App.getInstance().accountId));
                                        params.put("accessToken", App.getInstance().accessToken);
                                        params.put("allowComments", Integer.toString(commentsSetting));

                                        return params;
                                    }

                                };

                                // Queued on the app-wide Volley queue. Volley delivers both
                                // listeners later on the main thread.
                                App.getInstance().addToRequestQueue(jsonObjReq);
                            }
                            else
                            {
                                Toast.makeText(fragment.getActivity().getApplicationContext(),
                                        fragment.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                            }

                        }
                        // Returning true lets the switch show the new value at once: before the
                        // server answers, and also when no request was sent. A success reply then
                        // overwrites it with the server's value.
                        return true;
                    }
                }
        );

        // Same flow as the comments switch, but with setAllowPhotosCommentsUrl, the
        // allowPhotosComments key and setAllowPhotosComments for the reply.
        photosCommentsPref = (SwitchPreference) getPreferenceManager().findPreference("allowPhotosComments");
        photosCommentsPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        if(newValue instanceof Boolean)
                        {
                            final boolean enable = (Boolean)newValue;

                            if(enable)
                            {
                                photosCommentsSetting = 1;
                            }
                            else
                            {
                                photosCommentsSetting = 0;
                            }

                            if(App.getInstance().isNetworkAvailable())
                            {
                                loading = true;
                                showLoading();

                                JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                                        setAllowPhotosCommentsUrl,
                                        new Response.Listener<JSONObject>()
                                        {
                                            @Override
                                            public final void onResponse(JSONObject response)
                                            {
                                                try
                                                {
                                                    if(response.getBoolean("error") == false)
                                                    {
                                                        // The reply's allowPhotosComments is stored in App
                                                        // and applied to the photo comments switch, so the
                                                        // switch ends on the server's value.
                                                        App.getInstance().allowPhotosComments = response.getInt("allowPhotosComments");
                                                        setAllowPhotosComments(App.getInstance().allowPhotosComments);
                                                    }
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                                finally
                                                {
                                                    loading = false;
                                                    hideLoading();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener()
                                        {
                                            @Override
                                            public final void onErrorResponse(VolleyError error)
                                            {
                                                loading = false;
                                                hideLoading();
                                                // isAdded guards getActivity and getText, which need
                                                // an attached fragment.
                                                if(isAdded())
                                                {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }

                                ){
                                    @Override
                                    protected final Map<String, String> getParams()
                                    {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("apiVersion", App.getInstance().apiVersion);
                                        params.put("clientId", "YOUR_CLIENT_ID");
                                        params.put("accountId", Long.toString(App.getInstance().accountId));
                                        params.put("accessToken", App.getInstance().accessToken);
                                        params.put("allowPhotosComments", Integer.toString(photosCommentsSetting));

                                        return params;
                                    }

                                };

                                App.getInstance().addToRequestQueue(jsonObjReq);
                            }
                            else
                            {
                                Toast.makeText(fragment.getActivity().getApplicationContext(),
                                        fragment.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                            }

                        }
                        return true;
                    }
                }
        );

        // Same flow as the comments switch, but with setAllowMessagesUrl, the allowMessages key
        // and setAllowMessages for the reply.
        messagesPref = (SwitchPreference) getPreferenceManager().findPreference("allowMessages");
        messagesPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        if(newValue instanceof Boolean)
                        {
                            final boolean enable = (Boolean)newValue;

                            if(enable)
                            {
                                messagesSetting = 1;
                            }
                            else
                            {
                                messagesSetting = 0;
                            }

                            if(App.getInstance().isNetworkAvailable())
                            {
                                loading = true;
                                showLoading();

                                JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                                        setAllowMessagesUrl,
                                        new Response.Listener<JSONObject>()
                                        {
                                            @Override
                                            public final void onResponse(JSONObject response)
                                            {
                                                try
                                                {
                                                    if(response.getBoolean("error") == false)
                                                    {
                                                        // The reply's allowMessages replaces the cached App
                                                        // value and the switch state.
                                                        App.getInstance().allowMessages = response.getInt("allowMessages");
                                                        setAllowMessages(App.getInstance().allowMessages);
                                                    }
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                                finally
                                                {
                                                    loading = false;
                                                    hideLoading();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener()
                                        {
                                            @Override
                                            public final void onErrorResponse(VolleyError error)
                                            {
                                                loading = false;
                                                hideLoading();
                                                if(isAdded())
                                                {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }

                                ){
                                    @Override
                                    protected final Map<String, String> getParams()
                                    {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("apiVersion", App.getInstance().apiVersion);
                                        params.put("clientId", "YOUR_CLIENT_ID");
                                        params.put("accountId", Long.toString(App.getInstance().accountId));
                                        params.put("accessToken", App.getInstance().accessToken);
                                        params.put("allowMessages", Integer.toString(messagesSetting));

                                        return params;
                                    }

                                };

                                App.getInstance().addToRequestQueue(jsonObjReq);
                            }
                            else
                            {
                                Toast.makeText(fragment.getActivity().getApplicationContext(),
                                        fragment.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                            }

                        }
                        return true;
                    }
                }
        );


        // Initial switch states come from the values cached in App, so the screen first shows the
        // last known server values. Any cached value other than 1 shows as off.
        setAllowComments(App.getInstance().allowComments);
        setAllowPhotosComments(App.getInstance().allowPhotosComments);
        setAllowMessages(App.getInstance().allowMessages);


    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        // The dialog belongs to the view's activity, so it is dismissed here. The loading flag is
        // left as is, so a recreated view can show the dialog again.
        hideLoading();
    }
    @Override
    public final void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Read back in onActivityCreated to decide whether to reopen the dialog.
        bundle.putBoolean("loading", loading);

    }
}
