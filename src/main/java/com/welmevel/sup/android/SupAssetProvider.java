/*
 * Intercepts WebView resource requests and answers them either from the app's bundled assets or
 * from a disk cache of downloaded files; when neither applies it returns null, so the WebView
 * loads the resource itself. load checks the asset patterns first and then the cacheable patterns.
 * A cacheable URL is served from its cached file while that file is fresh. Otherwise the cached
 * copy is removed and the URL is streamed from the network, with a copy written to the cache
 * directory. Entries are added to the SupAssetCache index here only after their downloaded file
 * has been closed.
 */
package com.welmevel.sup.android;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.welmevel.sup.android.asset.CacheEntry;
import com.welmevel.sup.android.asset.SupAssetCache;
import com.welmevel.sup.android.asset.TeeInputStream;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupAssetProvider {
    private static final String DEBUG_TAG = SupAssetProvider.class.getName();
    private static final String RESPONSE_OK = "OK";
    /**
     * Captures the seconds of a Cache-Control max-age directive, for example 3600 from "public,
     * max-age=3600".
     */
    private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
    /**
     * Matches a query-parameter name made only of digits, including the empty name.
     */
    private static final Pattern INVALIDATION_KEY_PATTERN = Pattern.compile("^[0-9]*$");
    /**
     * Matches a hash segment just before the final extension, so "main.abc123.js" becomes
     * "main.js", while "app.js" has no match and stays as it is.
     */
    private static final Pattern HASHED_FILE_NAME_PATTERN = Pattern.compile("\\.[a-zA-Z0-9]+(\\.[^.]+)$");
    /**
     * Freshness lifetime used when a response carries no max-age: 86,400,000 ms.
     */
    private static final long DAY_MILLISECONDS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    private final SupMainActivity activity;
    private final File cacheDir;
    private final SupLogger logger;
    private final SupUtils utils;
    /**
     * Patterns whose group 1 is used to cut the request path down to a bundled asset name; they
     * are tried in array order.
     */
    private final Pattern[] assetPatterns;
    /**
     * Patterns that select URLs to download once and then serve from the disk cache.
     */
    private final Pattern[] cacheablePatterns;
    private final Boolean assetExtractFileHash;
    private final SupAssetCache supAssetCache;

    public SupAssetProvider(final SupMainActivity activity, final SupResourceProvider supResourceProvider,
                            final SupUserPreferences supUserPreferences, final SupLogger logger,
                            final SupUtils utils) {
        this.activity = activity;
        this.cacheDir = activity.getCacheDir();
        this.logger = logger;
        this.utils = utils;

        // Both pattern lists are compiled once here, in the given order; an invalid pattern string
        // makes Pattern.compile throw, and the provider is not built.
        final String[] assetPatternStrings = supResourceProvider.getAssetPatterns();
        this.assetPatterns = new Pattern[assetPatternStrings.length];

        for (int i = 0; i < assetPatternStrings.length; i++) {
            final String assetPatternString = assetPatternStrings[i];
            this.assetPatterns[i] = Pattern.compile(assetPatternString);
        }

        final String[] cacheablePatternStrings = supResourceProvider.getCacheablePatterns();
        this.cacheablePatterns = new Pattern[cacheablePatternStrings.length];

        for (int i = 0; i < cacheablePatternStrings.length; i++) {
            final String cacheablePatternString = cacheablePatternStrings[i];
            this.cacheablePatterns[i] = Pattern.compile(cacheablePatternString);
        }

        this.assetExtractFileHash = supResourceProvider.shouldAssetProviderExtractFileHash();
        this.supAssetCache = new SupAssetCache(activity, supUserPreferences, logger, utils);
    }

    /**
     * Writes the cache index through SupAssetCache.save; register only adds entries to that index.
     */
    public void saveDB() {
        this.supAssetCache.save();
    }

    /**
     * Records a downloaded file in the cache index under its full URL. The entry holds the
     * invalidation key taken from the query, a MIME type guessed from the URL extension (null when
     * the extension is unknown) and the lifetime that isCacheValid compares with the file's age.
     * It is called when saveToFile's cache file stream is closed.
     */
    public void register(String baseURL, long maxAgeMillis) {
        Uri url = Uri.parse(baseURL);
        String invalidationKey = getInvalidationKey(url);

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(baseURL);
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        CacheEntry cacheEntry = new CacheEntry(baseURL, invalidationKey, mimeType, maxAgeMillis);
        this.supAssetCache.add(baseURL, cacheEntry);
    }

    /**
     * Returns the response for an intercepted request, or null to let the WebView fetch it
     * normally.
     */
    public WebResourceResponse load(final WebResourceRequest request) {
        final Uri requestUri = request.getUrl();
        final String requestUriString = requestUri.toString();
        final Pattern[] assetPatternStrings = this.assetPatterns;

        for (final Pattern pattern : assetPatternStrings) {
            final Matcher matcher = pattern.matcher(requestUriString);
            // A matching asset pattern must capture group 1. If the bundled file cannot be opened,
            // the loop moves on to the next asset pattern and then to the cacheable patterns.
            if (matcher.matches()) {
                final String encodedPath = requestUri.getEncodedPath();
                if (encodedPath == null) {
                    return null;
                }
                final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(encodedPath);
                final String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                final String assetFolder = matcher.group(1);
                final WebResourceResponse response = loadAssetFromBundledAssets(encodedPath, mimeType, assetFolder);

                if (response != null) {
                    return response;
                }
            }
        }

        // Only the first matching cacheable pattern is acted on, because every path through its
        // body returns, either with a fresh cache file or with a new download.
        for (final Pattern pattern : this.cacheablePatterns) {
            if (pattern.matcher(requestUriString).matches()) {
                if (supAssetCache.containsURL(requestUriString)) {
                    logger.d(DEBUG_TAG, "already cached: " + requestUriString);

                    // A cached URL whose file is stale, empty or gone is deleted before it is
                    // downloaded again.
                    if (isCacheValid(requestUriString)) {
                        return loadCacheable(requestUriString);
                    }

                    removeCache(requestUriString);
                }

                // Entries that SupAssetCache reports under the base URL are logged as outdated and
                // removed before the new download.
                if (supAssetCache.containsBaseURL(requestUriString)) {
                    logger.d(DEBUG_TAG, "outdated version found in cache: " + requestUriString);
                    removeCache(requestUriString);
                }
                logger.d(DEBUG_TAG, "new request: " + requestUriString);
                return saveToFile(requestUriString);
            }
        }

        return null;
    }

    /**
     * A file is fresh when its entry exists, the file is non-empty and exists, and the time since
     * it was last modified is below maxAgeMillis. With a max age of 3,600,000 ms, a file written
     * 30 minutes ago is 1,800,000 ms old and still valid. A missing file also fails the length
     * check, because File.length returns 0 for it.
     */
    private boolean isCacheValid(String url) {
        CacheEntry cacheEntry = supAssetCache.get(url);
        if (cacheEntry == null) {
            return false;
        }
        String fileName = getAssetCachePath(cacheEntry.url);
        File f = new File(fileName);
        if(f.length() == 0) {
            logger.d(DEBUG_TAG, "Error file size is 0: "  + url);
            return false;
        }

        return f.exists()
                && System.currentTimeMillis() - f.lastModified() < cacheEntry.maxAgeMillis;
    }

    /**
     * Streams the cached file as the response body. A null result from here is passed straight
     * back by load, so the WebView then fetches the URL itself.
     */
    private WebResourceResponse loadCacheable(String url) {
        logger.d(DEBUG_TAG, "loadCacheable start: " + url);

        final CacheEntry cacheEntry = supAssetCache.get(url);

        if (cacheEntry == null) {
            return null;
        }

        logger.d(DEBUG_TAG, "loadCacheable entry exists: " + url);

        final String fileName = getAssetCachePath(cacheEntry.url);
        final File f = new File(fileName);
        if (f.exists()) {
            logger.d(DEBUG_TAG, "loadCacheable loading from cache: " + url);
            try {
                return new WebResourceResponse(cacheEntry.mimeType, "UTF-8", new FileInputStream(f));
            } catch (FileNotFoundException e) {
                activity.recordException("Error loading cached file.", e);
            }
        }

        return null;
    }

    /**
     * Deletes the cache file first and then the index entry; if the URL has no entry, nothing is
     * touched.
     */
    private void removeCache(final String url) {
        logger.d(DEBUG_TAG, "**** Remove cache: " + url );
        final CacheEntry cacheEntry = supAssetCache.get(url);
        if (cacheEntry != null) {
            final String fileName = getAssetCachePath(cacheEntry.url);
            final File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            supAssetCache.remove(url);
        }
    }

    /**
     * Derives the key stored with a cache entry: an empty string when the URL has no query, the
     * value of "bust" when that parameter is present, otherwise the first parameter name if it is
     * all digits, and null in every other case. For example, "app.js?bust=42" gives "42",
     * "app.js?12345" gives "12345" and "app.js?v=2" gives null.
     */
    private String getInvalidationKey(final Uri uri) {
        final Set<String> queryParameterNames = uri.getQueryParameterNames();

        if (queryParameterNames.isEmpty()) {
            return "";
        }

        if (queryParameterNames.contains("bust")) {
            return uri.getQueryParameter("bust");
        }

        final String firstKey = queryParameterNames.iterator().next();
        final Matcher invalidationKeyMatcher = INVALIDATION_KEY_PATTERN.matcher(firstKey);

        if (invalidationKeyMatcher.find()) {
            return firstKey;
        }

        return null;
    }

    private WebResourceResponse loadAssetFromBundledAssets(final String encodedPath, final String mimeType,
                                                           final String assetSubFolder) {
        final AssetManager assets = activity.getAssets();
        // The asset name starts one character after the first occurrence of the captured folder
        // text, so path "/assets/app.js" with group "/" yields "assets/app.js". When the text is
        // not found, indexOf gives -1 and the whole path is used.
        String assetFile = encodedPath.substring(encodedPath.indexOf(assetSubFolder) + 1);
        if (assetExtractFileHash) {
            assetFile = removeHashFromFilename(assetFile);
        }
        Map<String, String> responseHeaders = new HashMap<>();
        // Bundled assets are served with an explicit 200 status and an Accept-Ranges header.
        responseHeaders.put("Accept-Ranges", "bytes");
        try {
            logger.d(DEBUG_TAG, "Loading from assets: "+ assetFile );
            return new WebResourceResponse(mimeType, "UTF-8", 200, RESPONSE_OK, responseHeaders,
                    assets.open(assetFile));
        } catch (IOException e) {
            // A missing asset is recorded and yields null, which lets load try its remaining
            // patterns.
            activity.recordException("Error loading " + assetFile + " from assets", e);
            return null;
        }
    }

    static String removeHashFromFilename(final String fileName) {
        final Matcher matcher = HASHED_FILE_NAME_PATTERN.matcher(fileName);
        return matcher.replaceAll("$1");
    }

    private String getCacheFileName(String url) {
        return utils.getMd5(url);
    }

    /**
     * Cache files sit flat in the activity's cache directory, named by the hash of their URL, so
     * one URL always maps to the same file and a new download truncates the old one.
     */
    private String getAssetCachePath(final String baseURL) {
        return cacheDir.getPath() + File.separator + getCacheFileName(baseURL);
    }

    /**
     * Returns max-age in milliseconds, for example 600,000 for "max-age=600". With no
     * Cache-Control header, or no max-age in it, the result is one day. A number beyond int range
     * makes Integer.parseInt throw.
     */
    private long getMaxAgeMillis(final URLConnection urlConnection) {
        final String cacheControlHeader = urlConnection.getHeaderField("Cache-Control");

        if (cacheControlHeader != null) {
            final Matcher matcher = MAX_AGE_PATTERN.matcher(cacheControlHeader);

            if (matcher.find()) {
                final long maxAgeSeconds = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                return TimeUnit.SECONDS.toMillis(maxAgeSeconds);
            }
        }

        return DAY_MILLISECONDS;
    }

    /**
     * Downloads the URL and returns a response whose body is a TeeInputStream, so each byte the
     * WebView reads is also written to the cache file. Each failure before the file is opened is
     * recorded and returns null.
     */
    private WebResourceResponse saveToFile(String baseURLString) {
        final URL url;
        try {
            url = new URL(baseURLString);
        } catch (MalformedURLException e) {
            activity.recordException("URL creation failed", e);
            return null;
        }

        final URLConnection urlConnection;
        try {
            // The connection is wrapped by Firebase Performance monitoring before it is used.
            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } catch (IOException e) {
            activity.recordException("Connection open for asset downloading failed", e);
            return null;
        }

        final InputStream inputStream;
        try {
            inputStream = urlConnection.getInputStream();
        } catch (IOException e) {
            activity.recordException("url connection input stream creation failed (" + baseURLString + ")", e);
            return null;
        }

        // Read once the input stream is open, when the response headers are available.
        final long maxAgeMillis = getMaxAgeMillis(urlConnection);

        final FileOutputStream fileOutputStream;
        try {
            // Closing this stream is what registers the entry, so the file counts as cached only
            // after it has been written and closed; a stream that is never closed leaves a file
            // with no index entry.
            fileOutputStream = new FileOutputStream(new File(cacheDir, getCacheFileName(baseURLString))) {
                @Override
                public void close() throws IOException {
                    super.close();
                    logger.d(DEBUG_TAG, "Cache file stored: "+ baseURLString);
                    register(baseURLString, maxAgeMillis);
                }
            };
        } catch (FileNotFoundException e) {
            activity.recordException("file output stream creation failed (" + baseURLString + ")", e);
            try {
                // The network stream is closed here because no response will take ownership of it.
                inputStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }

        final TeeInputStream teeInputStream = new TeeInputStream(inputStream, fileOutputStream);
        // Content type and encoding come straight from the response headers and may be null.
        return new WebResourceResponse(urlConnection.getContentType(),
                urlConnection.getContentEncoding(), teeInputStream);
    }
}
