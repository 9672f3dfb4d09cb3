// Stand-in for Firebase Cloud Messaging (names as the app calls them).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Firebase Cloud Messaging: c() is getInstance(), e() is getToken(). The registration token is
 * made once per process.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging c() {
        return INSTANCE;
    }

    public Task<String> e() {
        return Tasks.forResult(token);
    }
}
