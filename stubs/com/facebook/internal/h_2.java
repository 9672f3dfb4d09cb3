// Stand-in for the Facebook SDK CallbackManagerImpl (name as the app calls it).
package com.facebook.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity-result callbacks by request code: a for this manager, c for every manager (guarded by
 * b).
 */
public final class h_2 {
    public static final Object b = new Object();
    public static Map<Integer, g_2> c = new HashMap<>();

    public final Map<Integer, g_2> a = new HashMap<>();
}
