/*
 * Builds an endpoint from the directory of the activity's base URL and packs the entries of client
 * into a Base64 data value. It signs that value with a SHA-1 hash of "open", the action and the
 * data, then sends it with the WebView's cookies. Only the response code is read, and any failure
 * goes to the activity's recordException.
 */
package com.welmevel.sup.android;

import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import app.cache.EventLogger;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Runs the job picked by kind: 0 sends a signed request to the game API. The menu role (kind 1)
 * stays in ApiRequestRunnable.unbuilt.java, out of the build.
 */
public final class ApiRequestRunnable implements Runnable {
   /**
    * The only constructor sets kind to 0, so run always takes the API path.
    */
   public final int kind;
   public final Object activity;
   /**
    * Action name, used in both the signature and the action query parameter.
    */
   public Object action;
   /**
    * Read in run as a HashMap of parameter names to values. Only the values are URL-encoded, not
    * the keys.
    */
   public Object client;
   public final Object params;

   public ApiRequestRunnable(EventLogger eventLogger, MainActivity mainActivity) {
      this.kind = 0;
      this.params = eventLogger;
      this.activity = mainActivity;
      this.action = null;
      this.client = null;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0: {
            SupMainActivity supActivity = (SupMainActivity) this.activity;
            EventLogger eventLogger = (EventLogger) this.params;
            try {
               URL url = new URL(supActivity.getBaseURL());
               String path = url.getPath();
               if (path != null && path.length() > 0) {
                  int slash = path.lastIndexOf("/");
                  if (slash >= 0) {
                     path = path.substring(0, slash);
                  }
               }
               String baseUrl = url.getProtocol() + "://" + url.getAuthority() + path + "/";
               StringBuilder query = new StringBuilder();
               int count = 0;
               for (String key : ((HashMap<String, String>) this.client).keySet()) {
                  String value = ((HashMap<String, String>) this.client).get(key);
                  if (count > 0) {
                     query.append("&");
                  }
                  query.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
                  ++count;
               }
               String decodedData = query.toString();
               // Without NO_WRAP, line breaks would end up inside the data parameter.
               String data = URLEncoder.encode(Base64.encodeToString(decodedData.getBytes(), Base64.NO_WRAP), "UTF-8");
               // The hash covers the URL-encoded form of data, the same text placed in the URL.
               String signed = "open" + (String) this.action + data;
               MessageDigest digest = MessageDigest.getInstance("SHA-1");
               byte[] bytes = signed.getBytes(StandardCharsets.ISO_8859_1);
               digest.update(bytes, 0, bytes.length);
               byte[] hashBytes = digest.digest();
               StringBuilder hash = new StringBuilder();
               // lowercase hex, high nibble first
               for (byte value : hashBytes) {
                  // Unsigned shift plus mask gives the right high nibble even for negative bytes.
                  // For example, 0xAF yields 10, written as 'a' (10+87=97), then low nibble 15
                  // gives 'f'. Nibbles 0-9 use +48, so 0x3C gives "3c".
                  int nibble = value >>> 4 & 0xf;
                  for (int half = 0; half < 2; half++) {
                     if (nibble >= 0 && nibble <= 9) {
                        hash.append((char) (nibble + 48));
                     } else {
                        hash.append((char) (nibble + 87));
                     }
                     nibble = value & 0xf;
                  }
               }
               String suffix = "&data=" + data + "&hash=" + hash.toString();
               // Shape: base + index.php?eID=api&key=open&action=<action>&data=<data>&hash=<40 hex
               // chars from the 20-byte digest>.
               String requestUrl = baseUrl + "index.php?eID=api&key=open&action=" + (String) this.action + suffix;
               Log.i("bf.w0", "GAME_API_REQUEST_START OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
               HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(requestUrl).openConnection());
               connection.setRequestMethod("POST");
               // Sends the cookies that the WebView CookieManager holds for the base URL.
               connection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(supActivity.getBaseURL()));
               connection.setDoOutput(true);
               connection.setDoInput(true);
               Log.i("bf.w0", "GAME_API url: " + requestUrl);
               Log.i("bf.w0", "GAME_API decodedData: " + decodedData);
               // getResponseCode is the call that sends the request and waits for the reply. No
               // body is written, so all data travels in the URL.
               Log.i("bf.w0", "GAME_API response code: " + connection.getResponseCode() + "(" + connection.getResponseMessage() + ")");
               connection.disconnect();
               Log.i("bf.w0", "GAME_API_REQUEST_END OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
            }
            catch (Exception exception) {
               // Any failure, from URL parsing to the network call, ends here and is not retried.
               supActivity.recordException("send api request exception ", exception);
            }
            return;
         }
      }
   }
}
