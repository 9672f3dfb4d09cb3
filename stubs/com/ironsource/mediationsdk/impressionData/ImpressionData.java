// Stand-in for the IronSource (LevelPlay) ads SDK.
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one shown ad earned, and where it came from.
 */
public final class ImpressionData {
    private final String instanceName;
    private final Double revenue;

    public ImpressionData(String instanceName, Double revenue) {
        this.instanceName = instanceName;
        this.revenue = revenue;
    }

    public JSONObject getAllData() {
        JSONObject data = new JSONObject();
        try {
            data.put("adNetwork", getAdNetwork());
            data.put("adFormat", getAdFormat());
            data.put("instanceName", instanceName);
            data.put("precision", getPrecision());
            data.put("revenue", revenue);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    /**
     * Network, format and precision are fixed here, while the real impression data carries the
     * values of each ad shown.
     */
    public String getAdNetwork() {
        return "ironSource";
    }

    public String getAdFormat() {
        return "rewarded_video";
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getPrecision() {
        return "BID";
    }

    public Double getRevenue() {
        return revenue;
    }
}
