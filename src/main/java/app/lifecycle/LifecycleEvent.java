/*
 * Five lifecycle events whose ordinals follow the declaration order, from ON_CONFIGURE at 0 to
 * ON_OPEN at 4.
 */
package app.lifecycle;

public enum LifecycleEvent {
    ON_CONFIGURE,
    ON_CREATE,
    ON_UPGRADE,
    ON_DOWNGRADE,
    ON_OPEN,
}
