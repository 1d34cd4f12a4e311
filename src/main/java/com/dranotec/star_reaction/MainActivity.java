/*
 * Android entry point that sets up in-app billing and the game engine, then hands control to the
 * game launcher. onCreate builds the three billing listeners, creates the billing helper and
 * starts its setup. It then installs an AndroidPlatform whose callback is that same helper, so
 * platform commands, flushes and pending requests all go through it. Activity results reach the
 * helper first, and onDestroy disposes of it.
 */
package com.dranotec.star_reaction;

import android.content.Intent;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.dranotec.billing.util.BillingHelper;
import com.dranotec.billing.util.ConsumeFinishedListener;
import com.dranotec.billing.util.QueryInventoryFinishedListener;
import com.dranotec.billing.util.PurchaseFinishedListener;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.platform.AndroidPlatform;

public class MainActivity extends AndroidApplication {
	
	// Used for billing
    BillingHelper licenseChecker;
    ConsumeFinishedListener sessionHandler;
    
    private PurchaseFinishedListener licenseCallback;
    private QueryInventoryFinishedListener resultHandler;
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only results that the billing helper does not handle fall through to the default
		// activity handling.
		if (!licenseChecker.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		licenseCallback = new PurchaseListener(this);
		resultHandler = new InventoryListener(this);
		sessionHandler = new ConsumeListener(this);
        
        // Get a reference to the billing manager
		licenseChecker = new BillingHelper(this, "YOUR_BASE64_PUBLIC_KEY", this, licenseCallback);
		licenseChecker.startSetup(new SetupListener(this));
        
        // Game configuration stuff
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.numSamples = 2;
		Engine.platformType = Platform.ANDROID;
		Engine.platform = new AndroidPlatform(this, licenseChecker);
		DisplaySettings.zoom = 2;
		StarReactionGame.desktopMode = false;
		StarReactionGame.debugMode = false;
		
		// Platform type, zoom and the static game flags are all assigned before initialize starts
		// the launcher.
		initialize(new GameLauncher(), config);
	}
	
	/**
	 * Starts an inventory query whose results are delivered to resultHandler.
	 */
	public final void showLeaderboard() {
		licenseChecker.queryInventory(resultHandler);
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// The helper is disposed only if it exists, and the field is then cleared.
		if (licenseChecker != null) {
			licenseChecker.dispose();
		}
		licenseChecker = null;
	}
}
