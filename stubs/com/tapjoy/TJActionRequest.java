// Stand-in for the Tapjoy offerwall SDK.
package com.tapjoy;

/**
 * A purchase or reward the offerwall asks the app for.
 */
public final class TJActionRequest {
}
