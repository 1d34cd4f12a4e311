/*
 * Shows the settings menu over a menu background; handleMessage ignores every event and onStart
 * does nothing.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.Scene;

public final class SettingsScene extends Scene {
	
	public SettingsScene() {
		super("SceneSettings");
		this.clearScreen = false;
	}
	
	@Override
	public final void handleMessage(Event e) {
	}
	@Override
	public final void init() {
		// Engine.config is replaced with a copy of Engine.settings before the SettingsScreen is
		// created.
		Engine.config = (BoltObject) Engine.settings.createCopy();
		
		// Step 2: Set up background
		Engine.activeLayer.add(new Background("bg", StarColor.MENU));
		
		// Step 3: Load up settings menu
		SettingsScreen panel = new SettingsScreen("sm");
		Engine.activeLayer.add(panel);
		
		super.init();
	}
	@Override
	public final void onStart() {
	}
	
}
