/*
 * Shows one level's details in the level list, in play mode (with a Play button) or edit mode
 * (with Edit, Delete, Move Up and Move Down), all read from GameController.currentLevel and
 * currentLevelSet. init attaches button styles, fills in the set and level names, the par values,
 * the best score and a medal matching the status, then registers for GUI and keyboard events.
 * handleMessage turns presses into starting or editing the level, or into delete_level, move_up
 * and move_down events, raised at once or through a confirmation dialog. Those events come back
 * through the same handler, which removes the affected save-data keys, changes the level set and
 * saves it.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.SoundInstance;
import java.util.ArrayList;

/**
 * The panel always describes GameController.currentLevel, so that field must be set before init
 * runs and before any event arrives.
 */
public final class LevelPanel extends DrawableObject
{
	
	////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////
	
	private ToggleButton moveUpButton;
	/**
	 * init assigns only the buttons for the current mode; in play mode the move buttons are set to
	 * null, and the edit buttons are never assigned.
	 */
	private ToggleButton moveDownButton;
	private ToggleButton playButton;
	private ToggleButton editButton;
	private ToggleButton deleteButton;
	
	/**
	 * Fixed at construction; it chooses the layout asset, which buttons init wires up, and which
	 * presses handleMessage acts on.
	 */
	private boolean editMode;
	
	
	
	////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////
	
	public LevelPanel(boolean editMode)
	{
		super("level_panel");
		
		this.editMode = editMode;
		
		// The two layouts differ in their embedded buttons; init finds them by name, so the names
		// must exist in the chosen asset.
		if(!editMode)
		{
			link(Asset.load("dat/level_panel"));
		}
		else
		{
			link(Asset.load("dat/level_panel_editmode"));
		}
	}
	
	
	
	////////////////////////////////////////////////////////////////////
	// Helper functions
	////////////////////////////////////////////////////////////////////
	
	private static void playSelectedLevel()
	{
		// Make sure the size of this level is supported
		if(GameController.currentLevel.boardSize != 8)
		{
			// Any board size other than 8 shows a dialog and keeps the panel on screen instead of
			// starting play.
			DialogOk dialog = new DialogOk("dialog");
			dialog.playSound = true;
			dialog.setText("Can't do this level size yet.");
			Engine.activeLayer.add(dialog);
		}
		else
		{
			// Play!
			GameController.showScreen(new GameplayScene());
		}
	}



	////////////////////////////////////////////////////////////////////
	// Event handling
	////////////////////////////////////////////////////////////////////
	
