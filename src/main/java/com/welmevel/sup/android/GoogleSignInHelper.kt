/*
 * Sets up native Google and Facebook sign-in for the main activity and starts either flow on
 * request. All setup happens in the constructor, and only when the settings' busy flag is set: it
 * creates an access-token tracker, a callback manager holding the Facebook login callback, and a
 * Google sign-in client. The login methods only start the flows, so they rely on that setup;
 * loginGoogle throws on the !! when signInClient was never built. getSsoUrl stands apart and
 * rewrites the activity's base URL for the SSO redirect domain.
 */
package com.welmevel.sup.android

import android.content.IntentFilter
import android.text.TextUtils
import app.callback.MultiCallbackHandler
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.cache.EventLogger
import com.doradogames.conflictnations.worldwar3.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class GoogleSignInHelper(
    @JvmField val activity: MainActivity,
    @JvmField val appConfig: MultiCallbackHandler,
    @JvmField val analytics: Analytics,
    facebookSettings: SocialLoginSettings,
    bridgeCommander: EventLogger
) {
    companion object {
        const val DEFAULT_CODE = 0
        /**
         * Passed to startActivityForResult so the Google sign-in result can be told apart from
         * other activity results.
         */
        const val GOOGLE_SIGN_IN_REQUEST_CODE = 12349001
    }

    @JvmField
    var accessTokenTracker: QueueData? = null

    @JvmField
    var callbackManager: com.facebook.internal.h_2? = null

    @JvmField
    var signInClient: GoogleSignInClient? = null

    /**
     * Replaces every occurrence of the domain string in the base URL with the SSO redirect domain;
     * if any of the three strings is null or empty, the base URL comes back unchanged. Throws
     * ClassCastException if appConfig.target is not a MainActivity.
     */
    fun getSsoUrl(): String? {
        val baseURL = this.activity.baseURL
        val mainActivity: AppCompatActivity = appConfig.target as MainActivity
        val domain = mainActivity.resources.getString(R.string.domain_name)
        val ssoDomain = mainActivity.resources.getString(R.string.sso_redirect_domain_name)
        return if (!TextUtils.isEmpty(baseURL) && !TextUtils.isEmpty(domain) &&
            !TextUtils.isEmpty(ssoDomain)) baseURL.replace(domain, ssoDomain) else baseURL
    }

    /**
     * Opens Google's sign-in; its result comes back to SupMainActivity.onActivityResult.
     */
    fun loginGoogle() {
        activity.startActivityForResult(signInClient!!.signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE)
    }

    /**
     * Opens the Facebook login; its result goes through callbackManager to the login callback.
     */
    fun loginFB() {
        com.facebook.login.LoginManager.getInstance().logIn(activity, emptyList())
    }

    init {
        // When busy is false nothing below runs, so callbackManager and signInClient stay null.
        if (facebookSettings.busy) {
            accessTokenTracker = QueueData(this)
            val tracker = accessTokenTracker!!
            // The flag keeps the receiver from being registered with the broadcast manager twice.
            if (!tracker.flag) {
                val filter = IntentFilter()
                filter.addAction("com.facebook.sdk.ACTION_CURRENT_ACCESS_TOKEN_CHANGED")
                (tracker.second as LocalBroadcastManager)
                    .registerReceiver(tracker.first as com.facebook.internal.d_2, filter)
                tracker.flag = true
            }
            callbackManager = com.facebook.internal.h_2()

            // Register the callback that handles the Facebook login response.
            val loginManager = com.facebook.login.LoginManager.getInstance()
            val manager = callbackManager
            val loginCallback = bf.n_2(this, 9)
            if (manager == null) {
                throw com.facebook.FacebookException("Unexpected CallbackManager, please use the provided Factory.")
            }
            val requestCode = com.facebook.FacebookSdk.getCallbackRequestCodeOffset()
            val callback = com.facebook.login.v_2(loginManager, loginCallback)
            // The login callback is stored under the Facebook SDK request code offset.
            manager.a.put(requestCode, callback)

            // Google sign in configuration.
            val gso =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode((appConfig.target as MainActivity).getString(R.string.google_sso_client_id))
                    .requestEmail()
                    .build()
            // The options ask for the email and a server auth code for the configured client id;
            // loginGoogle takes this client's sign-in intent.
            signInClient = GoogleSignIn.getClient(activity, gso)
        }
    }
}
