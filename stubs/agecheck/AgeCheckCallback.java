// Stand-in for Google Play Age Signals.
package agecheck;

import agerequest.ResultHolder;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class AgeCheckCallback {
    public final AgeCheckClient client;
    public final TaskCompletionSource resultSource;
    public final TaskCompletionSource errorSource;
    public final ResultHolder holder;

    public AgeCheckCallback(AgeCheckClient client, TaskCompletionSource resultSource, TaskCompletionSource errorSource, ResultHolder holder) {
        this.client = client;
        this.resultSource = resultSource;
        this.errorSource = errorSource;
        this.holder = holder;
    }
}
