// Stand-in for the real billing library (com.dranotec.billing.util), which is not part of this
// repository. It holds only the members the game calls and answers "unpaid": nothing is owned and
// no purchase completes, unless a test calls BillingHelper.setPaid(true).
package com.dranotec.billing.util;

/**
 * Outcome of a billing request.
 */
public final class BillingResult {
    private final boolean success;
    private final String message;

    BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "BillingResult: " + (success ? "success" : "failure") + " (" + message + ")";
    }
}
