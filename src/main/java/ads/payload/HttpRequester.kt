/*
 * Sends one HTTP GET or POST through a connection wrapped by Firebase performance instrumentation
 * and packs the status, body, redirect target, date, expiry and headers into an HttpResponse.
 * performRequest uses POST only when postData is non-null. On any exception it returns the
 * zero-status placeholder, with its body filled from the error stream when that can be read.
 * buildQuery separately builds a URL-encoded key=value string.
 */
package ads.payload

import app.cache.Logger
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import util.StringUtils
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object HttpRequester {
    @JvmStatic
    fun performRequest(baseUrl: String, path: String, netHeaders: HashMap<String, String>?, postType: String, postData: String?): HttpResponse {
        val url: URL
        // This status-0 placeholder is returned whenever an exception occurs before the real
        // response is built.
        var responseObject = HttpResponse(0, null, null, 0,0, null)
        var urlConnection: HttpURLConnection? = null
        val responseSb = StringBuilder()
        try {
            Logger.debug("http ${if (postData == null) "get" else "post"}: $baseUrl$path")
            // No separator is added, so path must supply its own leading slash and any query
            // string.
            url = URL("${baseUrl}$path")
            urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            // Timeouts are in milliseconds: 15 s to connect, 30 s per read.
            urlConnection?.connectTimeout = 15000
            urlConnection?.readTimeout = 30000
            netHeaders?.forEach { (key, value) ->  urlConnection?.setRequestProperty (key, value) }
            if (postData != null) {    // Just allows us to do a GET when needed, by not including postData
                urlConnection?.requestMethod = "POST"
                Logger.debug("Content-Type: $postType Content: $postData")
                urlConnection?.setRequestProperty("Content-Type", postType)
                urlConnection?.setRequestProperty("Connection", "close")
                urlConnection?.doOutput = true
                // The fixed length is the UTF-8 byte count, not the character count: "é" is one
                // character but two bytes.
                urlConnection?.setFixedLengthStreamingMode(postData.toByteArray(Charsets.UTF_8).size)
                OutputStreamWriter(urlConnection?.outputStream).use { os -> os.write(postData) }
            }
            urlConnection?.connect()
            // Every line gets a newline appended, so a non-empty body always ends with one. On an
            // error status, reading inputStream throws and control moves to the catch block.
            InputStreamReader(urlConnection?.inputStream).buffered().use { input ->
                input.forEachLine {
                    responseSb.appendLine(it)
                }
            }
            // redirectUrl is set only for 301 and 302, so other 3xx codes leave it null.
            responseObject = HttpResponse(urlConnection.responseCode, responseSb.toString(),
                (if (urlConnection.responseCode == 302 || urlConnection.responseCode == 301)
                    urlConnection.getHeaderField("Location") else null),
                urlConnection.date,
                urlConnection.expiration,
                urlConnection.headerFields)
        } catch (ex: Exception) {
            Logger.error("Exception: ${ex.message}")
            try {   // If response is 404, an exception is thrown before instream can be read, so get it.
                if (urlConnection != null) {
                    // This discards any partial text already read from the normal stream.
                    responseSb.setLength(0)
                    InputStreamReader(urlConnection.errorStream).buffered().use { input ->
                        input.forEachLine {
                            responseSb.appendLine(it)
                        }
                    }
                    // Status stays 0 here, so callers get the server's error body without its
                    // status code.
                    responseObject.body = responseSb.toString()
                }
            } catch (ex2: Exception) {
                Logger.error("Exception trying to get error code/content: ${ex2.message}")
            }
        } finally {
            // This runs on every path, after any error-stream read.
            urlConnection?.disconnect()
        }
        Logger.debug("Response status: ${responseObject.status} size: ${responseObject.body?.length}")
        if (!responseObject.redirectUrl.isNullOrEmpty()) {
            Logger.info("redirectURL: ${responseObject.redirectUrl}")
        }
        return responseObject
    }

    @JvmStatic
    fun buildQuery(mapObject: Map<String, String>): String {
        // Pairs are joined in map iteration order: {a=1, b=2} gives "a=1&b=2", and an empty map
        // gives "". Keys and values are URL-encoded.
        var query = ""
        mapObject.forEach { (key, value) ->
            if (query.isNotEmpty()) query += "&"
            query = StringUtils.concat(query, URLEncoder.encode(key, "UTF-8"), "=", URLEncoder.encode(value, "UTF-8"))
        }
        return query
    }

}
