package com.welmevel.sup.android;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.bridge.DispatchRunnable;
import app.registration.RegistrationStatus;
import app.util.CollectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native side of the JavaScript bridge to the embedded game WebView. Holds the
 * WebView reference and runs all native-to-JS calls on the WebView's thread.
 */
public final class WebViewBridge {

    /**
     * Set when the page reports onClientReady, cleared when a page starts loading.
     */
    public boolean clientReady = false;
    public final MainActivity activity;
    /**
     * Stays null until a WebView is attached. Until then every evaluateJavascript call is silently
     * dropped.
     */
    public WebView webView;

    /**
     * The logger argument is not kept.
     */
    public WebViewBridge(MainActivity activity, AppLogger logger) {
        this.activity = activity;
    }

    // ── Internal helpers ─────────────────────────────────────────────

    /**
     * Wrap a raw JS snippet in a try/catch IIFE that logs the error and routes
     * it to {@code window.onException} (or the iframe's one, if present).
     */
    public static String wrapWithErrorHandler(String script) {
        // The snippet runs inside a function, so a "return" in it becomes the evaluation result. A
        // JS exception yields no value and is reported through onException instead.
        return CollectionUtils.join(
                "(function() { try {",
                script,
                "  } catch (e) {    console.error(e.message);    if (window.onException) {      window.onException(new Error(e.message));    } else if (window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.onException) {      window.iframe.contentWindow.onException(new Error(e.message));    }  }})();");
    }

    /**
     * Call a function on {@code window.iframe.contentWindow.hup.nativeAppInterface}.
     * Optionally pass a single argument expression (use {@code null} for no args).
     * The result is delivered to {@code callback} (or nobody, if null).
     */
    public final void callNativeAppInterface(String functionName, String arg, ValueCallback callback) {
        // Null-safe chain: short-circuits if any link is missing.
        String chain = "window.iframe && window.iframe.contentWindow && "
                + "window.iframe.contentWindow.hup && "
                + "window.iframe.contentWindow.hup.nativeAppInterface && "
                + "window.iframe.contentWindow.hup.nativeAppInterface.";
        // functionName is appended as raw source, so it must be a plain identifier.
        String script = chain.concat(functionName);
        if (arg != null) {
            // arg is inserted verbatim as a JS expression. A string must already be quoted, for
            // example JSONObject.quote("x") gives "\"x\"".
            script = script + CollectionUtils.join("(", arg, ");");
        } else {
            script = script + "();";
        }
        // If any link in the && chain is missing, the expression returns that falsy link and the
        // call is skipped without an error.
        evaluateJavascript(wrapWithErrorHandler("return " + script), callback);
    }

    /**
     * Runs {@code script} in the WebView by posting it to the WebView's thread.
     * Does nothing while no WebView is attached.
     *
     * @param script JavaScript source, evaluated as given.
     * @param callback receives whatever the JS returned; may be null.
     */
    public final void evaluateJavascript(final String script, final ValueCallback callback) {
        if (webView != null) {
            // Posting moves the evaluation onto the WebView's thread, so callers may be on any
            // thread.
            webView.post(new DispatchRunnable(this, script, callback, 26));
        }
    }

    /**
     * Records the exception and, once the game client is ready ({@link #clientReady}), forwards
     * its message and stack trace to the game as a JS string.
     */
    public final void reportJavaException(Throwable throwable) {
        // Recording happens even before the client is ready; only the forwarding to JS is gated.
        this.activity.recordException(throwable);
        String message = throwable.getMessage();
        StackTraceElement[] stackTrace = throwable.getStackTrace();

        if (!this.clientReady) {
            return;
        }

        // Example result: "---- android app exception ---- boom a.B.c(B.java:1) a.D.e(D.java:2) ".
        StringBuilder errorString = CollectionUtils.joinToBuilder("---- android app exception ---- ",
                message, " ");

        for (StackTraceElement line : stackTrace) {
            errorString.append(line.toString());
            errorString.append(" ");
        }

        // Quoting makes the text one JS string literal, so quotes or newlines in the trace cannot
        // break the script.
        callNativeAppInterface("onJavaException", JSONObject.quote(errorString.toString()), null);
    }
    // ── Public outgoing-message API ─────────────────────────────────


    public final void sendSoundError(int soundErrorCode, String errorMessage) {

        int code = RegistrationStatus.getCode(soundErrorCode);
        String data;

        try {
            // The message is URL-encoded inside the JSON, so "no sound" arrives as "no+sound". A
            // null message throws here and is caught below.
            String message = URLEncoder.encode(errorMessage, "UTF-8");
            JSONObject params = new JSONObject();
            params.put("code", code);
            params.put("message", message);
            data = params.toString();
        } catch (RuntimeException | UnsupportedEncodingException | JSONException e) {
            Log.e("com.welmevel.sup.android.p", "sound error data creation failed", e);
            data = null;
        }

        // When building the payload fails, the game gets nothing; the failure is only logged.
        if (data != null) {
            callNativeAppInterface("onSoundError", data, null);
        }
    }


    /**
     * Writes the given key/value pairs to the page's {@code localStorage}.
     */
    public final void setLocalStorage(Map pairs) {
        StringBuilder script = new StringBuilder();
        for (Map.Entry pair : (Set<Map.Entry>) pairs.entrySet()) {
            script.append("localStorage.setItem(");
            // Keys and values are stringified and quoted, so a null value is stored as the text
            // "null".
            script.append(JSONObject.quote(String.valueOf(pair.getKey())));
            script.append(", ");
            script.append(JSONObject.quote(String.valueOf(pair.getValue())));
            script.append(");");
        }
        // An empty map evaluates an empty script.
        evaluateJavascript(script.toString(), null);
    }
}
