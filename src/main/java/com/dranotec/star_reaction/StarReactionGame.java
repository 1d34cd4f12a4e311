/*
 * Maps serialized tag data to game objects by its root tag and brings save data and settings up to
 * date by adding defaults for keys that are absent. store and isEmpty both compare a stored
 * game_version against this.value; isEmpty assigns that value and store reads it. Each writes the
 * current version back after filling defaults and returns true only when the stored version was
 * already current.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Registry;
import com.dranotec.bolt.TagDataReader;

/**Game registry: builds objects from tag data and fills in defaults for save data and settings.*/
public final class StarReactionGame extends Registry {
	/**
	 * Global flags read by other classes; ShimmerLogo, for example, picks its asset from
	 * desktopMode.
	 */
	public static boolean debugMode = true;
	public static boolean desktopMode = true;
	
	@Override
	public final BoltObject create(String toReadFrom) {
		// Only the root tag decides the type; the whole string is passed to the matching factory.
		String rootTag = 	new TagDataReader(toReadFrom).getRootTag();
		// Tags are compared with their angle brackets, and an unrecognized root tag yields null
		// rather than an exception.
		return (rootTag.equals("<SRButton>"))? ToggleButton.fromString(toReadFrom):
			   (rootTag.equals("<TitleScreenMenu>"))? TitleScreen.parseTitleScreen(toReadFrom) :
			   (rootTag.equals("<SettingsGameplay>"))? GameplaySettingsScreen.parse(toReadFrom) :
			   (rootTag.equals("<SettingsVideo>"))? SettingsVideo.parse(toReadFrom) :
			   (rootTag.equals("<SettingsAudio>"))? AudioSettingsScreen.parse(toReadFrom) :
			   (rootTag.equals("<Slider>"))? Slider.parse(toReadFrom) :
			   (rootTag.equals("<DialogMenu>"))? DialogMenu.deserialize(toReadFrom) : 
		 	   (rootTag.equals("<DialogYesNo>"))? DialogYesNo.deserialize(toReadFrom) :
		 	   (rootTag.equals("<DialogOk>"))? DialogOk.deserialize(toReadFrom) :
		 	   (rootTag.equals("<DialogInstructions>"))? DialogInstructionsBuilder.parseInstructions(toReadFrom) :
		 	   
		 	   (rootTag.equals("<SelectWindow>")) ? LevelSelectWindow.load(toReadFrom):
		 	   (rootTag.equals("<LevelButton>")) ? LevelButton.deserialize(toReadFrom) :
		 	   (rootTag.equals("<Level>")) ? Level.parse(toReadFrom) :
		 	   (rootTag.equals("<LevelSet>")) ? LevelSet.load(toReadFrom) :
		 	   (rootTag.equals("<PurchaseData>"))? PurchaseData.parse(toReadFrom) :
			   null;
	}
	
