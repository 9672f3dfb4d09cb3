// Stand-in for androidx.core ContextCompat.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        // Unlike androidx, which throws on a null permission, this stub passes it straight on.
        return context.checkSelfPermission(permission);
    }
}
