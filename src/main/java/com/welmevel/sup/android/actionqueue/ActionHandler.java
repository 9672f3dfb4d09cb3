package com.welmevel.sup.android.actionqueue;

import com.google.gson.JsonObject;

/**
 * Handler that knows how to execute the action matching the jsonData.
 */
public interface ActionHandler {
    /**
     * Execute the action on the android interface with the data provided from the web app.
     */
    void handle(JsonObject jsonData);
}
