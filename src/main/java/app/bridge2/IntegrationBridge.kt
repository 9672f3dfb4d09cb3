package app.bridge2

import android.util.Log
import app.cache.EventLogger
import org.json.JSONException

/**
 * Builds the Helpshift configuration parts from the page's JSON. Its other roles stay in
 * IntegrationBridge.unbuilt.kt, out of the build.
 */
open class IntegrationBridge {

    /**
     * Missing fields default to "not-specified" for userID and username and "-1" for gameID. beta
     * is true only when betaLevel equals "Beta" exactly. Any JSON or runtime failure yields an
     * empty map instead of throwing.
     */
    fun buildCustomIssueFields(contextData: String): HashMap<String, Any?> {
        try {
            val customFields = HashMap<String, Any?>()
            val userProperties = EventLogger.jsonToMap(contextData)
            val beta: Boolean = ("Beta" == userProperties["betaLevel"])
            customFields["beta"] = EventLogger.issueField("boolean", java.lang.String.valueOf(beta))
            val userId: String = userProperties["userID"]?.toString() ?: "not-specified"
            customFields["userid"] = EventLogger.issueField("number", userId)
            val gameId: String = userProperties["gameID"]?.toString() ?: "-1"
            customFields["gameid"] = EventLogger.issueField("number", gameId)
            val username: String = userProperties["username"]?.toString() ?: "not-specified"
            customFields["username"] = EventLogger.issueField("singleline", username)
            Log.d(
                "fc.e", ("Helpshift Custom Issue Fields: \n"
                        + "beta: " + beta + "\n"
                        + "userid: " + userId + "\n"
                        + "gameid: " + gameId + "\n"
                        + "username: " + username)
            )
            return customFields
        } catch (e: JSONException) {
            return HashMap()
        } catch (e: RuntimeException) {
            return HashMap()
        }
    }

    /**
     * "meta" holds each field's raw value and "custom" its {type, value} pair, as the support
     * configuration takes them when the page sends arbitrary types.
     */
    @Throws(JSONException::class)
    fun buildCustomFields(contextData: String): HashMap<String, Any> =
        EventLogger.customFieldsJsonStringToMap(contextData, false)

    /**
     * Only string, boolean and number values are kept as metadata.
     */
    @Throws(JSONException::class)
    fun buildCustomMetadata(contextData: String): HashMap<String, Any> =
        EventLogger.jsonStringToMap(contextData, true)
}
