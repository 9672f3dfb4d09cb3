/*
 * Handles a ValueCallback result by kind: 0 ignores the value and loads the game URL. Other kinds
 * parse the value as a JSON user record and push it to Firebase user properties, then optionally
 * to AppsFlyer as an email, then to a CleverTap profile.
 */
package com.welmevel.sup.android;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import app.callback.MultiCallbackHandler;
import pushsdk.CleverTapWrapper;
import app.persistence.PreferenceStore;
import ads.payload.AppsFlyerTracker;

import com.doradogames.conflictnations.worldwar3.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.HashMap;

public final class UserDataCallback implements ValueCallback {
   public final int kind;
   public final GameModule module;

   public UserDataCallback(GameModule gameModule, int kind) {
      this.kind = kind;
      this.module = gameModule;
   }

   @Override
   public void onReceiveValue(Object value) {
      switch (this.kind) {
         case 0: {
            this.module.loadGameUrl();
            return;
         }
         default: {
            String json = (String) value;
            String message = "getUserData: " + json;
            Log.i("com.welmevel.sup.android.j0", message);
            // Gson returns null for null or empty input, and then nothing is sent. Malformed JSON
            // throws out of the callback.
            UserData data = new Gson().fromJson(json, UserData.class);
            if (data != null) {
               Analytics analytics = this.module.analytics;
               FirebaseAnalytics firebaseAnalytics = analytics.firebaseWrapper.firebaseAnalytics;
               // Numeric fields become strings because Firebase user properties take string
               // values.
               String userId = String.valueOf(data.getUserID());
               firebaseAnalytics.setUserProperty("userID", userId);
               firebaseAnalytics.setUserProperty("userName", data.getUserName());
               firebaseAnalytics.setUserProperty("registrationDate", String.valueOf(data.getRegistrationDate()));
               firebaseAnalytics.setUserProperty("playerRank", String.valueOf(data.getPlayerRank()));
               // The email reaches AppsFlyer only when the appsflyer_share_hashed_email boolean
               // resource is true.
               if (((MainActivity) analytics.appConfig.target).getResources().getBoolean(R.bool.appsflyer_share_hashed_email)) {
                  AppsFlyerTracker tracker = analytics.appsFlyerTracker;
                  String userEmail = data.getUserEmail();
                  // Three cases: if the SDK is not ready, it logs and skips. An empty or null
                  // email clears user PII. Otherwise the email is set.
                  if (tracker.appsFlyerLib == null) {
                     Log.i("cf.a1", "AppsFlyer not initialized yet");
                  } else if (TextUtils.isEmpty(userEmail)) {
                     tracker.appsFlyerLib.clearUserPii();
                  } else {
                     Log.i("cf.a1", "AppsFlyer setUserEmail");
                     tracker.appsFlyerLib.setUserEmail(userEmail);
                  }
               }
               PreferenceStore eventTracker = this.module.eventTracker;
               // The CleverTap instance comes from the application context of the MainActivity
               // held in the store's first slot.
               CleverTapWrapper cleverTapWrapper = CleverTapWrapper.getInstance(((MainActivity) eventTracker.first).getApplicationContext());

               if (cleverTapWrapper == null) {
                  Log.e("d3.e", "CleverTapAPI instance is null, cannot update profile");
               } else {
                  HashMap profile = new HashMap<>();
                  profile.put("Name", data.getUserName());
                  // Identity is title_id, a dash and the user ID, e.g. XY-42 for title_id XY and
                  // ID 42.
                  profile.put("Identity", ((MainActivity) ((MultiCallbackHandler) eventTracker.second).target).getString(R.string.title_id) + "-" + data.getUserID());
                  profile.put("Email", data.getUserEmail());
                  cleverTapWrapper.api.profileManager.pushProfile(profile);
               }
            }
            return;
         }
      }
   }
}
