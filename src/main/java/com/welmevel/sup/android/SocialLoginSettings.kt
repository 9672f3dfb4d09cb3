package com.welmevel.sup.android

/**
 * The sign-in settings shared by Analytics, GoogleSignInHelper and GameModule: target is the app
 * configuration (MultiCallbackHandler), busy tells that this is the Android app build, where
 * Google and Facebook sign-in run natively. Its other roles stay in SocialLoginSettings.unbuilt.kt,
 * out of the build.
 */
public class SocialLoginSettings() {

    @JvmField
    var target: Any? = null

    @JvmField
    var busy: Boolean = false
}
