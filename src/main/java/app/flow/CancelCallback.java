/*
 * Adapts a job handle to the Cancellable interface and labels itself with its call source in
 * toString.
 */
package app.flow;

public final class CancelCallback implements Cancellable, Logger2 {

    public final jobs.JobHandle job;
    public final CallSource source;
    public String label;

    public CancelCallback(jobs.JobHandle job, CallSource source) {
        this.job = job;
        this.source = source;
    }

    @Override
    public final void setTag(String tag) {
        this.label = tag;
    }

    @Override
    public final void cancel() {
        // Every cancel passes the same shared "canceled" exception instance.
        job.cancel(CancellationSupport.canceledException);
    }

    @Override
    public final void close() {
    }

    @Override
    public final String toString() {
        return "CancelCallback/" + this.source;
    }
}
