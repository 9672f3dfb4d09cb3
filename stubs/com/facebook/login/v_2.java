// Stand-in for the Facebook SDK login result handler (name as the app calls it).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.g_2;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Reads the login screen's result: an "access_token" extra means logged in, a cancelled result
 * means cancelled, anything else failed.
 */
public final class v_2 implements g_2 {
    public final LoginManager loginManager;
    public final Object callback;

    public v_2(LoginManager loginManager, Object callback) {
        this.loginManager = loginManager;
        this.callback = callback;
    }

    @Override
    public void a(int resultCode, Intent data) {
        FacebookCallback loginCallback = (FacebookCallback) callback;
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            loginCallback.onSuccess(token);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else {
            loginCallback.onError(new FacebookException("Login failed with result " + resultCode));
        }
    }
}
