// Stand-in for androidx.activity.result ActivityResultLauncher.
package f;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.fragment.app.t0_2;

import result.ResultCallback;

/**
 * An activity-result launcher: a() asks for the permission given as input, and the answer comes
 * back to the callback as a Boolean.
 */
public final class b_2 {
    public static final int REQUEST_CODE_BASE = 0x4000;

    private final Activity activity;
    private final t0_2 contract;
    private final ResultCallback callback;
    private final int index;

    public b_2(Activity activity, t0_2 contract, ResultCallback callback, int index) {
        this.activity = activity;
        this.contract = contract;
        this.callback = callback;
        this.index = index;
    }

    public void a(Object input, Object options) {
        activity.requestPermissions(new String[]{(String) input}, REQUEST_CODE_BASE + index);
    }

    public void deliver(int[] grantResults) {
        callback.onActivityResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
