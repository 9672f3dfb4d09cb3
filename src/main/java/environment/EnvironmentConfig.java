package environment;

/**
 * The server stage a deep link asks for: stage 1 alpha, 2 beta, 3 rc, 4 release; tag is the task
 * id of an alpha server, or null.
 */
public final class EnvironmentConfig {
    public final int stage;
    public final String tag;

    public EnvironmentConfig(int stage, String tag) {
        this.stage = stage;
        this.tag = tag;
    }
}
