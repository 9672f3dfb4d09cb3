/*
 * Service that receives either a result or an error.
 */
package app.flow;

public interface ResultCallback extends service.Service {
    void onResult(Object result);

    void onError(Throwable error);
}
