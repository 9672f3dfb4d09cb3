// Stand-in for the Didomi consent SDK.
package io.didomi.sdk.events;

public final class ConsentChangedEvent {
}
