// Stand-in for androidx.appcompat AppCompatActivity.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.t0_2;

import java.util.ArrayList;
import java.util.List;

import result.ResultCallback;

/**
 * An Activity that hands permission results to the launchers registered on it.
 */
public class AppCompatActivity extends Activity {
    private final List<f.b_2> launchers = new ArrayList<>();

    public final f.b_2 registerForActivityResult(t0_2 contract, ResultCallback callback) {
        f.b_2 launcher = new f.b_2(this, contract, callback, launchers.size());
        launchers.add(launcher);
        return launcher;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int index = requestCode - f.b_2.REQUEST_CODE_BASE;
        if (index >= 0 && index < launchers.size()) {
            launchers.get(index).deliver(grantResults);
        }
    }
}
