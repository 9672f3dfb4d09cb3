// Stand-in for the Tapjoy offerwall SDK.
package com.tapjoy;

import app.cache.OfferwallError;

public interface TJPlacementListener {
    void onRequestSuccess(TJPlacement placement);

    /**
     * Takes OfferwallError here, where Tapjoy's listener takes a TJError.
     */
    void onRequestFailure(TJPlacement placement, OfferwallError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);

    void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId);

    void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity);

    void onClick(TJPlacement placement);
}
