package com.welmevel.sup.android;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the pushes that arrive while the app runs and hands their data on as the local
 * broadcast "MyOnMessageReceivedIntent", which SessionModule's receiver passes to the page.
 */
public final class SupMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent("MyOnMessageReceivedIntent");
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
