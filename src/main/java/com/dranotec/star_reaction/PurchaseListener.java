package com.dranotec.star_reaction;

import com.dranotec.billing.util.BillingPurchase;
import com.dranotec.billing.util.BillingResult;
import com.dranotec.billing.util.PurchaseFinishedListener;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.Logger;

// Listens for the results of a purchase request.
final class PurchaseListener implements PurchaseFinishedListener {
    final MainActivity activity;
    
    PurchaseListener(MainActivity activity) {
        this.activity = activity;
    }
    
    // Called to inform the listener that a purchase request completed.
    @Override
    public final void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
        // A failure sends a "purchase_fail" error event and logs it. purchase is only read on
        // success.
        if (result.isFailure()) {
            // Failed. 
            GameError error = GameError.fromKey("purchase_fail");
            error.addDetail("Failure detected at purchase finish.");
            Event.dispatch(new Event(null, EventType.ERROR,
                    "purchase_fail", error));
            
            Logger.logMessage("Error processing IAP.");
            
        } else {
            // Process the event.
            Event.dispatch(new Event(null, EventType.GAME, "purchased_" + purchase.getSku()));

            // Continue with the activity's follow-up when ready.
            if (activity.licenseChecker.isReady()) activity.showLeaderboard();
        }
    }
}
