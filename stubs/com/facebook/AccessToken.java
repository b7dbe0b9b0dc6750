// Stand-in for the Facebook SDK's AccessToken (no Facebook service here): the token of the
// Facebook session the LoginManager stand-in opened, or null.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String userId;

    /**
     * Takes only the user id; the SDK's constructor also needs the token string and app id.
     */
    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }
}
