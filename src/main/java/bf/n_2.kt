package bf

import com.doradogames.conflictnations.worldwar3.R
import com.welmevel.sup.android.GoogleSignInHelper
import com.welmevel.sup.android.MainActivity

/**
 * The Facebook login callback (kind 9): data is the GoogleSignInHelper that started the login.
 * Each outcome counts its login step, as the Google sign-in result does; a success also loads the
 * SSO URL with the login's access token. The other roles of this class stay in n_2.unbuilt.kt,
 * out of the build.
 */
class n_2(
    var data: Any?,
    val kind: Int
) : com.facebook.FacebookCallback {

    override fun onSuccess(result: Any?) {
        val helper = data as GoogleSignInHelper
        helper.analytics.trackLogin("facebook", "success")
        val url = helper.getSsoUrl() + "&" + helper.activity.getDeepLinkParameters() + "&eID=sso&ref=facebookSignIn&titleID=" +
            (helper.appConfig.target as MainActivity).getString(R.string.title_id) + "&code=" + result
        helper.activity.postURLLoad(url)
    }

    override fun onCancel() {
        (data as GoogleSignInHelper).analytics.trackLogin("facebook", "cancel")
    }

    override fun onError(error: com.facebook.FacebookException) {
        val helper = data as GoogleSignInHelper
        helper.analytics.trackLogin("facebook", "error")
        helper.activity.recordException(error)
    }
}
