/*
 * Turns one queued init action into a call on the queue's android interface, with actionId
 * choosing the branch and jsonData supplying the arguments. Ids 0 to 3 read their keys and call an
 * init method. Every other id falls to the default branch, including the 4 that createHandler
 * gives to isRewardedVideoAvailable.
 */
package com.welmevel.sup.android.actionqueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles initialization actions.
 */
public final class InitActionHandler implements ActionHandler {

    private final int actionId;
    private final SupNativeActionQueue queue;

    public InitActionHandler(SupNativeActionQueue queue, int actionId){
        this.actionId = actionId;
        this.queue = queue;
    }

    @Override
    public void handle(JsonObject jsonData) {
        // A missing key makes get return null, so getAsString throws NullPointerException;
        // QueuedActionRunnable catches and records it.
        switch (actionId) {
            case 0: {
                String userId = jsonData.get("userID").getAsString();
                queue.androidInterface.initIronSrc(userId);
                break;
            }
            case 1: {
                String userId = jsonData.get("userID").getAsString();
                String ironSrcAppKey = jsonData.get("appKey").getAsString();
                queue.androidInterface.initIronSrcWithAppKey(userId, ironSrcAppKey);
                break;
            }
            case 2: {
                String userId = jsonData.get("userID").getAsString();
                String ironSrcAppKey = jsonData.get("appKey").getAsString();

                // supportedTypes must be a JSON array of strings; each element is copied in order,
                // so a two-element array becomes a two-item list.
                JsonArray supportedTypesArray = jsonData.getAsJsonArray("supportedTypes");
                final List<String> supportedTypes = new ArrayList<>();
                for (int i = 0; i < supportedTypesArray.size(); i++) {
                    supportedTypes.add(supportedTypesArray.get(i).getAsString());
                }
                queue.androidInterface.initIronSrcWithSupportedTypes(userId, ironSrcAppKey, supportedTypes);
                break;
            }
            case 3: {
                String userID = jsonData.get("userID").getAsString();
                String tapJoySdkKey = jsonData.get("sdkKey").getAsString();
                String tapjoyOfferwallPlacementName = jsonData.get("offerwallPlacementName").getAsString();
                queue.androidInterface.initTapjoy(userID, tapJoySdkKey, tapjoyOfferwallPlacementName);
                break;
            }
            // Reads no keys, so this branch works even with an empty jsonData object.
            default: {
                queue.androidInterface.isRewardedVideoAvailable();
            }
        }
    }
}
