// Stand-in for Firebase Performance Monitoring.
package com.google.firebase.perf.network;

/**
 * Performance monitoring is off: the connection is used as it is.
 */
public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
