/*
 * Exposes the RequestSerializer singleton as a ComputeResult.
 */
package app.flow;

import org.jetbrains.annotations.NotNull;

public final class RequestSerializerHolder {
    @NotNull
    public final compute.ComputeResult serializer() {
        return RequestSerializer.INSTANCE;
    }
}
