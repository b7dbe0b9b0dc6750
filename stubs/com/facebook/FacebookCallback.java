// Stand-in for the Facebook SDK's FacebookCallback: how a Facebook login ends.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    /**
     * No onError here, unlike the SDK's interface, which also declares onError(FacebookException).
     */
    void onCancel();
}
