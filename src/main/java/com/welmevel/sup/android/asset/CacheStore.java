/*
 * Restores the persisted cache of CacheEntry values from the preference stored under
 * asset_cache_db, which Gson reads as a JSON map. The result is kept in two concurrent maps:
 * entries, keyed as stored, and entriesByKey, keyed by stringUtils.cacheKeyForUrl for each stored
 * key. The constructor runs load, so both maps are filled once it returns.
 */
package com.welmevel.sup.android.asset;

import android.util.Log;

import app.cache.EventLogger;

import com.welmevel.sup.android.AppLogger;
import com.welmevel.sup.android.MainActivity;
import com.welmevel.sup.android.PreferencesStore;
import com.welmevel.sup.android.SupMainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheStore {

    public final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, CacheEntry> entriesByKey = new ConcurrentHashMap<>();
    public final SupMainActivity activity;
    public final PreferencesStore prefs;
    public final AppLogger logger;
    public final EventLogger stringUtils;
    /**
     * The TypeToken keeps the generic map type, which Gson needs in order to build CacheEntry
     * values rather than plain maps.
     */
    private static final Type CACHE_TYPE = new TypeToken<Map<String, CacheEntry>>() {}.getType();
    public static final Gson gson = new Gson();
    public boolean dirty = false;
    private static final String ASSET_CACHE_DB_KEY = "asset_cache_db";
    private static final String DEBUG_TAG = "com.welmevel.sup.android.asset.a";

    public CacheStore(MainActivity activity, PreferencesStore prefs, AppLogger logger, EventLogger stringUtils) {
        this.activity = activity;
        this.prefs = prefs;
        this.logger = logger;
        this.stringUtils = stringUtils;
        load();
    }

    public void load() {
        String json = prefs.preferences.getString(ASSET_CACHE_DB_KEY, "");
        try {
            // A null parse result leaves entries empty. Any exception is logged and empties
            // entries, so a bad store leaves no partial map; this includes putAll meeting a null
            // key or value, which ConcurrentHashMap rejects.
            entries.clear();
            Map<String, CacheEntry> warehouseCacheHashMap = gson.fromJson(json, CACHE_TYPE);
            if (warehouseCacheHashMap != null){
                entries.putAll(warehouseCacheHashMap);
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "couldn't read asset cache: ", e);
            entries.clear();
        }
        // Runs after the try, so even a failed read reaches this loop, which then has an empty map
        // to walk.
        for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
            entriesByKey.put(stringUtils.cacheKeyForUrl(activity, entry.getKey()), entry.getValue());
        }
        // Memory now matches the stored preference, so dirty is cleared.
        dirty = false;
    }
}
