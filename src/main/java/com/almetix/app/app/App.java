/*
 * Application subclass that keeps the signed-in account's session in memory, stores it in a
 * private SharedPreferences file, and talks to the account server through one lazily created
 * Volley queue. onCreate sets the static instance and preferences, restores the session with
 * loadSession, then tries updateLocation, so getInstance returns null before onCreate runs. Server
 * replies pass through applyAccountJson, which fills the public account fields, writes the
 * credentials back to preferences and queues follow-up requests. An accountId of 0 marks the
 * signed-out state, and a latitude and longitude of 0.0 mark an unknown position; several request
 * methods check these before sending.
 */
package com.almetix.app.app;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.util.BitmapLruCache;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.LocationTracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application implements ApiUrls {

    /**
     * Also the tag set on each request queued through addToRequestQueue.
     */
    public final static String TAG = App.class.getSimpleName();

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Set in onCreate; the request and listener classes below read session values through
     * getInstance rather than through their own app field.
     */
    private static App instance;

    /**
     * The reg id and place names start empty, and their getters turn a null back into an empty
     * string, so callers never see null from them.
     */
    private String username, gcmRegId = "", countryName = "", locality = "", adminArea = "";

    public String lowPhotoUrl;

    /**
     * errorCode keeps the last error_code seen by applyAccountJson, even when that call then
     * returns false.
     */
    public int accountState, errorCode, admob;
    /**
     * 0 means no signed-in account; loadSession reads it from preferences, and applyAccountJson
     * and clearSession write it back.
     */
    public long accountId;
    /**
     * Sent with accountId as the credentials of each authenticated request; loadSession defaults
     * it to an empty string.
     */
    public String accessToken;

    public boolean usesGooglePhoto;

    public SharedPreferences preferences;
    private LocationTracker locationHelper;

    /**
     * Together with longitude, 0.0 means no known position: applyAccountJson only takes the
     * server's coordinates, and refreshAccount only sends its request, while both are 0.0.
     */
    private Double latitude = 0.0;
    public Double longitude = 0.0;

    public int pendingCount = 0;

    /**
     * Sent as the apiVersion parameter by every getParams in this class.
     */
    public String apiVersion = "v1.4.1";

    public String coverUrl;
    public int balance;
    public int verify;
    private String phone;
    private String googleId = "";
    public String facebookId = "";

    public int allowComments;
    public int allowPhotosComments;
    public int allowMessages;
    public int allowLikesGcm;
    public int allowCommentsGcm;
    public int allowFollowersGcm;
    private int allowGiftsGcm;
    public int allowMessagesGcm;
    public int allowCommentReplyGcm;
    /**
     * Filled from the account JSON; messagesCount is later overwritten by the settings request
     * queued in applyAccountJson.
     */
    public int notificationsCount = 0;
    public int messagesCount = 0;
    private int guestsCount = 0;
    public String fullName;
    private int ghost;
    private int dueYear;
    private int dueMonth;
    private int dueDay;
    private int childYear;
    private int childMonth;
    private int childDay;

    public boolean usesFacebookPhoto;

    public App() {}

    /**
     * synchronized only guards this read; the field itself is assigned once in onCreate.
     */
    public static synchronized App getInstance() {
        return instance;
    }

    /**
     * Returns a value from 10000 to 29999: r is 1 or 2, so q is 10000 or 20000, plus s from 0 to
     * 9999; for example r = 2 and s = 437 gives 20437.
     */
    public static int randomShortId() {
        // Seeded from the clock, so two calls in the same millisecond produce the same value.
        Random generator = new Random( System.currentTimeMillis() );
        int r = 1 + generator.nextInt(2); // a small random number
        int q = r * 10000;
        int s = generator.nextInt(10000);
        s += q;
        return s;
    }

    /**
     * Same scheme one digit wider, giving 100000 to 299999; for example r = 1 and s = 42 gives
     * 100042.
     */
    public static int randomLongId() {
        Random generator = new Random( System.currentTimeMillis() );
        int r = 1 + generator.nextInt(2); // a small random number
        int q = r * 100000;
        int s = generator.nextInt(100000);
        s += q;
        return s;
    }

    public static void doNothing() {
    }

    /**
     * Builds a new Typeface from the asset on every call; nothing is cached here.
     */
    public static Typeface loadFont(Context con) {
        return Typeface.createFromAsset(con.getAssets(), "font/ufonts.otf" );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The defaults apply until fetched values are activated, so before any successful fetch
        // force_update_required reads as true for AppHelper.check.
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("force_update_required", true);
        defaults.put("force_update_current_version", "1.4.1");
        defaults.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.almetix.app");
        remoteConfig.setDefaults(defaults, "configns:firebase");
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "remote config is fetched.");
                    // Makes the fetched values visible to later getBoolean and getString calls;
                    // without it only the defaults above would be read.
                    remoteConfig.activateFetched();
                }
            }
        });

        // instance and preferences must be set before loadSession and updateLocation: loadSession
        // reads preferences, and updateLocation calls getInstance().isNetworkAvailable().
        instance = this;
        preferences = getSharedPreferences( getString(R.string.settings_file), Context.MODE_PRIVATE);

        loadSession();
        updateLocation();
    }

    /**
     * Created on first use with the application context, so the queue is not tied to any activity.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public final String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A null username is replaced by an empty string and stored, so later reads skip the check.
     */
    public final String getUsername() {
        if(username == null) {username = "";}
        return this.username;
    }

    public final String getFullName() {
        if(fullName == null) {fullName = "";}
        return this.fullName;
    }

    public final String getLowPhotoUrl() {
        if (lowPhotoUrl == null) {lowPhotoUrl = "";}
        return lowPhotoUrl;
    }

    public final String getCountryName() {
        if (countryName == null) {countryName = "";}
        return this.countryName;
    }

    public final String getLocality() {
        if(locality == null) {locality = "";}
        return this.locality;
    }

    public final String getAdminArea() {
        if(adminArea == null) {adminArea = "";}
        return this.adminArea;
    }

    /**
     * Returns true only when the reply has error set to false and an account array, and every key
     * read below is present; the session is then persisted and follow-up requests queued.
     */
    public  final Boolean applyAccountJson( JSONObject jResponse ) {
        try {
            JSONArray jArray;
            JSONObject jObj;

            // Recorded before the error checks, so a failed reply still leaves its code here for
            // callers.
            if (jResponse.has("error_code")) {errorCode = jResponse.getInt("error_code");}

            // A reply without an error key counts as a failure, just like error set to true.
            if (!jResponse.has("error")) {return false;}

            if (jResponse.getBoolean("error")) {return false;}

            if (!jResponse.has("account")) {return false;}
            jArray = jResponse.getJSONArray("account");

            // With an empty array the account fields stay as they were, but accountId and
            // accessToken are still read and saved below.
            if (jArray.length()>0) {
                jObj = (JSONObject) jArray.get(0);

                // Any missing key throws JSONException and the method returns false, but the
                // fields already assigned keep their new values.
                this.username = jObj.getString("username");
                this.fullName = jObj.getString("fullname");
                this.accountState = jObj.getInt("state");
                this.admob = jObj.getInt("admob");
                this.ghost = jObj.getInt("ghost");

                this.verify = jObj.getInt("verify");
                this.balance = jObj.getInt("balance");

                this.facebookId = jObj.getString("fb_id");
                this.googleId = jObj.getString("gl_id");

                this.allowComments = jObj.getInt("allowComments");
                this.allowPhotosComments = jObj.getInt("allowPhotosComments");
                this.allowMessages = jObj.getInt("allowMessages");
                this.allowLikesGcm = jObj.getInt("allowLikesGCM");
                this.allowCommentsGcm = jObj.getInt("allowCommentsGCM");
                this.allowFollowersGcm = jObj.getInt("allowFollowersGCM");
                this.allowGiftsGcm = jObj.getInt("allowGiftsGCM");
                this.allowMessagesGcm = jObj.getInt("allowMessagesGCM");
                this.allowCommentReplyGcm = jObj.getInt("allowCommentReplyGCM");

                this.lowPhotoUrl = jObj.getString("lowPhotoUrl");
                this.coverUrl = jObj.getString("coverUrl");

                this.phone = jObj.getString("phone");

                notificationsCount = jObj.getInt("notificationsCount");
                messagesCount = jObj.getInt("messagesCount");
                guestsCount = jObj.getInt("guestsCount");

                // A position already known on the device wins; server coordinates are only used
                // while both values are 0.0.
                if (getInstance().getLatitude() == 0.0 && getInstance().longitude == 0.0) {
                    setLatitude(jObj.getDouble("lat"));
                    setLongitude(jObj.getDouble("lng"));
                }

                dueYear = jObj.getInt("dueYear");
                dueMonth = jObj.getInt("dueMonth");
                dueDay = jObj.getInt("dueDay");

                childYear = jObj.getInt("childYear");
                childMonth = jObj.getInt("childMonth");
                childDay = jObj.getInt("childDay");
            }

            // Read from the top level of the reply, not from the account object; a missing key
            // also ends in false.
            this.accountId=jResponse.getLong("accountId");
            this.accessToken=jResponse.getString("accessToken");

            // Each value gets its own editor and apply, so they are written one by one.
            preferences.edit().putLong(getString(R.string.settings_account_id), accountId).apply();
            preferences.edit().putString(getString(R.string.settings_account_username), getUsername()).apply();
            preferences.edit().putString(getString(R.string.settings_account_access_token), accessToken).apply();
            preferences.edit().putString(getString(R.string.settings_facebook_id), this.facebookId).apply();
            preferences.edit().putString(getString(R.string.settings_google_id), this.googleId).apply();
            preferences.edit().putString(getString(R.string.settings_account_lat), Double.toString(getLatitude())).apply();
            preferences.edit().putString(getString(R.string.settings_account_lng), Double.toString(longitude)).apply();

            // refresh messages count
            if (getInstance().isNetworkAvailable() && getInstance().accountId !=0) {
                // Follow-up request that refreshes only messagesCount from the account settings
                // endpoint.
                JsonObjectRequest request = new JsonObjectRequest(
                        accountSettingsUrl,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject resp) {

                                try {
                                    if (!resp.getBoolean("error")) {
                                        if (resp.has("messagesCount")) {
                                            getInstance().messagesCount = resp.getInt("messagesCount");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError err) {
                                err.printStackTrace();
                                // A network failure here shows a toast but leaves the session
                                // already applied above unchanged.
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        params.put("apiVersion", App.getInstance().apiVersion);
                        params.put("clientId", "YOUR_CLIENT_ID");
                        params.put("accountId", Long.toString(getInstance().accountId));
                        params.put("accessToken", getInstance().accessToken);

                        return params;
                    }
                };

                getInstance().addToRequestQueue(request);
            }

            // Sends a reg id stored earlier, since updateGcmRegId skips sending while no accountId
            // or accessToken is set.
            if (getGcmRegId().length() != 0) {
                updateGcmRegId(getGcmRegId());
            }

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final <T> void addToRequestQueue(Request<T> req) {
        // Every request queued here shares the TAG tag.
        req.setTag(TAG); // request tag
        getRequestQueue().add(req);
    }

    /**
     * Reads the device position, reports it to the server when signed in, then geocodes it; the
     * position is stored locally only when geocoding finds an address.
     */
    public final void updateLocation() {
        if (!getInstance().isNetworkAvailable())
            return;

        // A new tracker is built on every call, and its locationAvailable, latitude and longitude
        // fields are read right after construction.
        this.locationHelper = new LocationTracker(this);

        if (!this.locationHelper.locationAvailable) return;

        double lat = this.locationHelper.latitude;
        double lng = this.locationHelper.longitude;

        // The coordinates are sent before geocoding, so the server receives them even when the
        // lookup below finds nothing or fails.
        if (getInstance().isNetworkAvailable() && getInstance().accountId != 0) {
            JsonObjectRequest request = new JsonObjectRequest(
                    setGeoLocationUrl,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject resp) {

                            try {
                                resp.getBoolean("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("apiVersion", App.getInstance().apiVersion);
                    params.put("accountId", Long.toString(getInstance().accountId));
                    params.put("accessToken", getInstance().accessToken);
                    params.put("lat", Double.toString(lat));
                    params.put("lng", Double.toString(lng));

                    return params;
                }
            };

            getInstance().addToRequestQueue(request);
        }

        // Locale.ENGLISH makes the admin area, locality and country names come back in English.
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
        try {
            // getFromLocation runs synchronously on the caller's thread and asks for at most one
            // result.
            List<Address> listAddresses = geocoder.getFromLocation(lat, lng, 1);
            if(listAddresses != null && listAddresses.size() > 0){

                // Coordinates and place names are kept only when an address is found; a null or
                // empty list leaves all of them unchanged.
                getInstance().setLatitude(lat);
                getInstance().setLongitude(lng);

                preferences.edit().putString(getString(R.string.settings_account_lat), Double.toString(getLatitude())).apply();
                preferences.edit().putString(getString(R.string.settings_account_lng), Double.toString(longitude)).apply();

                getInstance().adminArea = listAddresses.get(0).getAdminArea();
                getInstance().locality = listAddresses.get(0).getLocality();
                getInstance().countryName = listAddresses.get(0).getCountryName();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the push reg id with the server when a session exists, and always keeps it in
     * gcmRegId.
     */
    public final void updateGcmRegId(final String regId) {

        if (this.accountId!=0 && this.accessToken.length()!=0) {

            JsonObjectRequest request = new JsonObjectRequest(
                    setGcmTokenUrl,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject resp) {

                            try {
                                resp.getBoolean("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("apiVersion", App.getInstance().apiVersion);
                    params.put("accountId", Long.toString(getInstance().accountId));
                    params.put("accessToken", getInstance().accessToken);
                    params.put("gcm_regId", regId);

                    return params;
                }
            };

            // Passed to Volley as a 0 ms initial timeout with 0 retries and a backoff multiplier
            // of 1.0, so a failed send is not repeated.
            int socketTimeout = 0;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);

            request.setRetryPolicy(policy); // retry policy
            getInstance().addToRequestQueue(request);
        }

        // Stored even when nothing was sent, so applyAccountJson can send it after a later
        // sign-in.
        this.gcmRegId = regId;
    }

    public final void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A connecting network also counts as available.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public final void logoutAccount() {
        if (getInstance().isNetworkAvailable() && getInstance().accountId !=0) {
            // Captured before clearSession runs below, because getParams is called later, once the
            // in-memory session has already been reset.
            final long logoutAccountId = getInstance().accountId;
            final String logoutAccessToken = getInstance().accessToken;
            JsonObjectRequest request = new JsonObjectRequest(
                    logOutUrl,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject resp) {
                            try {
                                resp.getBoolean("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            // Clears and reloads again on failure; the session was already cleared
                            // below when the request was queued.
                            getInstance().clearSession();
                            getInstance().loadSession();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("apiVersion", App.getInstance().apiVersion);
                    params.put("clientId", "YOUR_CLIENT_ID");

                    params.put("accountId", Long.toString(logoutAccountId));
                    params.put("accessToken", logoutAccessToken);

                    return params;
                }
            };

            getInstance().addToRequestQueue(request);
        }

        // The local session is cleared at once, whether or not a request was sent or succeeds;
        // loadSession then resets the in-memory fields from the cleared preferences.
        getInstance().clearSession();
        getInstance().loadSession();
    }

    public final void refreshAccount() {
        if (getInstance().isNetworkAvailable() && getInstance().accountId !=0) {
            // Runs only while no location is known.
            if(getInstance().getLatitude() == 0 && getInstance().longitude == 0) {
                // Unlike updateLocation, this request carries only the credentials and no
                // coordinates.
                JsonObjectRequest request = new JsonObjectRequest(
                        setGeoLocationUrl,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject resp) {

                                try {
                                    resp.getBoolean("error");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return;

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError err) {
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        params.put("apiVersion", App.getInstance().apiVersion);
                        params.put("accountId", Long.toString(getInstance().accountId));
                        params.put("accessToken", getInstance().accessToken);

                        return params;
                    }
                };

                getInstance().addToRequestQueue(request);
            }
        }
    }

    /**
     * Sends the stored session to the server and applies the account it answers with.
     */
    public final void authorize() {
        // A reply that applyAccountJson rejects and a network error both end in the same
        // network-error toast.
        addToRequestQueue(new AuthorizeRequest(this, authorizeUrl, new AuthorizeListener(this), new AuthorizeErrorListener(this)));
    }

    /**
     * Adds funds to the signed-in account; the balance the server answers becomes the local one.
     */
    public final void addFunds(int funds) {
        // A failed request is ignored, leaving balance unchanged.
        addToRequestQueue(new AddFundsRequest(this, addFundsUrl, new AddFundsListener(this), new AddFundsErrorListener(this), funds));
    }

    public final String getGcmRegId() {
        if (gcmRegId == null) {
            gcmRegId = "";
        }

        return this.gcmRegId;
    }

    public final ImageLoader getImageLoader() {
        // Called for its side effect of creating requestQueue, since the field is read directly
        // below.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
        }
        return imageLoader;
    }

    public final String getSetting(String name) {
        // A missing setting reads as an empty string.
        return preferences.getString(name, "");
    }

    public final void clearSetting(String name) {
        // Writes an empty string instead of removing the key, so getSetting cannot tell a cleared
        // setting from one never set.
        preferences.edit().putString(name, "").apply();
    }

    /**
     * Needs preferences to be set; missing values fall back to 0 or empty strings, which is the
     * signed-out state.
     */
    public final void loadSession() {
        accountId = preferences.getLong(getString(R.string.settings_account_id), 0);
        username = preferences.getString(getString(R.string.settings_account_username), "");
        accessToken = preferences.getString(getString(R.string.settings_account_access_token), "");
        facebookId = preferences.getString(getString(R.string.settings_facebook_id), "");
        googleId = preferences.getString(getString(R.string.settings_google_id), "");
        // Coordinates are stored as strings; the default parses to 0.0, while a stored non-numeric
        // string would throw NumberFormatException.
        setLatitude(Double.parseDouble(preferences.getString(getString(R.string.settings_account_lat), "0.000000")));
        setLongitude(Double.parseDouble(preferences.getString(getString(R.string.settings_account_lng), "0.000000")));
    }

    /**
     * The stored coordinates are not cleared, so the next loadSession keeps the last known
     * position.
     */
    public final void clearSession() {
        preferences.edit().putLong(getString(R.string.settings_account_id), 0).apply();
        preferences.edit().putString(getString(R.string.settings_account_username), "").apply();
        preferences.edit().putString(getString(R.string.settings_account_access_token), "").apply();
        preferences.edit().putString(getString(R.string.settings_facebook_id), "").apply();
        preferences.edit().putString(getString(R.string.settings_google_id), "").apply();
        preferences.edit().putString("localPhoto", "").apply();
        preferences.edit().putInt(getString(R.string.pinned_post_enabled), 0).apply();
    }

    public final int getPinnedPostSetting() {
        return preferences.getInt(getString(R.string.pinned_post_enabled), 0);
    }

    /**
     * Writes the bitmap as PNG into the private imageDir directory under the fixed name
     * profile.jpg, replacing any earlier file; errors are only logged.
     */
    public final String saveProfilePhoto(Bitmap ImageBitmap) {
        String fileName = "profile.jpg";
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File path = new File(directory, fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            ImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns the directory, not the file path, because loadProfileBitmap takes the directory
        // and appends profile.jpg itself.
        return directory.getAbsolutePath();
    }

    /**
     * Returns null when the file is missing, since FileNotFoundException is an IOException, or
     * when BitmapFactory cannot decode it.
     */
    public static Bitmap loadProfileBitmap(String fname) {
        Bitmap b = null;
        try {
            File f = new File(fname, "profile.jpg");
            FileInputStream in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }

    public final void saveLocalPhoto(String uri) {
        // clearSession resets this key to an empty string on logout.
        preferences.edit().putString("localPhoto", uri).apply();
    }

    public final String loadLocalPhoto() {
        return preferences.getString("localPhoto", "");
    }

    /**
     * Whatever the null check does, the field ends up holding value.
     */
    private void setLatitude(Double value) {
        if (this.latitude == null) {

            latitude = 0.0 ;
        }
        this.latitude = value;
    }

    public final Double getLatitude() {
        // A null latitude is replaced by 0.0, meaning unknown, before it is returned.
        if (this.latitude == null) {
            this.latitude = 0.0 ;
        }
        return this.latitude;
    }

    private void setLongitude(Double value) {
        if(this.longitude == null) this.longitude = 0.0 ;
        this.longitude = value;
    }

    /**
     * getParams reads the session through App.getInstance when Volley builds the body, so it sends
     * the values current at send time, including the stored reg id.
     */
    private static final class AuthorizeRequest extends JsonObjectRequest
    {
        final App app;

        public AuthorizeRequest(App app, final String url, final Response.Listener responseListener, final Response.ErrorListener errorListener)
        {
            super(url, responseListener, errorListener);
            this.app = app;
        }

        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String> map = new HashMap<>();
            map.put("apiVersion", App.getInstance().apiVersion);
            map.put("clientId", "YOUR_CLIENT_ID");
            map.put("accountId", Long.toString(App.getInstance().accountId));
            map.put("accessToken", App.getInstance().accessToken);
            map.put("gcm_regId", App.getInstance().getGcmRegId());

            return map;
        }
    }

    private static final class AuthorizeListener implements Response.Listener<JSONObject>
    {
        final App app;

        public AuthorizeListener(App app)
        {
            super();
            this.app = app;
        }

        @Override
        public void onResponse(JSONObject jsonobject)
        {
            // applyAccountJson does all the work; this listener only reports a false result.
            if(!App.getInstance().applyAccountJson(jsonobject))
            {
                Toast.makeText(app.getApplicationContext(), app.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static final class AuthorizeErrorListener implements Response.ErrorListener
    {
        final App app;

        public AuthorizeErrorListener(App app)
        {
            super();
            this.app = app;
        }

        @Override
        public void onErrorResponse(VolleyError volleyerror)
        {
            Toast.makeText(app.getApplicationContext(), app.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Carries the amount in its own funds field because getParams builds the parameters later,
     * when the request is sent.
     */
    private static final class AddFundsRequest extends JsonObjectRequest
    {
        final App app;
        final int funds;

        /**
         * amount is the funds value placed in the request parameters.
         */
        public AddFundsRequest(App app, final String url, final Response.Listener responseListener, final Response.ErrorListener errorListener, int amount)
        {
            super(url, responseListener, errorListener);
            this.app = app;
            funds = amount;
        }

        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String> map = new HashMap<>();
            map.put("apiVersion", App.getInstance().apiVersion);
            map.put("clientId", "YOUR_CLIENT_ID");
            map.put("accountId", Long.toString(App.getInstance().accountId));
            map.put("accessToken", App.getInstance().accessToken);
            map.put("funds", Integer.toString(funds));

            return map;
        }
    }

    private static final class AddFundsListener implements Response.Listener<JSONObject>
    {
        final App app;

        public AddFundsListener(App app)
        {
            super();
            this.app = app;
        }

        @Override
        public void onResponse(JSONObject jsonobject)
        {
            try
            {
                // The balance changes only when error is false and a balance key is present; a
                // reply without an error key throws and is only logged.
                if(!jsonobject.getBoolean("error") && jsonobject.has("balance"))
                {
                    App.getInstance().balance = jsonobject.getInt("balance");
                }
            }
            catch(JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }
        }
    }

    private static final class AddFundsErrorListener implements Response.ErrorListener
    {
        final App app;

        public AddFundsErrorListener(App app)
        {
            super();
            this.app = app;
        }

        /**
         * Failures are ignored: no toast is shown and balance is left as it was.
         */
        @Override
        public void onErrorResponse(VolleyError volleyerror)
        {
        }
    }
}
