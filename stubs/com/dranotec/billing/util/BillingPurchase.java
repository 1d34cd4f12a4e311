// Stand-in for the real billing library (com.dranotec.billing.util), which is not part of this
// repository. It holds only the members the game calls and answers "unpaid": nothing is owned and
// no purchase completes, unless a test calls BillingHelper.setPaid(true).
package com.dranotec.billing.util;

/**
 * A completed purchase of one product.
 */
public final class BillingPurchase {
    private final String sku;

    BillingPurchase(String sku) {
        this.sku = sku;
    }

    /** The product id (SKU) that was bought. */
    public String getSku() {
        return sku;
    }
}