	@Override
	public final void handleMessage(Event event)
	{
		// Play level on enter press
		if(event.type == EventType.KEYBOARD && event.message.equals("enter_up")
			&& !editMode && GameController.currentLevel.status != LevelStatus.LOCKED)
		{
			// Enter on an unlocked level in play mode plays the jingle itself and then starts the
			// level the same way the Play button does.
			SoundInstance.play(SoundInstance.create("jingle_up",
				Asset.load("snd/sfx/jingle_up")));
			
			playSelectedLevel();
			
			event.consume();
		}
		
		if(event.type == EventType.GUI)
		{
			// Play button press
			if(event.source == playButton && !editMode)
			{
				if (event.message.equals("press"))
				{
					playSelectedLevel();
					
					event.consume();
				}
			}
			// Edit button press
			else if(event.source == editButton && editMode)
			{
				// pendingLevel is set before the edit scene is shown.
				if (event.message.equals("press"))
				{
					// Store the level
					GameController.pendingLevel = GameController.currentLevel;
					
					// Edit!
					GameController.showScreen(new LevelEditScene());
					
					event.consume();
				}
			}
			// Delete button press
			else if(event.source == deleteButton && editMode)
			{
				if (event.message.equals("press"))
				{
					// Ask if the player wants to delete
					DialogYesNo dialog = new DialogYesNo("dialog");
					dialog.playSound = true;
					dialog.setText("Delete: Are you sure?");
					// The delete_level event handled further down is given as the yes action, with
					// this panel's level_set_data attached.
					dialog.setYesAction(new Event(dialog, EventType.GUI,
						"delete_level", getData("level_set_data")));
					
					Engine.activeLayer.add(dialog);
					
					event.consume();
				}
			}
			// Moving level up or down
			else if (event.source == moveUpButton)
			{
				if(event.message.equals("press"))
				{	
					// One pass over the set finds whether any level has a best score and the
					// current level's index; base stays -1 if the level is not found.
					boolean anyScores = false;
					
					int base = -1;
					
					for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); i++)
					{
						if (GameController.currentLevelSet.getLevel(i).bestScore != -1)
						{
							anyScores = true;
						}
						
						if (GameController.currentLevelSet.getLevel(i) == GameController.currentLevel)
						{
							base = i;
						}
					}
					
					// If there are scores present, ask if that's okay
					if (anyScores)
					{
						// Reordering wipes every score in the set, so when any score exists, the
						// move waits for the player to confirm.
						DialogYesNo dialog = new DialogYesNo("dialog");
						dialog.setText("Move up: Are you sure?\nThis will erase your scores\nfor this level set.");
						dialog.setYesAction(new Event(dialog, EventType.GUI, "move_up"));
						
						Engine.activeLayer.add(dialog);
					}
					else // If no scores present, do it without asking!
					{
						// With no scores, move_up is dispatched at once, and this same method
						// handles it further down.
						Event.dispatch(new Event(null, EventType.GUI, "move_up"));
						
						// Disable the up button if top?
						if (base == 0)
						{
							moveUpButton.setState("disabled");
						}
					}
					
					event.consume();
				}
			}
			else if (event.source == moveDownButton)
			{
				if(event.message.equals("press"))
				{	
					boolean anyScores = false;
					
					int base = -1;
					
					for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); i++)
					{
						if (GameController.currentLevelSet.getLevel(i).bestScore != -1)
						{
							anyScores = true;
						}
						
						if (GameController.currentLevelSet.getLevel(i) == GameController.currentLevel)
						{
							base = i;
						}
					}
					
					// If there are scores present, ask if that's okay
					if (anyScores)
					{
						// Same confirmation as for moving up, but the yes action raises move_down.
						DialogYesNo dialog = new DialogYesNo("dialog");
						dialog.setText("Move down: Are you sure?\nThis will erase your scores\nfor this level set.");
						dialog.setYesAction(new Event(dialog, EventType.GUI, "move_down"));
						
						Engine.activeLayer.add(dialog);
					}
					else // If no scores present, do it without asking!
					{
						Event.dispatch(new Event(null, EventType.GUI, "move_down"));
						
						// Disable the down button if down?
						if (base == GameController.currentLevelSet.getLevelCount() - 1)
						{
							moveDownButton.setState("disabled");
						}
					}
					
