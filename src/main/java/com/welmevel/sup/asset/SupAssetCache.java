package com.welmevel.sup.asset;

import android.util.Log;

import com.welmevel.sup.SupUserPreferences;
import com.welmevel.sup.SupUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds two maps, one keyed by full URL and one by URL without parameters. Only the full-URL map
 * is persisted; the other is rebuilt in load().
 */
public class SupAssetCache {

    private final ConcurrentHashMap<String, CacheEntry> cacheEntries = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CacheEntry> cacheEntriesBaseURL = new ConcurrentHashMap<>();
    private final SupUserPreferences userPreferences;
    private static final Type CACHE_TYPE = new TypeToken<Map<String, CacheEntry>>() {}.getType();
    private static final Gson GSON = new Gson();
    private boolean dirty = false;
    private static final String ASSET_CACHE_DB_KEY = "asset_cache_db";
    private static final String DEBUG_TAG = "Welmevel";

    public SupAssetCache(SupUserPreferences userPreferences) {
        this.userPreferences = userPreferences;
        load();
    }

    public void add(String url, CacheEntry cacheEntry) {
        cacheEntries.put(url, cacheEntry);
        // URLs that share a base overwrite each other's base-map entry, so the last one added
        // wins.
        cacheEntriesBaseURL.put(SupUtils.getUrlWithoutParameters(url), cacheEntry);
        dirty = true;
    }

    public void remove(String url) {
        cacheEntries.remove(url);
        cacheEntriesBaseURL.remove(SupUtils.getUrlWithoutParameters(url));
        dirty = true;
    }

    public CacheEntry get(String url) {
        return cacheEntries.get(url);
    }

    public boolean containsURL(String url) {
        return cacheEntries.containsKey(url);
    }

    public boolean containsBaseURL(String url) {
        return cacheEntriesBaseURL.containsKey(SupUtils.getUrlWithoutParameters(url));
    }

    public int size() {
        return cacheEntries.size();
    }

    public void save() {
        // Skips the preferences write when nothing changed since the last load or save.
        if (dirty) {
            String json = GSON.toJson(cacheEntries);
            userPreferences.setString(ASSET_CACHE_DB_KEY, json);
            Log.i(DEBUG_TAG, "Asset DB saved");
            dirty = false;
        }
    }

    public void load() {
        String json = userPreferences.getString(ASSET_CACHE_DB_KEY);
        try {
            cacheEntries.clear();
            // Gson returns null for missing or empty JSON, hence the null check.
            Map<String, CacheEntry> warehouseCacheHashMap = GSON.fromJson(json, CACHE_TYPE);
            if (warehouseCacheHashMap != null){
                cacheEntries.putAll(warehouseCacheHashMap);
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "couldn't read asset cache: ", e);
            // A corrupt stored value leaves the cache empty rather than partly filled.
            cacheEntries.clear();
        }
        for (Map.Entry<String, CacheEntry> entry : cacheEntries.entrySet()) {
            cacheEntriesBaseURL.put(SupUtils.getUrlWithoutParameters(entry.getKey()), entry.getValue());
        }
        dirty = false;
    }
}
