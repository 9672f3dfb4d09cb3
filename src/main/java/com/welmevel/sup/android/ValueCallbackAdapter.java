package com.welmevel.sup.android;

import android.webkit.ValueCallback;

/**
 * ValueCallback that dispatches a JavaScript result according to
 * {@link #callbackType}:
 * <ul>
 *   <li>{@code 0} — {@link #target} is a {@link SupMainActivity}; the string
 *       result is passed to {@code applyClientLanguage}.</li>
 *   <li>any other value — the Helpshift web chat role, kept in
 *       ValueCallbackAdapter.unbuilt.java, out of the build.</li>
 * </ul>
 */
public final class ValueCallbackAdapter implements ValueCallback {

    public final int callbackType;
    public final Object target;

    /**
     * @param target the object this adapter dispatches to; its type must match
     *               {@code callbackType}
     * @param callbackType 0 for a {@link SupMainActivity} target
     */
    public ValueCallbackAdapter(Object target, int callbackType) {
        this.callbackType = callbackType;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (callbackType) {
            case 0:
                // The target must be a SupMainActivity and the value a String, or these casts
                // throw ClassCastException.
                SupMainActivity.applyClientLanguage(((SupMainActivity) this.target), (String) value);
                return;
        }
    }
}
