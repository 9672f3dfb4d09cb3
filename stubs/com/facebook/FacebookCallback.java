// Stand-in for the Facebook SDK FacebookCallback.
package com.facebook;

/**
 * Receives the outcome of a Facebook login.
 */
public interface FacebookCallback {
    void onSuccess(Object result);

    void onCancel();

    void onError(FacebookException error);
}
