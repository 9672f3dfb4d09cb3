/*
 * Static helpers build and parse JSON-like text from maps, hash strings to hex, read device memory
 * and core counts, and strip URL queries. They also fire a signed tracking call to the backend.
 * sendApiRequest ties several of these together: it derives the base from MainActivity's base URL
 * and packs the map into a Base64 query. It then signs the query with SHA1 and posts it on a new
 * thread with the WebView's cookies.
 */
package com.welmevel.sup;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SupUtils {

    private static final String DEBUG_TAG = "Welmevel";

    /**
     * Keys and values go in as-is, in single quotes with a comma after every entry, so {a=1}
     * yields {'a': '1',}. Entry order follows the map's iteration order.
     */
    public static String mapToJson(Map<String, String> map) {
        // utility method to make json object string
        final StringBuilder builder = new StringBuilder("{");

        for (final String key : map.keySet()) {
            builder.append("'");
            builder.append(key);
            builder.append("': '");
            builder.append(map.get(key));
            builder.append("',");
        }

        builder.append("}");
        return builder.toString();
    }

    public static String mapToJsonString(Map<String, String> map) {
        // utility method to make json object string
        final StringBuilder builder = new StringBuilder("{");
        int index = 0;
        int size = map.size();

        for (final String key : map.keySet()) {

            builder.append("\"");
            builder.append(key);
            builder.append("\": \"");
            builder.append(map.get(key));
            builder.append("\"");

            // The index lets the comma be skipped after the last entry: {a=1,b=2} gives {"a":
            // "1","b": "2"} and an empty map gives {}.
            if (index != size - 1) {
                builder.append(",");
            }

            index++;

        }
        builder.append("}");
        return builder.toString();
    }

    public static Map<String,Object> jsonStringToMap(String jsonString) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        // Throws JSONException on malformed input; nested objects and arrays stay as org.json
        // values rather than being turned into maps.
        JSONObject jObject = new JSONObject(jsonString);
        Iterator<?> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            Object value = jObject.get(key);
            map.put(key, value);
        }

        return map;
    }

    public static void printMap(Map<String, String> map, String name) {
        // utility method to print all map values
        final StringBuilder builder = new StringBuilder(".\n******" + name + "******\n");
        for (String key: map.keySet()) {
            String val = map.get(key);
            builder.append(key).append(": ").append(val).append("\n");
        }
        builder.append("*******************************");
        Log.i(DEBUG_TAG, builder.toString());
    }

    private static String convertToHex(byte[] bytes) {
        // lowercase hex encoding of the hash bytes
        StringBuilder buf = new StringBuilder();
        for (byte aByte : bytes){
            // The shift promotes the byte to a sign-extended int, so the mask is what keeps only
            // the high four bits. The loop then runs twice, emitting the high nibble and then the
            // low one, so 0xAF becomes "af".
            int halbyte = (aByte >>> 4) & 0x0F;
            int twoHalfs = 0;
            do {
                buf.append((0 <= halbyte) && (halbyte <= 9) ? (char) ('0' + halbyte) : (char) ('a' + (halbyte - 10)));
                halbyte = aByte & 0x0F;
            } while(twoHalfs++ < 1);
        }

        return buf.toString();
    }

    public static String SHA1(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");

        // Hashes the ISO-8859-1 bytes of the text; the result is 40 lowercase hex characters.
        byte[] textBytes = value.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    public static void sendApiRequest(final String action, final Map<String, String> data) {
        // send shared api request to register tracking data for that game
        (new Thread(new Runnable() {
            // init fills these fields before start, so the thread reads the caller's action and
            // data.
            String action = null;
            Map<String, String> data = null;

            @Override
            public void run() {
                try {
                    URL url = new URL(MainActivity.getInstance().getBaseURL());
                    String path = url.getPath();
                    if (path != null && path.length() > 0) {
                        // Drops the last path segment, so a page path "/app/index.html" becomes
                        // "/app" and the request goes to ".../app/index.php".
                        int position = path.lastIndexOf("/");
                        if(position != -1){
                            path = path.substring(0, position);
                        }
                    }
                    String baseUrl = url.getProtocol() + "://" + url.getAuthority() + path + "/";

                    StringBuilder encodedDataBuilder = new StringBuilder();
                    int index = 0;
                    for(String key : data.keySet()){
                        String value = data.get(key);
                        if(index > 0){
                            encodedDataBuilder.append("&");
                        }
                        // Builds a key=value query in which each value is URL-encoded and keys are
                        // left unchanged. A null value makes URLEncoder throw, which ends in the
                        // catch below.
                        encodedDataBuilder.append( String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8")));
                        index++;
                    }
                    String decodedData = encodedDataBuilder.toString();
                    String encodedData = Base64.encodeToString(decodedData.getBytes(), Base64.NO_WRAP);
                    // Base64 output may hold '+', '/' and '=', so it is URL-encoded once more. The
                    // hash covers this final encoded form together with "open" and the action.
                    encodedData = URLEncoder.encode(encodedData, "UTF-8");
                    String hash = SHA1("open" + action + encodedData);
                    final String finalUrl = baseUrl + "index.php?eID=api&key=open&action=" + action
                            + "&data=" + encodedData
                            + "&hash=" + hash;

                    Log.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_START OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
                    URL obj = new URL(finalUrl);
                    HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
                    con.setRequestMethod("POST");

                    // The call carries the same cookies the WebView holds for the base URL.
                    String cookieString = CookieManager.getInstance().getCookie(MainActivity.getInstance().getBaseURL());
                    con.addRequestProperty("Cookie", cookieString);

                    con.setDoOutput(true);
                    con.setDoInput(true);

                    Log.i(DEBUG_TAG, "WELMEVEL_API url: " + finalUrl);
                    Log.i(DEBUG_TAG, "WELMEVEL_API decodedData: " + decodedData);
                    // getResponseCode is what actually performs the request. The response body is
                    // never read; only the code and message are logged.
                    Log.i(DEBUG_TAG, "WELMEVEL_API response code: " + con.getResponseCode() + "(" + con.getResponseMessage() + ")");
                    con.disconnect();
                    Log.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_END OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
                } catch (Exception e) {
                    // Any failure, including a malformed base URL, is logged and dropped, and
                    // callers get no result.
                    Log.e(DEBUG_TAG, "send api request exception ", e);
                }
            }

            Runnable init(String action, Map<String, String> data) {
                this.action = action;
                this.data = data;
                return this;
            }

        }.init(action, data))).start();
    }

    public static long getMaxMemoryAvailable(MainActivity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Converts available bytes to whole mebibytes by integer division, so 1,572,864,000 bytes
        // gives 1500.
        return memoryInfo.availMem / 1024 / 1024;
    }

    public static int getProcessorCount() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Pattern.matches needs the whole name to match, so only the names cpu0 to
                    // cpu9 count.
                    return Pattern.matches("cpu[0-9]", pathname.getName());
                }
            });
            // A null listing throws here and, like any other error, falls back to the runtime's
            // processor count.
            return Objects.requireNonNull(files).length;
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "SupUtils->getNumOfCores failed ", e);
            return Runtime.getRuntime().availableProcessors();
        }
    }

    public static String getUrlWithoutParameters(String url) {
        try {
            URI uri = new URI(url);
            // Rebuilds the URI without its query but keeps the scheme, authority, path and
            // fragment, so "a/b?x=1#top" becomes "a/b#top".
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
        } catch (URISyntaxException e) {
            Log.e(DEBUG_TAG, "getUrlWithoutParameters failed ", e);
            // then seems to be invalid url
            return url;
        }
    }

    public static String getMd5(final String message){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder digest = new StringBuilder();
            for (byte b : md.digest(message.getBytes())) {
                // Formats each byte as two uppercase hex digits, giving 32 characters; the bytes
                // come from the platform default charset.
                digest.append(String.format("%02X", b));
            }
            return digest.toString();
        }catch (NoSuchAlgorithmException exception){
            throw new IllegalStateException("md5 is not supported");
        }
    }
}
