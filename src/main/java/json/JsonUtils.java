package json;

import ads.PlacementCappedInfo;

import com.google.gson.Gson;
import com.ironsource.mediationsdk.model.Placement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewarded-video placements and their capping as the page receives them: each object carries the
 * placement's fields under their own names, and a placement IronSource does not know is null.
 */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static JSONObject placementToJson(Placement placement) throws JSONException {
        return placement == null ? null : new JSONObject(GSON.toJson(placement));
    }

    public static String listToJson(List<PlacementCappedInfo> cappedInfos) throws JSONException {
        return new JSONArray(GSON.toJson(cappedInfos)).toString();
    }
}
