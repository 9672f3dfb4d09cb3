// Stand-in for the IronSource (LevelPlay) ads SDK.
package com.ironsource.mediationsdk.adunit.adapter.utility;

/**
 * Details of the ad shown.
 */
public final class AdInfo {
}
