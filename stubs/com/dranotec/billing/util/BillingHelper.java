// Stand-in for the real billing library (com.dranotec.billing.util), which is not part of this
// repository. It holds only the members the game calls and answers "unpaid": nothing is owned and
// no purchase completes, unless a test calls BillingHelper.setPaid(true).
package com.dranotec.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dranotec.bolt.platform.PlatformCallback;

import java.util.ArrayList;

/**
 * The billing service as the game sees it: AndroidPlatform queues purchase commands here and
 * asks it for the owned SKUs. Every answer is given at once, on the caller's thread.
 */
public final class BillingHelper extends PlatformCallback {
    private PurchaseFinishedListener purchaseListener;
    private final ArrayList<String> queued = new ArrayList<String>();
    private final ArrayList<String> owned = new ArrayList<String>();
    private String productSku;
    private boolean ready;
    private boolean paid;

    public BillingHelper(Context context, String base64PublicKey, Activity activity, PurchaseFinishedListener listener) {
        this.purchaseListener = listener;
    }

    /**
     * Test-only switch: when true, purchases complete and their SKUs become owned.
     * The game never calls it.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void startSetup(SetupFinishedListener listener) {
        ready = true;
        listener.onSetupFinished(new BillingResult(true, "setup done"));
    }

    public boolean isReady() {
        return ready;
    }

    /** No purchase activity is ever started, so no result belongs to billing. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Queues a purchase command: { sku, request code, sku suffix, flag }. */
    @Override
    public void sendCommand(Object[] command) {
        queued.add((String) command[0]);
    }

    /** Runs the queued purchases; unpaid, each one fails. */
    @Override
    public void flush() {
        ArrayList<String> requests = new ArrayList<String>(queued);
        queued.clear();
        for (String sku : requests) {
            productSku = sku;
            if (paid) {
                if (!owned.contains(sku)) owned.add(sku);
                if (purchaseListener != null) purchaseListener.onPurchaseFinished(new BillingResult(true, "purchased " + sku), new BillingPurchase(sku));
            } else {
                if (purchaseListener != null) purchaseListener.onPurchaseFinished(new BillingResult(false, "not purchased " + sku), null);
            }
        }
    }

    /** The SKU of the latest purchase request. */
    public String getProductSku() {
        return productSku;
    }

    public void queryInventory(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(true, "inventory"), new BillingInventory(owned));
    }

    /** Succeeds only for a held purchase; the SKU stays owned, since the game unlocks by ownership. */
    public void consume(BillingPurchase purchase, ConsumeFinishedListener listener) {
        boolean held = purchase != null && owned.contains(purchase.getSku());
        listener.onConsumeFinished(purchase, new BillingResult(held, held ? "consumed" : "nothing to consume"));
    }

    /** No purchase strings are available. */
    @Override
    public String[] loadStrings(String filename) {
        return new String[0];
    }

    /** The owned SKUs. */
    @Override
    public ArrayList getPendingRequests() {
        return new ArrayList<String>(owned);
    }

    public void dispose() {
        ready = false;
        purchaseListener = null;
        queued.clear();
    }
}
