// Stand-in for androidx.core ContextCompat.
package h0;

import android.content.Context;

public final class c_2 {
    private c_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
