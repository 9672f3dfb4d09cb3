// Stand-in for a Helpshift SDK task (name as the app calls it).
package io.didomi.sdk;

import support.HelpshiftSession;

/**
 * A support SDK task (kind 24 sets the session's language).
 */
public final class vn implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public vn(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        ((HelpshiftSession) target).language = (String) value;
    }
}
