// Stand-in for the Facebook SDK's LoginManager (no Facebook service here). A login succeeds only
// for the Profile a test or a try handed in (Profile.setCurrentProfile) and opens a session for
// it; with no profile handed in, the login reports cancelled. logOut closes the session.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public final class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers at once, ignoring both arguments, unlike the SDK's login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            callback.onCancel();
            return;
        }
        AccessToken.setCurrentAccessToken(new AccessToken(profile.getId()));
        callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
