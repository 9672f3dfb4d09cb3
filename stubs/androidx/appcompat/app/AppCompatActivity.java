// Stand-in for androidx.appcompat AppCompatActivity.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that hands permission results to the launchers registered on it.
 */
public class AppCompatActivity extends Activity {
    private final List<ActivityResultLauncher> launchers = new ArrayList<>();

    /**
     * Unlike androidx, which throws when registering after the activity has started, this stub
     * registers at any time and only for permission requests.
     */
    public final ActivityResultLauncher registerForActivityResult(ActivityResultContracts.RequestPermission contract,
            ActivityResultCallback callback) {
        ActivityResultLauncher launcher = new ActivityResultLauncher(this, contract, callback, launchers.size());
        launchers.add(launcher);
        return launcher;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int index = requestCode - ActivityResultLauncher.REQUEST_CODE_BASE;
        if (index >= 0 && index < launchers.size()) {
            launchers.get(index).deliver(grantResults);
        }
    }
}
