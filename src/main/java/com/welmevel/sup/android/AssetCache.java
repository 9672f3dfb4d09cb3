/*
 * Keeps a disk cache of web assets in the app's cache directory, with each file named by the
 * uppercase hex MD5 of its key and its metadata held in a CacheStore. The constructor compiles two
 * regex lists and reads a flag from app resources, then builds the store. removeFromCache deletes
 * an entry's file, drops it from both store maps and marks the store dirty. saveAssetDb writes the
 * entries map to preferences as JSON only while the store is dirty, so several changes can be made
 * and then saved with one call.
 */
package com.welmevel.sup.android;

import app.cache.EventLogger;

import app.callback.MultiCallbackHandler;

import com.welmevel.sup.android.asset.CacheEntry;
import com.welmevel.sup.android.asset.CacheStore;
import com.doradogames.conflictnations.worldwar3.R;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class AssetCache {

        // Matches max-age
        //  Cache-Control	public, *max-age=14400
        public static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
        /**
         * Matches strings made only of ASCII digits, and also the empty string because * allows
         * zero digits; CacheFileOutputStream uses it to test a query parameter name.
         */
        public static final Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9]*$");
        /**
         * Needs at least two dotted parts at the end and captures the last one: "app.min.js" gives
         * group 1 ".js", while "app.js" has only one dot and does not match.
         */
        public static final Pattern EXTENSION_PATTERN =
                Pattern.compile("\\.[a-zA-Z0-9]+(\\.[^.]+)$");
        /**
         * Equals 86,400,000 milliseconds.
         */
        public static final long ONE_DAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

        public final SupMainActivity activity;
        public final File cacheDir;
        public final AppLogger logger;
        public final EventLogger stringUtils;
        public final CacheStore assetStore;

        public final Pattern[] assetPatterns;
        public final Pattern[] cacheablePatterns;
        public final Boolean extractFileHash;

        public AssetCache(
                MainActivity activity,
                MultiCallbackHandler appConfig,
                PreferencesStore preferences,
                AppLogger logger,
                EventLogger stringUtils) {
            this.activity = activity;
            this.cacheDir = activity.getCacheDir();
            this.logger = logger;
            this.stringUtils = stringUtils;
            // Resources come from appConfig.target cast to MainActivity, so a target of any other
            // type fails here with ClassCastException.
            var resources = ((MainActivity) appConfig.target).getResources();
            var assetPatternStrings = resources.getStringArray(R.array.asset_patterns);

            // Each pattern is compiled once here so later matching needs no recompilation; an
            // invalid expression in the resource array makes the constructor throw
            // PatternSyntaxException.
            this.assetPatterns = new Pattern[assetPatternStrings.length];
            for (int i = 0; i < assetPatternStrings.length; i++) {
                assetPatterns[i] = Pattern.compile(assetPatternStrings[i]);
            }
            var cacheablePatternStrings = resources.getStringArray(R.array.cacheable_patterns);

            this.cacheablePatterns = new Pattern[cacheablePatternStrings.length];
            for (int i = 0; i < cacheablePatternStrings.length; i++) {
                cacheablePatterns[i] = Pattern.compile(cacheablePatternStrings[i]);
            }
            this.extractFileHash =
                    resources.getBoolean(R.bool.asset_extract_file_hash);

            this.assetStore = new CacheStore(activity, preferences, logger, stringUtils);
        }

        /**
         * The digest always has 32 hex characters, so key "a" maps to the cache directory plus
         * separator plus 0CC175B9C0F1B6A831C399E269772661.
         */
        public final String getCachedFilePath(String cacheKey) {
            return cacheDir.getPath() + File.separator + md5(cacheKey);
        }

        public final String md5(final String s) {
            final String MD5 = "MD5";
            try {
                // Create MD5 Hash
                MessageDigest digest = MessageDigest.getInstance(MD5);
                StringBuilder hexString = new StringBuilder();
                // getBytes uses the platform default charset, and %02X prints each boxed byte as
                // two uppercase digits, with negatives taken as unsigned, so byte -1 becomes "FF".
                for (byte aMessageDigest : digest.digest(s.getBytes())) {
                    hexString.append(String.format("%02X", aMessageDigest));
                }
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so this is reported as an unchecked error
                // instead of a checked one.
                throw new IllegalStateException("md5 is not supported");
            }
        }

        public final void removeFromCache(String cacheKey) {
            logger.d("com.welmevel.sup.android.l", "**** Remove cache: " + cacheKey);
            // An unknown key changes nothing, not even the dirty flag.
            CacheEntry assetInfo = assetStore.entries.get(cacheKey);
            if (assetInfo != null) {
                // The file path is derived from the entry's url field, not from the key passed in.
                File cacheFile = new File(getCachedFilePath(assetInfo.url));
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                assetStore.entries.remove(cacheKey);

                // The secondary index is keyed by cacheKeyForUrl, so it must be removed with the
                // same derived key that CacheFileOutputStream.close used when it put the entry.
                assetStore.entriesByKey.remove(
                        assetStore.stringUtils.cacheKeyForUrl(assetStore.activity, cacheKey));
                assetStore.dirty = true;
            }
        }

        public final void saveAssetDb() {
            if (assetStore.dirty) {
                // Only the entries map is serialized; entriesByKey is not saved here.
                String gsonStr = CacheStore.gson.toJson(assetStore.entries);
                assetStore.prefs
                        .editor
                        .putString("asset_cache_db", gsonStr)
                        .apply();
                assetStore.logger.i("com.welmevel.sup.android.asset.a", "Asset DB saved");
                // The flag is cleared once apply has queued the write, so a second call with no
                // changes in between writes nothing.
                assetStore.dirty = false;
            }
        }
    }
