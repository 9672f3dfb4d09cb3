// Stand-in for Google Sign-In (play-services-auth).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The sign-in activity answers with an Intent: "serverAuthCode" holds the code of the signed-in
 * account; without it, "statusCode" tells why there is none (sign-in failed when absent).
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra("serverAuthCode");
        if (code != null) {
            return Tasks.forResult(new GoogleSignInAccount(code));
        }
        int status = data == null ? GoogleSignInStatusCodes.SIGN_IN_FAILED
                : data.getIntExtra("statusCode", GoogleSignInStatusCodes.SIGN_IN_FAILED);
        return Tasks.forException(new ApiException(status));
    }
}
