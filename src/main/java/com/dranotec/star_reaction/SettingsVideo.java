/*
 * Video settings panel whose layout and buttons come from the linked dat/settings_video asset.
 * init finds the toggle buttons by name, groups the three window-size buttons and the two particle
 * buttons into linked sets, and sets their states from Engine.settings. handleMessage writes each
 * GUI press back into Engine.settings as strings ("True"/"False", "small"/"medium"/"large",
 * "low"/"high") and calls DisplaySettings.chooseResolution after display changes. ERROR events for
 * a low resolution or a Mac fullscreen failure open a DialogOk. The button fields are null until
 * init has run, so init must come before any GUI event is handled.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.TagDataReader;

public final class SettingsVideo extends DrawableObject {
	private ToggleButton fullscreenButton;
	private ToggleButton sizeSmallButton;
	private ToggleButton sizeMediumButton;
	private ToggleButton sizeLargeButton;
	private ToggleButton particleLowButton;
	private ToggleButton particleHighButton;
	
	/** Simple constructor. */
	private SettingsVideo(String name) {
		// Private, so instances come only from parse, createCopy or copyInto.
		super(name);
		
		// Load base data.
		this.link(Asset.load("dat/settings_video"));
	}
	
	/** Parses tag data and returns the result as a new SettingsVideo object. */
	public static SettingsVideo parse(String data) {
		// Cast to reader and verify tag.
		TagDataReader reader = new TagDataReader(data);
		// A wrong root tag only posts an ERROR event; parsing still continues and returns an
		// object.
		if (!reader.getRootTag().equals("<SettingsVideo>")) {
			GameError error = GameError.fromKey("data_cast_fail");
			error.addDetail(reader.getRootTag() + " =/= <SettingsVideo>");
			Event.post(EventType.ERROR, "data_cast_fail", error);
		}
		
		// Create the object to parse into.
		SettingsVideo settings = new SettingsVideo("obj");
		
		// Parse tag data.
		String key;
		// Keys are followed by their values: base fills this object's drawable data in place, and
		// deserialize_action queues an action under the <SettingsVideo> tag.
		while (reader.hasNext()) {
			key = reader.next();
			if (key.equals("base")) {
				DrawableObject.fromData(reader.next(), settings);
			} else if (key.equals("deserialize_action")) {
				settings.addAction("<SettingsVideo>", reader.next());
			}
		}
		
		return settings;
	}
	
	/** Creates a new SettingsVideo, copying all data into it. */
	@Override
	public Copyable createCopy() {
		// Passing null makes copyInto build the blank instance itself.
		return copyInto(null);
	}
	
	/** Copies the object's data into the given empty object. */
	@Override
	public Copyable copyInto(Copyable data) {
		// Create a blank object if one wasn't passed.
		if (data == null) {
			data = new SettingsVideo(new String(this.name));
		}
		
		// Only base drawable state is copied; the button fields are set only by init.
		super.copyInto(data);
		return data;
	}
	
	// ----------
	// INHERITED
	// ----------
	
	/** Responds to events. */
	@Override
	public void handleMessage(Event event) {
		// GUI presses from the six buttons and two ERROR messages are handled here; every event,
		// consumed or not, still reaches super.handleMessage at the end.
		if (event.type == EventType.GUI) {
			
			// --------------
			// FULLSCREEN
			// --------------
			
			// User toggled fullscreen.
			if (event.source == this.fullscreenButton && event.message.equals("press")) {
				// Enable full screen.
				if (this.fullscreenButton.toggleState) {
					// With fullscreen on, all size buttons are shown off, since no window size
					// applies.
					Engine.settings.setData("fullscreen", (Object)"True");
					
					// Disable window-size toggles.
					this.sizeSmallButton.setState("off");
					this.sizeMediumButton.setState("off");
					this.sizeLargeButton.setState("off");
					
				// Disable fullscreen.
				} else {
					// Turning fullscreen off relights the button for the stored window_size; any
					// value other than small or medium relights Large.
					Engine.settings.setData("fullscreen", (Object)"False");
					
					// Re-enable current resolution.
					if (Engine.settings.getData("window_size").equals("small")) {
						this.sizeSmallButton.setState("on");
					} else if (Engine.settings.getData("window_size").equals("medium")) {
						this.sizeMediumButton.setState("on");
					} else {
						this.sizeLargeButton.setState("on");
					}
				}
				
				// Apply changes.
				DisplaySettings.chooseResolution();
				
				// Marks the press consumed; super.handleMessage below is still called for it.
				event.consume();
				
			// --------------
			// WINDOW SIZE
			// --------------
			
			// Small selected.
			} else if (event.source == this.sizeSmallButton && event.message.equals("press")) {
				// Apply new settings.
				Engine.settings.setData("fullscreen", (Object)"False");
				// Choosing any size also stores fullscreen as False and turns the fullscreen
				// button off, so the two settings never both show as chosen.
				Engine.settings.setData("window_size", (Object)"small");
				this.fullscreenButton.setState("off");
				
				// Apply changes.
				DisplaySettings.chooseResolution();
				
				event.consume();
			
			// Medium selected.
			} else if (event.source == this.sizeMediumButton && event.message.equals("press")) {
				// Apply new settings.
				Engine.settings.setData("fullscreen", (Object)"False");
				Engine.settings.setData("window_size", (Object)"medium");
				this.fullscreenButton.setState("off");
				
				// Apply changes.
				DisplaySettings.chooseResolution();
				
				event.consume();
				
			// Large selected.
			} else if (event.source == this.sizeLargeButton && event.message.equals("press")) {
				// Apply new settings.
				Engine.settings.setData("fullscreen", (Object)"False");
				Engine.settings.setData("window_size", (Object)"large");
				this.fullscreenButton.setState("off");
				
				// Apply changes.
				DisplaySettings.chooseResolution();
				
				event.consume();
				
			// --------------
			// PARTICLE AMOUNT
			// --------------
			} else if (event.source == this.particleLowButton && event.message.equals("press")) {
				// Apply new setting.
				Engine.settings.setData("particle_amount", (Object)"low");
				
				// Only the stored value changes and no resolution change is needed; AwardPopup
				// reads it when it creates particles, using 30 stars for low instead of 60.
				event.consume();
			} else if (event.source == this.particleHighButton && event.message.equals("press")) {
				// Apply new setting.
				Engine.settings.setData("particle_amount", (Object)"high");
				
				event.consume();
			}
		} else if (event.type == EventType.ERROR) {
			// --------------
			// RESOLUTION LOW
			// --------------
			if (event.message.equals("display_resolution_low")) {
				// Notify user.
				DialogOk dialog = new DialogOk("dialog");
				// Raised as an ERROR event with the message display_resolution_low.
				dialog.setText("Couldn't set resolution.");
				Engine.activeLayer.add(dialog);
				
				// Select previous setting.
				this.sizeSmallButton.setState("off");
				this.sizeMediumButton.setState("off");
				this.sizeLargeButton.setState("off");
				if (Engine.settings.getData("window_size").equals("small")) {
					this.sizeSmallButton.setState("on");
				} else if (Engine.settings.getData("window_size").equals("medium")) {
					this.sizeMediumButton.setState("on");
				} else if (Engine.settings.getData("window_size").equals("large")) {
					this.sizeLargeButton.setState("on");
				}
				
				event.consume();
				
			// --------------
			// MAC FULLSCREEN FAIL
			// --------------
			} else if (event.message.equals("mac_fullscreen_fail")) {
				// Notify user.
				DialogOk dialog = new DialogOk("dialog");
				dialog.setText("Hey there!\n \nCurrently, there's a bug in LWJGL where going fullscreen on a Mac\nwill cause graphical issues due to the retina display.\nThis is out of our control, but we'll update\nwhen LWJGL issues a fix.\n \nSorry about that! <3");
				Engine.activeLayer.add(dialog);
				// The layer is refreshed before the OK button is moved.
				Engine.activeLayer.refresh();
				dialog.moveOkButton(300);
				
				event.consume();
			}
		}
		
		// Called for every event, including ones consumed above.
		super.handleMessage(event);
	}
	
	/** Initializes the object. */
	@Override
	public void init() {
		// The guard keeps listener registration and button setup from running twice.
		if (!this.initialized) {
			super.init();
			
			// Listen to extra events.
			Event.addListener(this, EventType.GUI);
			Event.addListener(this, EventType.ERROR);
			
			// Locate embedded objects.
			this.fullscreenButton = (ToggleButton)this.findEmbedded("fullscreen_btn");
			// Only the fullscreen and size buttons are made toggleable here; the particle buttons
			// keep what the asset sets.
			this.fullscreenButton.toggleable = true;
			this.sizeSmallButton = (ToggleButton)this.findEmbedded("size_small_btn");
			this.sizeSmallButton.toggleable = true;
			this.sizeSmallButton.setAllLabels("Small");
			this.sizeSmallButton.setState("off");
			this.sizeMediumButton = (ToggleButton)this.findEmbedded("size_medium_btn");
			this.sizeMediumButton.toggleable = true;
			this.sizeMediumButton.setAllLabels("Medium");
			this.sizeMediumButton.setState("off");
			this.sizeLargeButton = (ToggleButton)this.findEmbedded("size_large_btn");
			this.sizeLargeButton.toggleable = true;
			this.sizeLargeButton.setAllLabels("Large");
			this.sizeLargeButton.setState("off");
			
			// Link window size buttons.
			ArrayList<ToggleButton> buttonList = new ArrayList<ToggleButton>();
			// The same list instance is assigned as linkedButtons to all three size buttons.
			buttonList.add(this.sizeSmallButton);
			buttonList.add(this.sizeMediumButton);
			buttonList.add(this.sizeLargeButton);
			this.sizeSmallButton.linkedButtons = buttonList;
			this.sizeMediumButton.linkedButtons = buttonList;
			this.sizeLargeButton.linkedButtons = buttonList;
			
			// Set toggle states.
			if (Engine.settings.getData("fullscreen").equals("True")) {
				this.fullscreenButton.setState("on");
				this.sizeSmallButton.setState("off");
				this.sizeMediumButton.setState("off");
				this.sizeLargeButton.setState("off");
			} else {
				this.fullscreenButton.setState("off");
				if (Engine.settings.getData("window_size").equals("small")) {
					this.sizeSmallButton.setState("on");
				} else if (Engine.settings.getData("window_size").equals("medium")) {
					this.sizeMediumButton.setState("on");
				} else {
					this.sizeLargeButton.setState("on");
				}
			}
			
			// Set up particle buttons.
			this.particleLowButton = (ToggleButton)this.findEmbedded("particles_lo_btn");
			this.particleLowButton.setAllLabels("Low");
			this.particleHighButton = (ToggleButton)this.findEmbedded("particles_hi_btn");
			this.particleHighButton.setAllLabels("High");
			
			// Link buttons.
			buttonList = new ArrayList<ToggleButton>();
			buttonList.add(this.particleLowButton);
			buttonList.add(this.particleHighButton);
			this.particleLowButton.linkedButtons = buttonList;
			this.particleHighButton.linkedButtons = buttonList;
			
			// Set initial state.
			if (Engine.settings.getData("particle_amount").equals("low")) {
				this.particleLowButton.setState("on");
				this.particleHighButton.setState("off");
			} else {
				this.particleLowButton.setState("off");
				this.particleHighButton.setState("on");
			}
			
			// Hide window options on Android and move the particle options up.
			if (Engine.platformType == Platform.ANDROID) {
				this.fullscreenButton.invisible = true;
				this.sizeSmallButton.invisible = true;
				this.sizeMediumButton.invisible = true;
				this.sizeLargeButton.invisible = true;
				this.findEmbedded("fullscreen_text").invisible = true;
				this.findEmbedded("window_size_text").invisible = true;
				this.findEmbedded("particles_text").position.translate(0, -200);
				this.particleLowButton.position.translate(0, -250);
				this.particleHighButton.position.translate(0, -250);
			// Otherwise shift all embedded objects.
			} else {
				// On other platforms every embedded object, the particle buttons included, shifts
				// by 17 in y.
				for (DrawableObject object : this.getEmbeddedList()) {
					object.position.translate(0, 17);
				}
			}
		}
	}
}
