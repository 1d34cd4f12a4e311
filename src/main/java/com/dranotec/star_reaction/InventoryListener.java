/*
 * Handles the reply to an inventory query. On failure it dispatches a "purchase_fail" ERROR event
 * and logs it. On success it looks up the purchase for the license checker's product SKU in the
 * returned inventory and asks the license checker to consume it with the activity's session
 * handler. It depends on the held MainActivity exposing licenseChecker and sessionHandler.
 */
package com.dranotec.star_reaction;

import com.dranotec.billing.util.BillingInventory;
import com.dranotec.billing.util.BillingResult;
import com.dranotec.billing.util.QueryInventoryFinishedListener;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.Logger;

// Listens for the result of a query inventory request.
final class InventoryListener implements QueryInventoryFinishedListener {
    final MainActivity activity;
    
    InventoryListener(MainActivity activity) {
        this.activity = activity;
    }
    
    // Called to inform the listener that a query inventory request completed.
    @Override
    public final void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
        // Only a failed result takes the error path; any other result goes straight on to
        // consuming the product purchase.
        if (result.isFailure()) {
            // Failed.
            GameError error = GameError.fromKey("purchase_fail");
            error.addDetail("Failure detected at query inventory finish.");
            Event.dispatch(new Event(null, EventType.ERROR,
                    "purchase_fail", error));
            
            Logger.logMessage("Error processing IAP.");
        } else {
            // Consume inventory.
            activity.licenseChecker.consume(
                    inventory.getPurchase(activity.licenseChecker.getProductSku()),
                    activity.sessionHandler);
        }
    }
}
