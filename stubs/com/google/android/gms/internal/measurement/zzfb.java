// Stand-in for the Firebase Analytics measurement client (names as the app calls them).
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what would be uploaded: zzh logs an event, zzk sets a user property.
 */
public final class zzfb {
    public final List<String> events = new ArrayList<>();
    public final List<Bundle> eventParams = new ArrayList<>();
    public final Map<String, Object> userProperties = new HashMap<>();

    public synchronized void zzh(String name, Bundle params) {
        events.add(name);
        eventParams.add(params);
    }

    public synchronized void zzk(String origin, String name, Object value, boolean setOnDevice) {
        userProperties.put(name, value);
    }
}
