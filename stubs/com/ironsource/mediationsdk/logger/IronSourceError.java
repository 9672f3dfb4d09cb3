// Stand-in for the IronSource (LevelPlay) ads SDK.
package com.ironsource.mediationsdk.logger;

public final class IronSourceError {
    private final int mErrorCode;
    private final String mErrorMsg;

    public IronSourceError(int errorCode, String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMsg = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMsg;
    }
}
