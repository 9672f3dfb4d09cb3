package bf

import com.welmevel.sup.android.GoogleSignInHelper

/**
 * The Facebook login callback (kind 9): data is the GoogleSignInHelper that started the login.
 * Each outcome counts its login step, as the Google sign-in result does. The other roles of this
 * class stay in n_2.unbuilt.kt, out of the build.
 */
class n_2(
    var data: Any?,
    val kind: Int
) : com.facebook.x_2 {

    override fun onSuccess(result: Any?) {
        (data as GoogleSignInHelper).facebookBridge.trackLogin("facebook", "success")
    }

    override fun onCancel() {
        (data as GoogleSignInHelper).facebookBridge.trackLogin("facebook", "cancel")
    }

    override fun onError(error: Exception) {
        val helper = data as GoogleSignInHelper
        helper.facebookBridge.trackLogin("facebook", "error")
        helper.activity.recordException(error)
    }
}
