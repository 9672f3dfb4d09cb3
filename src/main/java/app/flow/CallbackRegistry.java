/*
 * Holds two shared static objects: an insertion-ordered synchronized set and a reference queue.
 */
package app.flow;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class CallbackRegistry {
    /**
     * Individual calls are synchronized; iterating the set still needs a lock held on the set
     * itself.
     */
    public static final Set activeCallbacks = Collections.synchronizedSet(new LinkedHashSet<>());
    public static final ReferenceQueue collectedRefs = new ReferenceQueue<>();
}
