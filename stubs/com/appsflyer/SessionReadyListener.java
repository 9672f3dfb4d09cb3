// Stand-in for the AppsFlyer attribution SDK session readiness listener.
package com.appsflyer;

/**
 * Told when the library can start a session.
 */
public interface SessionReadyListener {
    void onSessionReady();
}
