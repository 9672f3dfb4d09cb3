// Stand-in for Google Play Age Signals.
package agerequest;

public final class ResultHolder {
}
