package com.welmevel.sup.android;

import android.webkit.ValueCallback;

import app.webchat.WebChatFragment;

import com.helpshift.activities.HSMainActivity;

import logging.LogHelper;

/**
 * ValueCallback that dispatches a JavaScript result according to
 * {@link #callbackType}:
 * <ul>
 *   <li>{@code 0} — {@link #target} is a {@link SupMainActivity}; the string
 *       result is passed to {@code setLanguageFromClientJson}.</li>
 *   <li>any other value — {@link #target} is a {@link WebChatFragment}; the
 *       result is read as a boolean back-press decision for its host
 *       {@link HSMainActivity}.</li>
 * </ul>
 */
public final class ValueCallbackAdapter implements ValueCallback {

    public final int callbackType;
    public final Object target;

    /**
     * @param target the object this adapter dispatches to; its type must match
     *               {@code callbackType}
     * @param callbackType 0 for a {@link SupMainActivity} target, any other
     *                     value for a {@link WebChatFragment} target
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
                SupMainActivity.setLanguageFromClientJson(((SupMainActivity) this.target), (String) value);
                return;
            default:
                WebChatFragment chatFragment = (WebChatFragment) this.target;
                String result = (String) value;
                // No separator is added, so the result is appended directly after "webchat".
                LogHelper.log(null, "HSChatFragment", "Back press handle from webchat" + result);
                HSMainActivity host = chatFragment.hostActivity;
                // Once the fragment has no host, the result is dropped.
                if (host != null) {
                    // parseBoolean is true only for "true" in any case. Null or any other text,
                    // including a quoted "\"true\"", gives false.
                    host.G(Boolean.parseBoolean(result));
                    return;
                }
                return;
        }
    }
}
