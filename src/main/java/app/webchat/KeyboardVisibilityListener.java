/*
 * Detects when the on-screen keyboard appears or disappears on each global layout pass, and tells
 * the fragment only when that state flips. It measures how much of the root view's height lies
 * below the visible display frame. The last result is kept in the fragment's keyboardVisible field
 * so that repeated layouts do not resend it.
 */
package app.webchat;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final HelpCenterFragment fragment;

    public KeyboardVisibilityListener(HelpCenterFragment fragment) {
        this.fragment = fragment;
    }

    public final void onGlobalLayout() {
        HelpCenterFragment helpCenterFragment = this.fragment;
        // Does nothing until the fragment has a root layout, so the stored state stays as it was.
        if (helpCenterFragment.rootLayout != null) {
            Rect rect = new Rect();
            helpCenterFragment.rootLayout.getWindowVisibleDisplayFrame(rect);
            int height = helpCenterFragment.rootLayout.getRootView().getHeight();
            // Example: a root height of 2000 with a visible bottom of 1200 hides 800 pixels, which
            // is above the 300-pixel threshold, so the keyboard counts as shown.
            int hiddenHeight = height - rect.bottom;
            // The keyboard counts as shown when it covers more than 15% of the root view.
            boolean keyboardVisible = ((double) hiddenHeight) > ((double) height) * 0.15d;
            if (keyboardVisible != helpCenterFragment.keyboardVisible) {
                helpCenterFragment.sendKeyboardState(keyboardVisible);
            }
            helpCenterFragment.keyboardVisible = keyboardVisible;
        }
    }
}
