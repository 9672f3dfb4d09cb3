/*
 * Maps an action id chosen by SupNativeActionQueue.createHandler onto one call of the queue's
 * android interface, reading that call's arguments from jsonData. Most branches read required keys
 * and throw when one is missing. QueuedActionRunnable records that failure, and the interface
 * method is not called. Ids with no case of their own take the default branch, including 29 for
 * shareSimpleMessage.
 */
package com.welmevel.sup.android.actionqueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Executes an action from the {@link SupAndroidInterface} that is registered with a given action id.
 */
public final class SupInterfaceActionHandler implements ActionHandler {

    private final int actionId;
    private final SupNativeActionQueue queue;

    public SupInterfaceActionHandler(SupNativeActionQueue queue, int actionId) {
        this.actionId = actionId;
        this.queue = queue;
    }

    @Override
    public void handle(JsonObject jsonData) {
        // Each id must match the number createHandler pairs with the action name; renumbering a
        // case without updating createHandler sends that action to a different interface method.
        switch (actionId) {
            case 0: {
                boolean hasPersonalizedAds = jsonData.get("hasPersonalizedAds").getAsBoolean();
                queue.androidInterface.setPersonalizedAdsConsent(hasPersonalizedAds);
                break;
            }
            case 1: {
                String placementName = jsonData.get("placementName").getAsString();
                queue.androidInterface.showRewardedVideo(placementName);
                break;
            }
            case 2: {
                // placementNames is a JSON array that jsonUtils.toStringArray converts, and the
                // result goes straight to the interface as a String array.
                final String[] placementNames = queue.jsonUtils.toStringArray(
                        jsonData.getAsJsonArray("placementNames"));
                queue.androidInterface.getRewardedVideoPlacementInfo(placementNames);
                break;
            }
            case 3: {
                // Uses the same conversion as id 2; the action name
                // areRewardedVideoPlacementsCapped arrives here, but the interface method called
                // is isRewardedVideoPlacementsCapped.
                final String[] placementNames = queue.jsonUtils.toStringArray(
                        jsonData.getAsJsonArray("placementNames"));
                queue.androidInterface.isRewardedVideoPlacementsCapped(placementNames);
                break;
            }
            case 4: {
                // checkoutData is forwarded as a raw string and is not parsed here.
                String purchaseProductJson = jsonData.get("checkoutData").getAsString();
                queue.androidInterface.onCheckout(purchaseProductJson);
                break;
            }
            case 5: {
                String soundFile = jsonData.get("soundFile").getAsString();
                // loop is read as a boolean; ids 6 to 10 pass the same soundFile value on to the
                // interface for play, pause, stop, volume and fade.
                boolean playLoop = jsonData.get("loop").getAsBoolean();
                queue.androidInterface.soundRegister(soundFile, playLoop);
                break;
            }
            case 6: {
                String soundFile = jsonData.get("soundFile").getAsString();
                queue.androidInterface.soundPlay(soundFile);
                break;
            }
            case 7: {
                String soundFile = jsonData.get("soundFile").getAsString();
                queue.androidInterface.soundPause(soundFile);
                break;
            }
            case 8: {
                String soundFile = jsonData.get("soundFile").getAsString();
                queue.androidInterface.soundStop(soundFile);
                break;
            }
            case 9: {
                String soundFile = jsonData.get("soundFile").getAsString();
                // The volume comes from the key value, not from a key named volume.
                float volume = jsonData.get("value").getAsFloat();
                queue.androidInterface.soundVolume(soundFile, volume);
                break;
            }
            case 10: {
                String soundFile = jsonData.get("soundFile").getAsString();
                float from = jsonData.get("from").getAsFloat();
                float to = jsonData.get("to").getAsFloat();
                // from, to and fadeDurationSecond are all read as floats, so a fade from 1 to 0
                // over 2 seconds arrives as 1.0f, 0.0f, 2.0f.
                float duration = jsonData.get("fadeDurationSecond").getAsFloat();
                queue.androidInterface.soundFade(soundFile, from, to, duration);
                break;
            }
            case 11: {
                JsonElement implementationTypeElement = jsonData.get("chatData");
                // Unlike the other branches, an absent chatData key is skipped without throwing; a
                // key present as JSON null still reaches getAsString.
                if (implementationTypeElement != null) {
                    String type = implementationTypeElement.getAsString();
                    queue.androidInterface.openFAQ(type);
                }
                break;
            }
            case 12: {
                JsonElement implementationTypeElement = jsonData.get("chatData");
                // chatData is optional here, as in id 11.
                if (implementationTypeElement != null) {
                    String type = implementationTypeElement.getAsString();
                    queue.androidInterface.openLiveSupportChat(type);
                }
                break;
            }
            case 13: {
                queue.androidInterface.showInAppPromo();
                break;
            }
            case 14: {
                queue.androidInterface.askNotificationPermission();
                break;
            }
            case 15: {
                // jsonReceipt must be a JSON string value and is forwarded unparsed.
                String jsonReceipt = jsonData.get("jsonReceipt").getAsString();
                queue.androidInterface.onNativePaymentValidated(jsonReceipt);
                break;
            }
            case 16: {
                queue.androidInterface.openSystemPnSettings();
                break;
            }
            case 17: {
                queue.androidInterface.getPnStatus();
                break;
            }
            case 18: {
                String placementName = jsonData.get("placementName").getAsString();
                queue.androidInterface.showOfferwall(placementName);
                break;
            }
            case 19: {
                queue.androidInterface.isOfferwallAvailable();
                break;
            }
            case 20: {
                queue.androidInterface.openDidomiPreferences();
                break;
            }
            case 21: {
                String url = jsonData.get("url").getAsString();
                queue.androidInterface.openExternalURL(url);
                break;
            }
            case 22: {
                queue.androidInterface.openAppReview();
                break;
            }
            case 23: {
                queue.androidInterface.logNewRegistration();
                break;
            }
            case 24: {
                // The JSON key method supplies the event type, and parametersJsonString must
                // itself be a string, not a nested object.
                String eventType = jsonData.get("method").getAsString();
                String correspondingData = jsonData.get("parametersJsonString").getAsString();
                queue.androidInterface.logEvent(eventType, correspondingData);
                break;
            }
            case 25: {
                String tutorialStepName = jsonData.get("name").getAsString();
                queue.androidInterface.logTutorialEvent(tutorialStepName);
                break;
            }
            case 26: {
                queue.androidInterface.logShopOpen();
                break;
            }
            case 27: {
                String gameId = jsonData.get("gameID").getAsString();
                queue.androidInterface.beforeLoadAnotherGame(gameId);
                break;
            }
            case 28: {
                // The interface takes the product ids first and the country code second, the
                // reverse of the order in which they are read.
                String targetCountryCode = jsonData.get("countryID").getAsString();
                String[] productIDs = queue.jsonUtils.toStringArray(
                        jsonData.getAsJsonArray("psProductIDs"));
                queue.androidInterface.getNativeOffers(productIDs, targetCountryCode);
                break;
            }
            // Reached by shareSimpleMessage's id 29 and by any id without its own case, all of
            // which need a message key.
            default: {
                String message = jsonData.get("message").getAsString();
                queue.androidInterface.shareSimpleMessage(message);
            }
        }
    }
}