					event.consume();
				}
			}
			
			// Actually delete level (send up to tree)
			if (event.message.equals("delete_level"))
			{
				// The key |set|level matches save keys ending in it, such as mode|set|level
				// written by LevelCompleteScreen, or containing it followed by another |. For set
				// Big Bangs and level Spire, CLASSIC|Big Bangs|Spire is removed.
				BoltObject saveData = Engine.getSaveData();
				
				// Loop, find data, remove
				String key = ("|" + GameController.currentLevelSet.name
					+ "|" + GameController.currentLevel.name);
				
				ArrayList<String> dataKeys = saveData.getDataKeys();
				
				for (String s : dataKeys)
				{
					if (s.endsWith(key) || s.indexOf(key + "|") != -1)
					{
						saveData.removeData(s);
					}
				}
				
				// Save
				Engine.markSaveDirty();
				
				// Remove the level
				GameController.currentLevelSet.removeLevel(GameController.currentLevel);
				// currentLevel is cleared only after removeLevel, which uses it;
				// saveCurrentLevelSet then writes the shortened set.
				GameController.currentLevel = null;
				GameController.saveCurrentLevelSet();
				
				// Stop propagation of event so tree can handle this
				event.stop();
			}
			// Actually move level up or down (send up to tree)
			else if(event.message.equals("move_up") || event.message.equals("move_down"))
			{
				// Any save key containing |set| is removed, so scores for every level in the set
				// are lost, matching the in-memory reset below.
				BoltObject saveData = Engine.getSaveData();
				
				// Loop, find data, remove
				String key = ("|" + GameController.currentLevelSet.name
					+ "|");
				
				ArrayList<String> dataKeys = saveData.getDataKeys();
				
				for (String s : dataKeys)
				{
					if (s.indexOf(key) != -1)
					{
						saveData.removeData(s);
					}
				}
				
				// Save
				Engine.markSaveDirty();
				
				// Erase all best scores
				for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); i++)
				{
					Level level = GameController.currentLevelSet.getLevel(i);
					// Every level in the set is reset to no best score and INCOMPLETE, including
					// levels that were LOCKED.
					level.bestScore = -1;
					level.status = LevelStatus.INCOMPLETE;
				}
				
				// Actually change the level order
				int index = GameController.currentLevelSet.indexOfLevel(GameController.currentLevel);
				
				// Remove this level
				GameController.currentLevelSet.removeLevel(GameController.currentLevel);
				
				// Insert at new location
				if (event.message.equals("move_up"))
				{
					// index is read before removal, so inserting at index - 1 moves the level one
					// place earlier: index 3 is removed and reinserted at 2.
					GameController.currentLevelSet.insertLevel(index - 1, GameController.currentLevel);
				}
				else
				{
					// Inserting at index + 1 into the shortened list moves the level one place
					// later: in a,b,c,d,e, d at 3 is removed and goes in at 4, after e.
					GameController.currentLevelSet.insertLevel(index + 1, GameController.currentLevel);
				}
				
				// Save
				GameController.saveCurrentLevelSet();
				
				// Deselect all
				Event.dispatch(new Event(null, EventType.GUI, "deselect"));
				
				// Select moved item
				Event.dispatch(new Event(null, EventType.GUI, "select_item",
					GameController.currentLevelSet.name + "|" + GameController.currentLevel.name));
			}
		}
		
		// The move branch never calls consume, so move_up and move_down events also reach the base
		// handler.
		if(!event.isConsumed())
		{
			super.handleMessage(event);
		}
	}



	////////////////////////////////////////////////////////////////////
	// Initialization
	////////////////////////////////////////////////////////////////////
	
	@Override
	public final void init()
	{
		if(!initialized)
		{
			super.init();
			
			if(!editMode)
			{
				// Play mode gets a Play style and a disabled Locked style; a LOCKED level starts
				// in the disabled one.
				playButton = (ToggleButton)findEmbedded("play_btn");
				
				ButtonStyle created = new ButtonStyle("default",
					(BoltColor)BoxPresets.tallBox.createCopy(), "Play",
					"snd/sfx/on", "snd/sfx/jingle_up");
					
				ButtonStyle locked = new ButtonStyle("disabled",
					(BoltColor)BoxPresets.cube.createCopy(), "Locked",
					"snd/sfx/on", "snd/sfx/off");
					
				playButton.addState(created);
				playButton.addState(locked);
				
				if(GameController.currentLevel.status == LevelStatus.LOCKED)
				{
					playButton.setState("disabled");
				}
				
				moveDownButton = null;
				moveUpButton = null;
			}
			else
			{				
				editButton = (ToggleButton)findEmbedded("edit_btn");
				
				ButtonStyle created = new ButtonStyle("default",
					(BoltColor)BoxPresets.mediumBox.createCopy(), "Edit",
					"snd/sfx/on", "snd/sfx/off");
					
				editButton.addState(created);
				
				deleteButton = (ToggleButton)findEmbedded("delete_btn");
				
				ButtonStyle wide = new ButtonStyle("default",
					(BoltColor)BoxPresets.wideBox.createCopy(), "Delete",
					"snd/sfx/on", "snd/sfx/off");
					
				deleteButton.addState(wide);
				
				// Give the move buttons arrow icons
				moveUpButton = (ToggleButton)findEmbedded("move_up_btn");
				
				// The text child shows an arrow sprite at scale 1, and the styles give it an empty
				// label.
				moveUpButton.findEmbedded("text").sprite.setAsset(Asset.load("gfx/ui/arrow_up"));
				moveUpButton.findEmbedded("text").scale.set(1, 1);
				
				ButtonStyle tall = new ButtonStyle("default",
					(BoltColor)BoxPresets.tallBox.createCopy(), "",
					"snd/sfx/on", "snd/sfx/off");
					
				ButtonStyle cube = new ButtonStyle("disabled",
					(BoltColor)BoxPresets.cube.createCopy(), "",
					"snd/sfx/on", "snd/sfx/off");
				
				moveUpButton.addState(tall);
				moveUpButton.addState(cube);
				
				// Do the same for the down button
				moveDownButton = (ToggleButton)findEmbedded("move_down_btn");
				
				moveDownButton.findEmbedded("text").sprite.setAsset(Asset.load("gfx/ui/arrow_down"));
				moveDownButton.findEmbedded("text").scale.set(1, 1);
				
				ButtonStyle tall2 = new ButtonStyle("default",
					(BoltColor)BoxPresets.tallBox.createCopy(), "",
					"snd/sfx/on", "snd/sfx/off");
					
				ButtonStyle cube2 = new ButtonStyle("disabled",
					(BoltColor)BoxPresets.cube.createCopy(), "",
					"snd/sfx/on", "snd/sfx/off");
				
				moveDownButton.addState(tall2);
				moveDownButton.addState(cube2);
				
				// Determine the base index
				int base = GameController.currentLevelSet.indexOfLevel(GameController.currentLevel);
				
				// Disable the up button if top?
				if (base == 0)
				{
					// Up is disabled for the first level and Down for the last, so in a one-level
					// set both are disabled.
					moveUpButton.setState("disabled");
				}
				
				// Disable the down button if down?
				if (base == GameController.currentLevelSet.getLevelCount() - 1)
				{
					moveDownButton.setState("disabled");
				}
			}
			
			// Current level set
			TextLabel text = (TextLabel)findEmbedded("level_set_name_text");
			// Set name followed by the level's 1-based position, for example Big Bangs: Level 3
			// for index 2.
			text.setContents(GameController.currentLevelSet.name
				+ ": Level " + (GameController.currentLevelSet.indexOfLevel(
				GameController.currentLevel) + 1));
			
			// Shrinks the text by 0.01 on each axis per pass until its bounds are at most 954
			// wide.
			while (text.getBoundsWidth() > 954)
			{
				text.scale.add(-0.01f, -0.01f);
			}
			
			// Current level name
			text = (TextLabel)findEmbedded("level_name_text");
			text.setContents(GameController.currentLevel.name);
			
			while (text.getBoundsWidth() > 954)
			{
				text.scale.add(-0.01f, -0.01f);
			}
			
			// Medal requirements
			TextLabel parGoldText = (TextLabel)findEmbedded("par_gold_text");
			TextLabel parGoldValueText = (TextLabel)findEmbedded("par_gold_value_text");
			TextLabel parSilverText = (TextLabel)findEmbedded("par_silver_text");
			TextLabel parSilverValueText = (TextLabel)findEmbedded("par_silver_value_text");
			TextLabel parBronzeText = (TextLabel)findEmbedded("par_bronze_text");
			TextLabel parBronzeValueText = (TextLabel)findEmbedded("par_bronze_value_text");
			TextLabel bestText = (TextLabel)findEmbedded("best_text");
			TextLabel bestValueText = (TextLabel)findEmbedded("best_value_text");
			
			// Gold, silver and bronze rows get fixed tints; the best row takes the tint of the
			// earned medal in the switch below.
			parGoldText.color.set(255, 195, 20, 1);
			parGoldValueText.color.set(255, 195, 20, 1);
			
			parSilverText.color.set(205, 205, 205, 1);
			parSilverValueText.color.set(205, 205, 205, 1);
			
			parBronzeText.color.set(180, 115, 85, 1);
			parBronzeValueText.color.set(180, 115, 85, 1);
			
			parGoldValueText.setContents("" + GameController.currentLevel.parGold);
			parSilverValueText.setContents("" + GameController.currentLevel.parSilver);
			parBronzeValueText.setContents("" + GameController.currentLevel.parBronze);
			
			// -1 means no best score, in which case both best labels are hidden.
			if(GameController.currentLevel.bestScore != -1)
			{
				((TextLabel)findEmbedded("best_value_text")).setContents("" + GameController.currentLevel.bestScore);
			}
			else
			{
				((TextLabel)findEmbedded("best_text")).invisible = true;
				((TextLabel)findEmbedded("best_value_text")).invisible = true;
			}
			
			// Medal
			// Remove current medal
			DrawableObject medal = findEmbedded("medal");
			
			// Store data before removal
			float x = medal.position.getX();
			// The placeholder medal's position is kept so its replacement can sit in the same
			// spot.
			float y = medal.position.getY();
			float z = medal.position.getZ();
			
			// Stays null for LOCKED or any status the switch doesn't list, and the layout's own
			// medal is then kept.
			Medal m = null;
			
			// Determine proper medal type
			switch(GameController.currentLevel.status)
			{
				case INCOMPLETE:
					m = new Medal("medal", MedalType.EMPTY);
					break;
				case BRONZE:
					m = new Medal("medal", MedalType.BRONZE);
					
					bestText.color.set(parBronzeText.color.red, parBronzeText.color.green, parBronzeText.color.blue, 1);
					bestValueText.color.set(parBronzeText.color.red, parBronzeText.color.green, parBronzeText.color.blue, 1);
					
					break;
				case SILVER:
					m = new Medal("medal", MedalType.SILVER);
					
					bestText.color.set(parSilverText.color.red, parSilverText.color.green, parSilverText.color.blue, 1);
					bestValueText.color.set(parSilverText.color.red, parSilverText.color.green, parSilverText.color.blue, 1);
					break;
				case GOLD:
					m = new Medal("medal", MedalType.GOLD);
					
					bestText.color.set(parGoldText.color.red, parGoldText.color.green, parGoldText.color.blue, 1);
					bestValueText.color.set(parGoldText.color.red, parGoldText.color.green, parGoldText.color.blue, 1);
					break;
			}
			
			if(m != null)
			{
				// Add
				unembed(medal);
				
				// Restore location
				m.position.set(x, y, z);
				
				embed(m);
			}
			
			// If any par value or the best score has two digits (above 9), the medal and all eight
			// labels move 15 units left; the shift goes to the new medal if one was made,
			// otherwise to the original.
			if(GameController.currentLevel.parGold > 9 || GameController.currentLevel.parSilver > 9
				|| GameController.currentLevel.parBronze > 9 || GameController.currentLevel.bestScore > 9)
			{
				// Shift the medal over
				if(m != null)
				{
					m.position.translate(-15, 0);
				}
				else
				{
					medal.position.translate(-15, 0);
				}
				
				// Shift labels over
				findEmbedded("par_gold_value_text").position.translate(-15, 0);
				findEmbedded("par_silver_value_text").position.translate(-15, 0);
				findEmbedded("par_bronze_value_text").position.translate(-15, 0);
				findEmbedded("best_value_text").position.translate(-15, 0);
				
				findEmbedded("par_gold_text").position.translate(-15, 0);
				findEmbedded("par_silver_text").position.translate(-15, 0);
				findEmbedded("par_bronze_text").position.translate(-15, 0);
				findEmbedded("best_text").position.translate(-15, 0);
			}
			
			// Registered inside the initialized guard, so repeated init calls don't add the
			// listeners twice.
			Event.addListener(this, EventType.GUI);
			Event.addListener(this, EventType.KEYBOARD);
		}
	}

	
	
}
