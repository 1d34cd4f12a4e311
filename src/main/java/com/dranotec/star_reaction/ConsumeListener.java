/*
 * Reports the outcome of consuming an in-app purchase as a game event. A success dispatches a GAME
 * event whose message is "consumed_" followed by the purchase's SKU. A failure dispatches an ERROR
 * event carrying a "purchase_fail" GameError and also writes a log line.
 */
package com.dranotec.star_reaction;

import com.dranotec.billing.util.BillingPurchase;
import com.dranotec.billing.util.BillingResult;
import com.dranotec.billing.util.ConsumeFinishedListener;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.Logger;

// Listens for the result of a consume request.
final class ConsumeListener implements ConsumeFinishedListener {
    final MainActivity activity;
    
    ConsumeListener(MainActivity activity) {
        this.activity = activity;
    }
    
    // Called to inform the listener that a consume request completed.
    @Override
    public final void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
        // Only the success branch reads the purchase, so the failure path builds its error without
        // touching it.
        if (result.isSuccess()) {
            // Process the event.
            Event.dispatch(new Event(null, EventType.GAME, "consumed_" + purchase.getSku()));
        } else {
            // Failed.
            GameError error = GameError.fromKey("purchase_fail");
            error.addDetail("Failure detected at consume finish.");
            Event.dispatch(new Event(null, EventType.ERROR,
                    "purchase_fail", error));
            
            Logger.logMessage("Error processing IAP.");
        }
    }
}
