// Stand-in for the Didomi consent SDK.
package io.didomi.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.exceptions.DidomiNotReadyException;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.models.UserStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The consent SDK. It is ready once initialised; until then its consent cannot be read. The user
 * gives consent (setUserStatus) for purposes and vendors, and every change is told to the event
 * listeners.
 */
public final class Didomi {
    private static final Didomi INSTANCE = new Didomi();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DidomiCallable> readyCallbacks = new ArrayList<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private Set<String> enabledPurposes = new HashSet<>();
    private Set<String> enabledVendors = new HashSet<>();
    private boolean ready;

    public static Didomi getInstance() {
        return INSTANCE;
    }

    public void initialize(Application application, DidomiInitializeParameters parameters) {
        // The parameters are ignored and readiness comes on the next main-looper turn; the Didomi
        // SDK loads its configuration from them first.
        handler.post(() -> {
            List<DidomiCallable> callbacks;
            synchronized (this) {
                ready = true;
                callbacks = new ArrayList<>(readyCallbacks);
                readyCallbacks.clear();
            }
            for (DidomiCallable callback : callbacks) {
                call(callback);
            }
        });
    }

    public void onReady(DidomiCallable callback) {
        synchronized (this) {
            if (!ready) {
                readyCallbacks.add(callback);
                return;
            }
        }
        handler.post(() -> call(callback));
    }

    public synchronized void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public synchronized UserStatus getUserStatus() throws DidomiNotReadyException {
        checkReady();
        return new UserStatus(new HashSet<>(enabledPurposes), new HashSet<>(enabledVendors));
    }

    public boolean isConsentRequired() throws DidomiNotReadyException {
        checkReady();
        // Always true here, whereas the Didomi SDK decides this from the user's location and its
        // configuration.
        return true;
    }

    public void showPreferences(Activity activity) throws DidomiNotReadyException {
        checkReady();
        activity.startActivity(new android.content.Intent("io.didomi.sdk.SHOW_PREFERENCES"));
    }

    /**
     * The user's choice: the purposes and vendors consented to from now on.
     */
    public void setUserStatus(Set<String> enabledPurposeIds, Set<String> enabledVendorIds) throws DidomiNotReadyException {
        List<EventListener> toNotify;
        synchronized (this) {
            checkReady();
            enabledPurposes = new HashSet<>(enabledPurposeIds);
            enabledVendors = new HashSet<>(enabledVendorIds);
            toNotify = new ArrayList<>(listeners);
        }
        for (EventListener listener : toNotify) {
            listener.consentChanged(new ConsentChangedEvent());
        }
    }

    private void checkReady() throws DidomiNotReadyException {
        if (!ready) {
            throw new DidomiNotReadyException();
        }
    }

    private static void call(DidomiCallable callback) {
        try {
            callback.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
