/*
 * Runnable whose mode picks one of two actions on a ProductConfigManager. Mode 0 posts a support
 * notification that opens HSDebugActivity with a prompt to share debug logs, and any other mode
 * refreshes a HelpCenterFragment held weakly in the host's fileDownloader field.
 */
package app.tasks;

import ads.payload.ProductConfigManager;

import ui.HelpCenterFragment;

import com.helpshift.activities.HSDebugActivity;

import java.lang.ref.WeakReference;

public final class DebugLogShareTask implements Runnable {
    public final int mode;
    public final ProductConfigManager host;

    public DebugLogShareTask(ProductConfigManager host, int i) {
        this.mode = i;
        this.host = host;
    }

    @Override public final void run() {
        switch (mode){
            default:
                WeakReference weakRef = (WeakReference) host.fileDownloader;
                // Both the reference and its referent may be null, so a collected fragment is
                // skipped silently.
                if (weakRef != null) {
                    HelpCenterFragment frag = (HelpCenterFragment) weakRef.get();
                    if (frag != null) {
                        frag.refresh();
                    }
                }
                break;
            case 0:
                host.showSupportNotification(HSDebugActivity.class, "Helpshift Debugger: Tap to share debug logs");
                break;
        }
    }
}
