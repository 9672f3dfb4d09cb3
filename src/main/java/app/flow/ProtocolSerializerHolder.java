/*
 * Exposes the ProtocolSerializer singleton as a ComputeResult.
 */
package app.flow;

import org.jetbrains.annotations.NotNull;

public final class ProtocolSerializerHolder {
    @NotNull
    public final compute.ComputeResult serializer() {
        return ProtocolSerializer.INSTANCE;
    }
}
