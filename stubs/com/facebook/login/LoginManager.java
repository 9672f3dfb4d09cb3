// Stand-in for the Facebook SDK LoginManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The login manager: logIn opens the login screen, whose result comes back to the activity under
 * the login request code.
 */
public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, FacebookSdk.getCallbackRequestCodeOffset());
    }
}
