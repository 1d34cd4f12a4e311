package com.dranotec.star_reaction;

import com.dranotec.billing.util.BillingResult;
import com.dranotec.billing.util.SetupFinishedListener;
import com.dranotec.bolt.Logger;

// Listens for the result of a setup request.
final class SetupListener implements SetupFinishedListener {
    final MainActivity activity;
    
    SetupListener(MainActivity activity) {
        this.activity = activity;
    }
    
    // Called to inform the listener that a setup request completed.
    @Override
    public final void onSetupFinished(BillingResult result) {
        // Log a failed setup.
        if (! result.isSuccess()) {
            Logger.logMessage("IAP setup failed: " + result);
        }
    }
}
