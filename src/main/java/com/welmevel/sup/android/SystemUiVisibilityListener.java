/*
 * Restores the activity's stored system-UI flags on the decor view whenever a visibility change
 * reports the fullscreen flag cleared. Changes that keep fullscreen set do nothing.
 */
package com.welmevel.sup.android;

import android.view.View;

/**
 * Re-applies the activity's system-bar flags whenever the system UI leaves
 * full-screen mode.
 */
public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final SupMainActivity activity;
    public final View decorView;

    public SystemUiVisibilityListener(SupMainActivity activity, View decorView) {
        this.activity = activity;
        this.decorView = decorView;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // For example, visibility 0 (bars shown) masks to 0, so the activity's flags are applied
        // again.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            this.decorView.setSystemUiVisibility(this.activity.removeNavBarFlags);
        } else {
            int unused = SupMainActivity.NO_FLAGS;
        }
    }
}
