// Stand-in for Google Play Age Signals.
package agecheck;

public final class AgeCheckException extends Exception {
    public final int errorCode;

    public AgeCheckException(int errorCode, int detail) {
        super("Age signals error " + errorCode);
        this.errorCode = errorCode;
    }
}