	/** Look up these options and provide defaults if any data is missing.*/
	@Override
	public final boolean store(BoltObject toStore) {
		float currentVersion, gameVersion;
		boolean retval = false;
		
		// A null object gets false and is left untouched.
		if(toStore == null) {
			retval = false;
		} else {
			// A missing game_version counts as -1 so older data gets defaults, while a non-numeric
			// value makes parseFloat throw.
			currentVersion = toStore.hasData("game_version")? Float.parseFloat((String) toStore.getData("game_version")) : -1;
			
			// For example, a saved 1.0 against 1.01 fills missing keys and stamps 1.01, while a
			// saved 1.01 skips straight to returning true.
			if(currentVersion < this.value) {
				gameVersion = this.value;
	
				// Existing values are kept; only absent keys receive defaults.
				if(!toStore.hasData("endless")) {
					toStore.setData("endless", "-1");
		    	}
		    	
				if(!toStore.hasData("endless_tutorial_shown")) {
					toStore.setData("endless_tutorial_shown", "False"); 
		    	}
		    	
		    	if(!toStore.hasData("used_endless_power")) {
		    		toStore.setData("used_endless_power", "False");
		    	}
		    	
		    	if(!toStore.hasData("smile_mode_found")) {
		    		toStore.setData("smile_mode_found", "False");
		    	}
		    	
		    	if(!toStore.hasData("board_ee_found")) {
		    		toStore.setData("board_ee_found", "False");
		    	}
		    	
		    	if(!toStore.hasData("quintet_ee_found")) {
		    		toStore.setData("quintet_ee_found", "False");
		    	}
		    	
		    	if(!toStore.hasData("classic_tutorial_complete")) {
		    		// The classic tutorial counts as done only when all seven listed level keys
		    		// exist; their values are not checked.
		    		if(toStore.hasData("CLASSIC|The Basics|Match 'em") && toStore.hasData("CLASSIC|The Basics|Laser and Lightning") && toStore.hasData("CLASSIC|The Basics|Acid and Gatling") &&
		    			toStore.hasData("CLASSIC|The Basics|Flare and Freeze") && toStore.hasData("CLASSIC|Big Bangs|Bombs Away") && toStore.hasData("CLASSIC|Big Bangs|Firing Lasers") &&
		    			toStore.hasData("CLASSIC|Big Bangs|Spire, then Fire")) {
		    			toStore.setData("classic_tutorial_complete", "True");
		    		} else {
		    			toStore.setData("classic_tutorial_complete", "False");
		    		}
		    	}
		    	
		    	// Stamping the version sends the next call down the up-to-date branch, but this
		    	// call still returns false.
		    	toStore.setData("game_version", gameVersion + "");
		    	
			} else {
				retval = true;
			}
		}
		
		return retval;
	}
	
	/** Look up these options and provide defaults if any data is missing.*/
	@Override
	public final boolean isEmpty() {
		boolean retval = false;
		float   currentVersion;
		
		if(Engine.platformType == Platform.DESKTOP) {
			// On desktop, name comes from the u_path entry of the first item in the dat/u_config
			// asset.
			this.name = (String) ((BoltObject) Asset.load("dat/u_config").getItem(0)).getData("u_path");
		}
		// The version both methods compare against; store relies on this assignment.
		this.value = 1.01f;
		
		currentVersion = -1;
		if(Engine.settings.hasData("game_version")) {
			currentVersion = Float.parseFloat((String) Engine.settings.getData("game_version"));
		}
		
		// Smile mode stays on only if the save data shows it was found.
		if(Engine.settings.hasData("smile_mode") && Engine.settings.getData("smile_mode").equals("True")) {
			// A missing smile_mode_found key and a value of False both switch smile mode off, and
			// this check runs on every call, not only on upgrades.
			BoltObject saveData = Engine.getSaveData();
			if(!saveData.hasData("smile_mode_found")) {
				Engine.settings.setData("smile_mode", "False");
			} else {
				if(saveData.getData("smile_mode_found").equals("False")) {
					Engine.settings.setData("smile_mode", "False");
				}
			}
		}
		
		// Defaults are added only when the stored version is older or absent; with no
		// game_version, -1 is used and each missing option gets its default.
		if(currentVersion < this.value) {
			if(!Engine.settings.hasData("game_hints")) {
				Engine.settings.setData("game_hints", "True");
			}
			
			if(!Engine.settings.hasData("colorblind_mode")) {
				Engine.settings.setData("colorblind_mode", "False"); //Initial setting.
			}
			
			if(!Engine.settings.hasData("show_instructions")) {
				Engine.settings.setData("show_instructions", "True");
			}
			
			if(!Engine.settings.hasData("first_run_done")) {
				Engine.settings.setData("first_run_done", "False");
			}
			
			if(!Engine.settings.hasData("smile_mode")) {
				Engine.settings.setData("smile_mode", "False");
			}
			
			// this.value + "" stores 1.01 as the text 1.01, which parseFloat reads back on the
			// next call.
			Engine.settings.setData("game_version", this.value + "");
			
		} else {
			retval = true;
		}

		return retval;
	}
}
