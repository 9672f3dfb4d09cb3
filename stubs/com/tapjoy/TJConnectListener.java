// Stand-in for the Tapjoy offerwall SDK.
package com.tapjoy;

public abstract class TJConnectListener {
    public abstract void onConnectSuccess();

    public abstract void onConnectFailure(int errorCode, String errorMessage);
}
