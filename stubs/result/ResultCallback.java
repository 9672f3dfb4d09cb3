// Stand-in for androidx.activity.result ActivityResultCallback.
package result;

public interface ResultCallback {
    void onActivityResult(Object result);
}
