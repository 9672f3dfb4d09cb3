/*
 * Provides standalone helpers for the app: map-to-JSON and JSON-to-map conversion, hex SHA-1 and
 * MD5 digests, URL, query, cookie and host manipulation, device facts such as memory, CPU count,
 * network type and the debuggable flag, and a background API request. The only state is the
 * AppLogger given to the constructor, which printMap and sendApiRequest write to. sendApiRequest
 * builds a form string from its map, Base64-encodes it, signs it with SHA1 (which uses
 * convertToHex) and sends it on a new thread. getHost parses a string and defers to buildGameHost,
 * and appendParams calls addQueryParameter once per entry.
 */
package app.cache;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.webkit.CookieManager;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.CpuDirectoryFilter;
import com.welmevel.sup.android.JsonValueMapper;
import com.welmevel.sup.android.StringArrayFactory;
import com.welmevel.sup.android.SupMainActivity;

import java.io.File;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {
	/**
	 * The fully qualified class name is used as the log tag.
	 */
	private static final String DEBUG_TAG = EventLogger.class.getName();
	private final AppLogger logger;

	public EventLogger(AppLogger logger) {
		this.logger = logger;
	}

	/**
	 * Keys and values are written between single quotes with no escaping, each pair followed by a
	 * comma; a null value appears as null.
	 */
	public String serializeData(Map<String, String> map) {
		StringBuilder json = new StringBuilder();
		json.append("{");
		for (String key : map.keySet()) {
			json.append("'").append(key).append("': '");
			json.append(map.get(key)).append("',");
		}

		json.append("}");
		return json.toString();
	}

	/**
	 * Commas go only between pairs. For example, {a=1, b=2} gives {"a": "1","b": "2"}, in keySet
	 * order. A null value is written as "null" inside quotes; quotes and backslashes are escaped.
	 */
	public static String toJson(Map<String, String> map) {
		StringBuilder json = new StringBuilder();
		json.append("{");
		int mapSize = map.size();
		int index = 0;
		for (String key : map.keySet()) {
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again: a"b becomes a\"b, while the reverse order would give
			// a\\"b.
			json.append("\"").append(String.valueOf(key).replace("\\", "\\\\").replace("\"", "\\\"")).append("\": \"");
			json.append(String.valueOf(map.get(key)).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
			// Compares against size minus one to keep a comma off the last pair; an empty map
			// gives {}.
			if (index != (mapSize - 1)) {
				json.append(",");
			}
			index++;
		}

		json.append("}");
		return json.toString();
	}

	public static HashMap<String, Object> jsonStringToMap(String jsonString, boolean onlyPrimitives) throws JSONException {
		HashMap<String, Object> jsonMap = new HashMap<>();
		JSONObject jsonObject = new JSONObject(jsonString);
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object value = jsonObject.get(key);
			// With onlyPrimitives, nested objects, arrays and JSONObject.NULL are dropped:
			// {"a":1,"b":{}} gives {a=1}.
			if (onlyPrimitives && !(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Number)) {
				continue;
			}
			jsonMap.put(key, value);
		}

		return jsonMap;
	}

	/**
	 * Every key except hasArbitraryTypes must hold an object with type and value; a non-object
	 * throws ClassCastException and a missing field throws JSONException. For
	 * {"age":{"type":"n","value":5}}, meta gets age=5 and custom gets age=[n, 5], since getString
	 * turns the number into text.
	 */
	public static HashMap<String, Object> customFieldsJsonStringToMap(String jsonString, boolean onlyPrimitives) throws JSONException {
		HashMap<String, Object> results = new HashMap<>();
		Map<String, Object> meta = new HashMap<>();
		Map<String, String[]> customValues = new HashMap<>();
		JSONObject jsonObject = new JSONObject(jsonString);
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			if (!Objects.equals(key, "hasArbitraryTypes")) {
				JSONObject entry = (JSONObject) jsonObject.get(key);
				Object value = entry.get("value");
				if (onlyPrimitives && !(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Number)) {
					continue;
				}
				String type = entry.getString("type");
				// Type comes first, the same order as issueField.
				String[] valueTypePair = {type, entry.getString("value")};
				meta.put(key, value);
				customValues.put(key, valueTypePair);
			}
		}

		results.put("meta", meta);
		results.put("custom", customValues);
		return results;
	}

	public static HashMap<String, Object> jsonToMap(String jsonString) throws JSONException {
		return jsonStringToMap(jsonString, false);
	}

	/**
	 * A Helpshift custom issue field: its type, then its value as text.
	 */
	public static String[] issueField(String type, String value) {
		return new String[]{type, value};
	}

	public void printMap(Map<String, String> map, String name) {
		StringBuilder log = new StringBuilder("." + "\n******" + name + "******\n");
		for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			String value = map.get(key);
			log.append(key).append(": ").append(value).append("\n");
		}
		log.append("*******************************");
		logger.i(DEBUG_TAG, log.toString());
	}

	private String convertToHex(byte[] data) {
		StringBuilder hexString = new StringBuilder();
		byte b;
		// Each byte yields two lowercase hex digits, high half first. The mask keeps only four
		// bits of the sign-extended byte, so byte -1 gives 15 twice, which is "ff".
		for (byte aData : data) {
			b = aData;
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			// two_halfs++ < 1 is true once, so the body runs exactly twice per byte: first for the
			// high half, then for the low half.
			do {
				hexString.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return hexString.toString();
	}

	public String SHA1(String text)
			throws NoSuchAlgorithmException {
		MessageDigest messageDigest;
		messageDigest = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash;
		// Latin-1 gives one byte per character; characters outside it are encoded as '?'.
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		messageDigest.update(bytes, 0, bytes.length);
		sha1hash = messageDigest.digest();
		return convertToHex(sha1hash);
	}

	/**
	 * Returns at once; the request runs on a new thread, and failures go to
	 * activity.recordException rather than to the caller.
	 */
	public void sendApiRequest(final SupMainActivity activity, final String action, final Map<String, String> data) {
		(new Thread(new Runnable() {

			String action = null;
			Map<String, String> data = null;

			@Override
			public void run() {
				try {
					URL baseUrlObj = new URL(activity.getBaseURL());
					String baseUrlPath = baseUrlObj.getPath();
					if (baseUrlPath != null) {
						if (baseUrlPath.length() > 0) {
							int pathIndex = baseUrlPath.lastIndexOf("/");
							if (pathIndex >= 0) {
								baseUrlPath = baseUrlPath.substring(0, pathIndex);
							}
						}
					}
					String baseUrl = baseUrlObj.getProtocol() + "://" + baseUrlObj.getAuthority() + baseUrlPath + "/";
					StringBuilder sb = new StringBuilder();
					int i = 0;

					for (String key : data.keySet()) {
						String value = data.get(key);
						if (i > 0) {
							sb.append("&");
						}

						// Values are URL-encoded, keys are written as given, and pairs are joined
						// with &.
						sb.append(String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8")));
						++i;
					}

					String encData = sb.toString();
					// The form string is Base64-encoded without line breaks, then URL-encoded
					// because Base64 can contain +, / and =.
					String base64Data = URLEncoder.encode(Base64.encodeToString(encData.getBytes(), Base64.NO_WRAP), "UTF-8");
					// The hash covers the fixed key, the action and the URL-encoded Base64 text in
					// that order, matching the key, action and data parameters of the URL.
					String dataToHash = "open" + action + base64Data;
					String dataToTransfer = "&data=" + base64Data + "&hash=" + SHA1(dataToHash);
					String url = baseUrl + "index.php?eID=api&key=open&action=" + action + dataToTransfer;

					logger.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_START OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

					// The connection is wrapped by Firebase Performance instrumentation and sends
					// the WebView cookies for the base URL. All data goes in the query string, and
					// getResponseCode below is what sends the request.
					HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
					connection.setRequestMethod("POST");
					CookieManager cookieManager = CookieManager.getInstance();
					connection.addRequestProperty("Cookie", cookieManager.getCookie(activity.getBaseURL()));
					connection.setDoOutput(true);
					connection.setDoInput(true);

					logger.i(DEBUG_TAG, "WELMEVEL_API url: " + url);
					logger.i(DEBUG_TAG, "WELMEVEL_API decodedData: " + encData);
					logger.i(DEBUG_TAG, "WELMEVEL_API response code: " + connection.getResponseCode() + "(" + connection.getResponseMessage() + ")");
					connection.disconnect();
					logger.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_END OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
				} catch (Exception e) {
					activity.recordException("send api request exception ", e);
				}
			}

			Runnable init(String action, Map<String, String> data) {
				this.action = action;
				this.data = data;
				return this;
			}
		}.init(action, data))).start();
	}

	public long getMaxMemoryAvailable(Activity activity) {
		ActivityManager actManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// Integer division turns bytes into whole MiB: 3221225472 bytes gives 3072.
		return memInfo.availMem / 1024 / 1024;
	}

	public int getProcessorCount(SupMainActivity activity) {
		try {
			File dir = new File("/sys/devices/system/cpu/");
			// listFiles returns null when the directory cannot be read; requireNonNull then throws
			// and the runtime's processor count is returned instead.
			File[] files = dir.listFiles(new CpuDirectoryFilter());
			return Objects.requireNonNull(files).length;
		} catch (Exception e) {
			activity.recordException(e);
			return Runtime.getRuntime().availableProcessors();
		}
	}

	public String cacheKeyForUrl(SupMainActivity activity, String url) {
		try {
			URI uri = new URI(url);
			return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
		} catch (URISyntaxException e) {
			activity.recordException(e);
			return url;
		}
	}

	public String getCookieDomain(String url) {
		if (!Strings.isNullOrEmpty(url)) {
			try {
				URL urlDomain = new URL(url);
				String host = urlDomain.getHost();
				String[] parts = host.split("\\.");
				if (parts.length == 2) {
					url = url.replaceFirst(host, "." + host);
				} else if (parts.length == 3) {
					url = url.replaceFirst(host, host.substring(parts[0].length()));
				}
			} catch (MalformedURLException e) {
				// keep url
			}
		}
		return url;
	}

	public String getMd5(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(input.getBytes())) {
				// Two uppercase hex digits per byte; input bytes use the platform default charset.
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("md5 is not supported");
		}
	}

	/**
	 * Parameters are added one at a time in entry-set order, each call parsing the URL again.
	 */
	public String appendParams(String currentUrl, Map<String, String> queryParameters) throws URISyntaxException {
		for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
			currentUrl = addQueryParameter(currentUrl, entry.getKey(), entry.getValue());
		}
		return currentUrl;
	}

	public String addQueryParameter(String currentUrl, String queryParameterName, String queryParameterValue) throws URISyntaxException {
		URI uri = new URI(currentUrl);
		String queryParams = uri.getQuery();
		String newQuery;

		String path = uri.getPath();
		if (path.isEmpty()) {
			path = "/";
		}

		if (queryParams == null || queryParams.isEmpty()) {
			newQuery = queryParameterName + "=" + queryParameterValue;
		} else {
			newQuery = queryParams + "&" + queryParameterName + "=" + queryParameterValue;
		}

		uri = new URI(uri.getScheme(), uri.getAuthority(), path, newQuery, uri.getFragment());

		return uri.toString();
	}

	public boolean isDebuggable(Context context) {
		PackageManager manager = context.getPackageManager();

		try {
			ApplicationInfo appInfo;
			appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
			return ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (PackageManager.NameNotFoundException e) {
			/* unknown package: treated as not debuggable */
		}

		return false;
	}

	public Map<String, String> getCookieMap(String globalCookie) {
		Map<String, String> cookieMap = new HashMap<>();
		// Each piece is parsed on its own and only its first cookie is kept; a later cookie with
		// the same name replaces an earlier one.
		String[] cookies = globalCookie.split(";");

		for (String cookie : cookies) {
			List<HttpCookie> cookieList = HttpCookie.parse(cookie);
			if (cookieList != null && cookieList.size() > 0) {
				cookieMap.put(cookieList.get(0).getName(), cookieList.get(0).getValue());
			}
		}

		return cookieMap;
	}

	public String[] toStringArray(JsonArray jsonArray) {
		if (jsonArray == null) {
			// A null array gives an empty array rather than null.
			return new String[0];
		}

		return (String[]) jsonArray.asList().stream()
				.map(new JsonValueMapper())
				.toArray(new StringArrayFactory());
	}

	public static String asString(Object obj) {
		return obj == null ? null : obj.toString();
	}

	public String getActiveNetworkType(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = null;
		if (connectivityManager != null) {
			activeNetwork = connectivityManager.getActiveNetworkInfo();
		}
		// No connectivity service or no active network gives not-available.
		return (activeNetwork != null) ? activeNetwork.getTypeName() : "not-available";
	}

	public String replaceDomainName(String url, String oldDomain, String newDomain) {
		if ((Strings.isNullOrEmpty(url)) || (Strings.isNullOrEmpty(oldDomain)) || (Strings.isNullOrEmpty(newDomain))) {
			return url;
		}

		// Every occurrence anywhere in the URL is replaced, path and query included, not only in
		// the host.
		return url.replace(oldDomain, newDomain);
	}

	public String getHost(String url) {
		if (url == null) {
			return null;
		}
		// URI.create throws IllegalArgumentException when the text is not a valid URI.
		return buildGameHost(java.net.URI.create(url));
	}

	public String buildGameHost(java.net.URI url) {
		String host = url.getHost();
		if (host == null) {
			return null;
		}

		String[] parts = host.split("\\.");
		// A host counts as IPv4 only with four parts that each parse to 0 through 255.
		boolean isIp = (parts.length == 4);
		if (isIp) {
			for (String part : parts) {
				try {
					int value = Integer.parseInt(part);
					if ((value < 0) || (value > 255)) {
						isIp = false;
						break;
					}
				} catch (NumberFormatException ignored) {
					isIp = false;
					break;
				}
			}
		}

		String gameHost = null;
		if (isIp) {
			gameHost = Joiner.on(".").join(parts);
		} else if (parts.length == 0) {
			gameHost = null;
		} else if (parts.length == 1) {
			gameHost = parts[0];
		} else {
			gameHost = parts[parts.length - 2];
		}

		return gameHost;
	}

	public String URLEncoder(String url) {
		// Characters not allowed in a URL fragment are percent-encoded; / and ? are kept.
		return UrlEscapers.urlFragmentEscaper().escape(url);
	}
}
