/*
 * Sends calls from the native app into the web client running in a WebView, where the client's
 * interface object is reached through window.iframe.contentWindow.hup.nativeAppInterface. Each
 * call is built as a JavaScript string, usually guarded so that a missing link makes it do
 * nothing, and wrapped so that thrown errors reach the page's onException handler.
 * evaluateJavascriptOnWebView then posts the string to the WebView's thread. Nothing is sent until
 * setWebView has supplied a WebView, and cleanup drops it again together with the ready flag.
 */
package com.welmevel.sup.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.welmevel.sup.android.sound.SoundError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupJavascriptInterface {
    private static final String DEBUG_TAG = SupJavascriptInterface.class.getName();

    private static final String CLIENT_INTERFACE_OBJECT = "window.iframe.contentWindow.hup.nativeAppInterface";
    /**
     * A chain of && checks that yields a falsy value instead of throwing when the iframe, its
     * window, hup or the interface object is missing; appending ".name()" calls the method only
     * when every link exists.
     */
    private static final String CLIENT_INTERFACE_OBJECT_SAFE = "window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.hup && window.iframe.contentWindow.hup.nativeAppInterface && " + CLIENT_INTERFACE_OBJECT;
    private static final String CLIENT_WINDOW = "window.iframe.contentWindow";
    /**
     * In this class only onJavaException reads this flag, and cleanup resets it.
     */
    boolean isClientReady = false;

    private final SupMainActivity activity;
    private final SupLogger logger;

    private WebView webview;

    SupJavascriptInterface(SupMainActivity activity, SupLogger logger) {
        this.activity = activity;
        this.logger = logger;
    }

    public void cleanup() {
        isClientReady = false;
        webview = null;
    }

    public void setWebView(final WebView webview) {
        this.webview = webview;
    }


    public boolean getIsClientReady() {
        return isClientReady;
    }

    /**
     * For ("onStart", null), the result runs "return <guard chain>.onStart();" inside
     * wrapWithTryCatch. A non-null body is placed verbatim between the parentheses, so it must
     * already be valid JavaScript argument text.
     */
    public static String buildMethodCall(final String methodName, final String body) {
        final String methodCall =  CLIENT_INTERFACE_OBJECT_SAFE + "." + methodName;
        final String methodCallWithArgument = "return " + methodCall + (body != null ? "(" + body + ");" : "();");
        return wrapWithTryCatch(methodCallWithArgument);
    }

    /**
     * Wraps the code in an immediately invoked function, so a return statement is legal and its
     * value becomes the result passed to the ValueCallback. An exception is logged to the console
     * and reported to window.onException, or, if that is absent, to the iframe window's
     * onException.
     */
    public static String wrapWithTryCatch(String expression) {
        return "(function() { try {" + expression + "  } catch (e) {" +
                "    console.error(e.message);" +
                "    if (window.onException) {" +
                "      window.onException(new Error(e.message));" +
                "    } else if (window.iframe && " + CLIENT_WINDOW + " && " + CLIENT_WINDOW + ".onException) {" +
                "      " + CLIENT_WINDOW + ".onException(new Error(e.message));" +
                "    }" +
                "  }})();";
    }

    public void callJSMethod(final String methodName, final String body) {
        callJSMethod(methodName, body, true, null);
    }

    public void callJSMethod(final String methodName, final String body, boolean useSafePath, ValueCallback<String> callback) {
        // With useSafePath false, the first argument is run as a raw script and body is not used.
        evaluateJavascriptOnWebView(useSafePath? buildMethodCall(methodName, body) : methodName, callback);
    }

    /**
     * "!!" turns the guarded lookup into a boolean, which evaluateJavascript reports as the text
     * "true" or "false". Only "true" maps to true, so a missing interface or method gives false.
     */
    public void doesJSSupportMethod(final String methodName, final ValueCallback<Boolean> callback) {
        ValueCallback<String> internalCallback = value -> callback.onReceiveValue(value.equals("true"));
        final String expression = "!!(" + CLIENT_INTERFACE_OBJECT_SAFE + "." + methodName+")";
        evaluateJavascriptOnWebView(expression, internalCallback);
    }

    /**
     * Reads the user's id, name and premium currency balance from hup and returns them as an
     * object keyed by the UserData field names. If any part of that chain is missing, the error
     * goes through the onException path and no object is returned.
     */
    public void getUserData(final ValueCallback<String> callback) {
        final String javascript =
                "var hup = " + CLIENT_WINDOW + ".hup;" +
                "var user = hup.user;" +
                "var userID = user.id;" +
                "var userName = user.details.username;" +
                "var totalGold = user.getInventory().getAmount(hup.getMod().getPremiumCurrencyItemID());" +
                "return {" +
                UserData.USER_ID_FIELD_NAME + ": userID, " +
                UserData.USER_NAME_FIELD_NAME + ": userName," +
                UserData.TOTAL_GOLD_FIELD_NAME + ": totalGold" +
                "};";
        evaluateJavascriptOnWebView(wrapWithTryCatch(javascript), callback);
    }

    public void getClientLanguage(final ValueCallback<String> callback) {
        final String javascript =
                "return {language: " + CLIENT_WINDOW + ".hup.config.userDataLocal.lang};";
        evaluateJavascriptOnWebView(wrapWithTryCatch(javascript), callback);
    }

    /**
     * Each entry becomes one localStorage.setItem statement, and all of them are posted as a
     * single script. String.valueOf turns a null key or value into the text "null", and an empty
     * map posts an empty script.
     */
    public void setLocalStorageItems(final Map<String, String> items) {
        final StringBuilder javascript = new StringBuilder();
        for (Map.Entry<String, String> item : items.entrySet()) {
            // Keys and values are emitted as escaped JS string literals
            javascript.append("localStorage.setItem(");
            javascript.append(JSONObject.quote(String.valueOf(item.getKey())));
            javascript.append(", ");
            javascript.append(JSONObject.quote(String.valueOf(item.getValue())));
            javascript.append(");");

        }
        evaluateJavascriptOnWebView(javascript.toString(), null);
    }

    /**
     * The field is read twice: once to skip the work when no WebView is set, and again inside the
     * posted task, because cleanup may clear it before the task runs on the WebView's thread. A
     * null callback discards the result.
     */
    public void evaluateJavascriptOnWebView(final String javascript, final ValueCallback<String> callback) {
        final WebView currentWebView = this.webview;
        if(currentWebView == null) {
            return;
        }

        currentWebView.post(() -> {
            final WebView postedWebView = this.webview;
            if (postedWebView != null) {
                postedWebView.evaluateJavascript(javascript, callback);
            }
        });
    }

    public void callJSMethod(final String methodName) {
        callJSMethod(methodName, null, true, null);
    }

    void onBackButtonDown() {
        callJSMethod("handleBackButtonClick");
    }

    void onNativeOffersReceived(final List<JSONObject> dataList) {
        // Joins the offers' JSON texts into an array literal: two offers give "[{...},{...}]" and
        // an empty list gives "[]".
        final StringBuilder data = new StringBuilder("[");

        for (int i = 0; i < dataList.size(); i++) {
            final JSONObject json = dataList.get(i);
            data.append(json);
            if (i != dataList.size() - 1) {
                data.append(",");
            }
        }

        data.append("]");

        callJSMethod("onNativeOffersReceived", data.toString());
    }

    public void onPaymentRequestDone(final String json, final String signature) {
        // The json text is inserted unquoted as an object, while the signature is placed inside
        // double quotes as a string.
        final String data = "{json:" + json + ",signature:\"" + signature + "\"}";
        callJSMethod("onPaymentRequestDone", data);
    }

    public void onPaymentRequestCancelled() {
        callJSMethod("onPaymentRequestCancelled");
    }

    public void onPaymentRequestNotFinished() {
        // Clients without onPaymentRequestNotFinished are told the payment was cancelled instead.
        final ValueCallback<Boolean> callback = doesSupport -> {
            final String methodName =
                    doesSupport ? "onPaymentRequestNotFinished" : "onPaymentRequestCancelled";
            callJSMethod(methodName);
        };
        doesJSSupportMethod("onPaymentRequestNotFinished", callback);
    }

    public void showPendingPurchasePopup() {
        // Does nothing when the client lacks the method.
        final ValueCallback<Boolean> callback = doesSupport -> {
            if (doesSupport) {
                callJSMethod("showPendingPurchasePopup");
            }
        };
        doesJSSupportMethod("showPendingPurchasePopup", callback);
    }

    void checkAndUpdateFirebaseToken(final String newToken) {
        // The token is passed as a single-quoted JavaScript string literal.
        callJSMethod("checkAndUpdateFirebaseToken", "'" + newToken + "'");
    }

    void checkAndUpdatePushNotificationToken(final String token) {
        callJSMethod("checkAndUpdatePushNotificationToken", "'" + token + "'");
    }

    void onNotificationClicked(final Map<String, String> keyValues) {
        // The utils object turns the map into JSON text, which is passed as the call's argument.
        final String data = this.activity.appContext.getUtils().mapToJson(keyValues);
        callJSMethod("onNotificationClicked", data);
    }

    void onNotificationReceived(final Map<String, String> messageData) {
        final String data = this.activity.appContext.getUtils().mapToJson(messageData);
        callJSMethod("onNotificationReceived", data);
    }

    public void openShopIAP() {
        callJSMethod("openShopIAP");
    }

    void onAppDataReceived(final Map<String, String> appData) {
        final String data = this.activity.appContext.getUtils().mapToJson(appData);
        callJSMethod("onAppDataReceived", data);
    }

    /**
     * Records the throwable natively first, then forwards its message and stack to the client when
     * the client is ready.
     */
    void onJavaException(final Throwable e) {
        activity.recordException(e);
        onJavaException(e.getMessage(), e.getStackTrace());
    }

    void onJavaException(final String exceptionMessage, final StackTraceElement[] stackTraceElements) {
        if (!isClientReady) {
            return;
        }

        // Builds one space-separated line: a fixed marker, the message, then the toString of each
        // stack frame.
        final StringBuilder stackArgument = new StringBuilder();
        stackArgument.append("---- android app exception ----");
        stackArgument.append(" ");
        stackArgument.append(exceptionMessage);
        stackArgument.append(" ");

        for (final StackTraceElement stackElement : stackTraceElements) {
            stackArgument.append(stackElement.toString());
            stackArgument.append(" ");
        }

        // Passed as an escaped JS string literal, since messages may contain quotes
        callJSMethod("onJavaException", JSONObject.quote(stackArgument.toString()));
    }

    void onStart() {
        callJSMethod("onStart");
    }

    void onStop() {
        callJSMethod("onStop");
    }

    void onPause() {
        callJSMethod("onPause");
	}

	void onResume() {
        callJSMethod("onResume");
	}

	void onDestroy() {
        callJSMethod("onDestroy");
	}

    void onWindowFocusChanged(final boolean hasFocus) {
        // Passes "true" or "false" as a JavaScript boolean literal.
        callJSMethod("onWindowFocusChanged", String.valueOf(hasFocus));
    }

    /* ----- Native audio ----- */

    public String getSoundErrorData(final int errorCode, final String message) {
        try {
            // The message is URL-encoded inside the JSON, so "file missing" is sent as
            // "file+missing". A null message makes encode throw; the RuntimeException branch
            // catches it and null is returned.
            final String encoded = URLEncoder.encode(message, "UTF-8");

            final JSONObject json = new JSONObject();

            json.put("code", errorCode);
            json.put("message", encoded);

            return json.toString();
        } catch (RuntimeException | UnsupportedEncodingException | JSONException e) {
            logger.e(DEBUG_TAG, "sound error data creation failed", e);
            return null;
        }
    }

    public void onSoundError(final SoundError error, final String message) {
        final String data = getSoundErrorData(error.getValue(), message);

        // A null payload from getSoundErrorData means nothing is sent.
        if (data != null) {
            callJSMethod("onSoundError", data);
        }
    }

    public void onSoundEnd(final String packID) {
        try {
            final JSONObject data = new JSONObject();
            // The pack ID is sent under the key "soundFile".
            data.put("soundFile", packID);
            callJSMethod("onSoundEnd", data.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }
}
