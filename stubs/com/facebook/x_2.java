// Stand-in for the Facebook SDK FacebookCallback (name as the app calls it).
package com.facebook;

/**
 * Receives the outcome of a Facebook login.
 */
public interface x_2 {
    void onSuccess(Object result);

    void onCancel();

    void onError(Exception error);
}
