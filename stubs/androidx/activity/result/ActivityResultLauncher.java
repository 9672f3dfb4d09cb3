// Stand-in for androidx.activity.result ActivityResultLauncher.
package androidx.activity.result;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * An activity-result launcher: launch() asks for the permission given as input, and the answer
 * comes back to the callback as a Boolean.
 */
public final class ActivityResultLauncher {
    public static final int REQUEST_CODE_BASE = 0x4000;

    private final Activity activity;
    private final ActivityResultCallback callback;
    private final int index;

    public ActivityResultLauncher(Activity activity, ActivityResultContracts.RequestPermission contract,
            ActivityResultCallback callback, int index) {
        this.activity = activity;
        this.callback = callback;
        this.index = index;
    }

    public void launch(Object input, Object options) {
        activity.requestPermissions(new String[]{(String) input}, REQUEST_CODE_BASE + index);
    }

    public void deliver(int[] grantResults) {
        callback.onActivityResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
