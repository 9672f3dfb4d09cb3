/*
 * A FileOutputStream that, once closed, records the written file in the AssetCache's store. close
 * builds a CacheEntry from the URL, a version postfix taken from the query string, a MIME type
 * guessed from the URL's extension and the long given at construction. It then puts the entry into
 * both store maps and marks the store dirty, leaving persistence to AssetCache.saveAssetDb.
 */
package com.welmevel.sup.android;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.welmevel.sup.android.asset.CacheEntry;
import com.welmevel.sup.android.asset.CacheStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;

public final class CacheFileOutputStream extends FileOutputStream {

        public final AssetCache assetCache;
        public final String url;
        /**
         * Receives the constructor's fileHash argument and is passed unchanged as the CacheEntry's
         * last argument.
         */
        public final long dateInSeconds;

        public CacheFileOutputStream(
                AssetCache assetCache, File file, String cacheKey, long fileHash)
                throws FileNotFoundException {
            super(file);
            this.assetCache = assetCache;
            this.url = cacheKey;
            this.dateInSeconds = fileHash;
        }

        @Override
        public final void close() throws IOException {
            // The stream is closed first, so the file is complete before its entry exists; if
            // closing throws, no entry is recorded.
            super.close();
            assetCache.logger.d("com.welmevel.sup.android.l", "Cache file stored: " + url);
            Uri uri = Uri.parse(url);
            // A URL with no query keeps ""; a "bust" parameter supplies its value; otherwise the
            // first name is kept only if all digits, so "a.js?123" gives "123" while "a.js?v=2"
            // gives null.
            String postfix = "";
            final Set<String> queryParameterNames = uri.getQueryParameterNames();
            if (!queryParameterNames.isEmpty()) {
                if (queryParameterNames.contains("bust")) {
                    postfix = uri.getQueryParameter("bust");
                } else {
                    postfix = queryParameterNames.iterator().next();
                    Matcher matcher = AssetCache.NUMERIC_PATTERN.matcher(postfix);
                    if (!matcher.find()) {
                        postfix = null;
                    }
                }
            }
            // getFileExtensionFromUrl ignores the query, and an extension the map does not know
            // gives a null type.
            String mimeType =
                    MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            CacheStore assetStore = assetCache.assetStore;
            CacheEntry entry = new CacheEntry(url, postfix, mimeType, dateInSeconds);
            // put replaces any earlier entry for the same URL, so a file stored again overwrites
            // its old metadata.
            assetStore.entries.put(url, entry);
            assetStore.entriesByKey.put(
                    assetStore.stringUtils.cacheKeyForUrl(assetStore.activity, url), entry);
            assetStore.dirty = true;
        }
    }
