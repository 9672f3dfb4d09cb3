/*
 * Stub for a function that cannot be called: it registers under a fixed Unit-returning signature,
 * and every invocation fails with the requested function name.
 */
package app.flow;

import java.util.List;

public final class UnknownFunctionStub extends FunctionStub {

    public final String message;

    public UnknownFunctionStub(String objectName, String functionName, kotlin.collections.b0_2 parameters, compute.ComputeResult observer) {
        super(objectName, "suspend fun unknownFunction(): kotlin.Unit", parameters, serial.UnitResultSerializer.INSTANCE, observer);
        // The requested function name is kept only to become the exception message.
        this.message = functionName;
    }

    @Override
    public final Object invoke(service.Service chunkReader, List rawData, androidx.lifecycle.l0_2 activity) throws service.CallException {
        // The arguments are ignored; each call throws.
        throw new service.CallException(message);
    }
}
