package ads;

/**
 * Whether a rewarded-video placement has reached its cap.
 */
public final class PlacementCappedInfo {
    public final String placementName;
    public final boolean isCapped;

    public PlacementCappedInfo(String placementName, boolean isCapped) {
        this.placementName = placementName;
        this.isCapped = isCapped;
    }
}
