// Stand-in for the real billing library (com.dranotec.billing.util), which is not part of this
// repository. It holds only the members the game calls and answers "unpaid": nothing is owned and
// no purchase completes, unless a test calls BillingHelper.setPaid(true).
package com.dranotec.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The products owned when the inventory was queried.
 */
public final class BillingInventory {
    private final List<String> owned;

    BillingInventory(List<String> owned) {
        this.owned = new ArrayList<String>(owned);
    }

    /** The purchase of the given SKU, or null when it is not owned. */
    public BillingPurchase getPurchase(String sku) {
        return owned.contains(sku) ? new BillingPurchase(sku) : null;
    }
}
