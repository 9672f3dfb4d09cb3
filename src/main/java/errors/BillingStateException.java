package errors;

/**
 * The billing client was not ready for an action, and its retries ran out.
 */
public final class BillingStateException extends Exception {
    public BillingStateException(String message) {
        super(message);
    }
}
