// Stand-in for androidx.activity.result.contract ActivityResultContracts.
package androidx.fragment.app;

/**
 * An activity-result contract; kind 2 asks for one runtime permission.
 */
public final class t0_2 {
    public final int kind;

    public t0_2(int kind) {
        this.kind = kind;
    }
}
