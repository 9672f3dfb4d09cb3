/*
 * Callback with one method that is handed a ResultData.
 */
package app.callback2;

import results.ResultData;

public interface ResultCallback {
    void onResult(ResultData data);
}
