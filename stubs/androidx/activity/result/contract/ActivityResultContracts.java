// Stand-in for androidx.activity.result.contract ActivityResultContracts.
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    /**
     * Asks for one runtime permission.
     */
    public static final class RequestPermission {
    }
}
