// Stand-in for the Helpshift SDK.
package support;

import java.util.Map;

/**
 * The installed support SDK: taskQueue runs its work, language is the one it shows.
 */
public final class HelpshiftSession {
    public static HelpshiftSession instance;

    public final String appId;
    public final String domain;
    public final Map<String, Object> config;
    public final TaskQueue taskQueue = new TaskQueue();
    public String language;

    public HelpshiftSession(String appId, String domain, Map<String, Object> config) {
        this.appId = appId;
        this.domain = domain;
        this.config = config;
    }

    public static boolean isInitialized() {
        return instance != null;
    }
}
