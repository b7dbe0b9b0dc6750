// Stand-in for the Facebook SDK's Profile: the Facebook user a test (or a try of the app) hands
// in with setCurrentProfile; the LoginManager stand-in signs in only this profile. Its picture is
// on the API stand-in's host, which serves every image as a placeholder.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile current;

    private final String id;
    private final String firstName;
    private final String name;
    private final String email;

    public Profile(String id, String firstName, String name, String email) {
        this.id = id;
        this.firstName = firstName;
        this.name = name;
        this.email = email;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return name;
    }

    /**
     * The SDK's Profile has no getEmail; this stub adds one.
     */
    public String getEmail() {
        return email;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://service.example/img/facebook/" + id + ".png?width=" + width + "&height=" + height);
    }
}
