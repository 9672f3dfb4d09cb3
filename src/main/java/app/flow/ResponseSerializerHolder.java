/*
 * Exposes the TimeWindow singleton as a ComputeResult.
 */
package app.flow;

import org.jetbrains.annotations.NotNull;

public final class ResponseSerializerHolder {
    @NotNull
    public final compute.ComputeResult serializer() {
        return TimeWindow.INSTANCE;
    }
}
