/*
 * Receives AppsFlyer attribution callbacks for an AppsFlyerTracker. On success it replaces the
 * static AppsFlyerTracker.conversionData map with the string-valued entries of the result and logs
 * them between banner lines; on failure it only logs the message.
 */
package com.welmevel.sup.android;

import android.util.Log;

import app.text.StringBuilderHelper;

import ads.payload.AppsFlyerTracker;


import app.util.CollectionUtils;

import com.appsflyer.share.AppsFlyerConversionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ConversionListener implements AppsFlyerConversionListener {

    public final AppsFlyerTracker tracker;

    public ConversionListener(AppsFlyerTracker tracker) {
        this.tracker = tracker;
    }


    @Override
    public final void onConversionDataSuccess(final Map conversionData) {

        // A new map is assigned on each success, so data from an earlier callback is discarded,
        // not merged.
        AppsFlyerTracker.conversionData = new HashMap();

        // Only string attribution values are kept
        for (final Object o : conversionData.entrySet()) {

            final Map.Entry attribute = (Map.Entry) o;

            // instanceof also drops null values; keys are cast to String, so a non-string key
            // would throw.
            if (attribute.getValue() instanceof String) {
                final String key = (String) attribute.getKey();
                final String value = attribute.getValue().toString();
                AppsFlyerTracker.conversionData.put(key, value);
            }
        }

        HashMap data = AppsFlyerTracker.conversionData;
        String title = "cf.a1".concat(" onConversionDataSuccess");
        StringBuilder builder = new StringBuilder(CollectionUtils.concat(".\n******", title, "******\n"));
        // Dumps the map just built, one "key: value" line per entry.
        for (String key : (Set<String>) data.keySet()) {
            StringBuilderHelper.appendAll(builder, key, ": ", (String) data.get(key), "\n");
        }
        Log.i("bf.w0", builder.append("*******************************").toString());
    }


    @Override
    public final void onConversionDataFail(final String errorMessage) {
        String message = "onConversionDataFail: " + errorMessage;
        Log.i("cf.a1", message);
    }

}
