// Stand-in for the real billing library (com.dranotec.billing.util), which is not part of this
// repository. It holds only the members the game calls and answers "unpaid": nothing is owned and
// no purchase completes, unless a test calls BillingHelper.setPaid(true).
package com.dranotec.billing.util;

/**
 * Told when a purchase request completed.
 */
public interface PurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
}
