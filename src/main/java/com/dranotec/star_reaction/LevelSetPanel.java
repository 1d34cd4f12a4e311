/*
 * Draws the panel for the current level set and routes its button presses. In play mode a Play
 * button chooses a level and opens gameplay, in edit mode Edit and Delete buttons request the edit
 * panel or ask to confirm deletion, and in shop mode the same play button opens the shop.
 * GameController.currentLevelSet is read in every mode, so it must be set before init or the
 * handlers run. init looks up the buttons, text and medal placeholder in the linked asset and then
 * registers for GUI and KEYBOARD events; handleMessage passes on whatever it does not consume.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TextLabel;

import java.util.ArrayList;

public final class LevelSetPanel extends DrawableObject {
    /**
     * Fixed at construction; it decides which asset is linked, which buttons init looks up and
     * which presses handleMessage answers.
     */
    private boolean editMode;
    /**
     * When true, the play button opens the shop, and init shows shop text instead of the set's
     * name and progress.
     */
    private boolean shopMode;

    /**
     * Only the buttons used by the current mode are assigned in init; the rest stay null.
     */
    private ToggleButton playButton;
    private ToggleButton deleteButton;
    private ToggleButton editButton;

    // Constructor
    public LevelSetPanel(boolean editMode, boolean shopMode) {
        super("level_set_panel");
        
        // Record the mode.
        this.editMode = editMode;
        this.shopMode = shopMode;
        
        // Initialize.
        if (! editMode) {
            // The edit-mode asset is the one init expects to hold edit_btn and delete_btn, while
            // the normal asset holds play_btn.
            link(Asset.load("dat/level_set_panel"));
        } else link(Asset.load("dat/level_set_panel_editmode"));
    }
    
    // Enter (or click) the play button.
    private void onPlay() {
        // Outside shop mode this returns early without changing screens when the set has no levels
        // or is locked.
        if (! shopMode) {
            LevelSet levelSet = GameController.currentLevelSet;

            // Don't allow this if there are no levels in the set.
            if (levelSet.getLevelCount() == 0) return;

            // Don't allow this if the level set is locked.
            if (levelSet.locked) return;

            // Select the first incomplete level.
            for (int i = 0; i < levelSet.getLevelCount(); i++) {
                Level level = levelSet.getLevel(i);

                // Level 0 is the fallback, replaced by the first INCOMPLETE level; for example
                // statuses GOLD, SILVER, INCOMPLETE, LOCKED select index 2, while GOLD, GOLD
                // selects index 0.
                if (i == 0) {
                    GameController.currentLevel = level;
                }

                if (level.status == LevelStatus.INCOMPLETE) {
                    GameController.currentLevel = level;
                    break;
                }
            }

            // Play the level.
            GameController.showScreen(new GameplayScene());
        } else {
            // Open the shop.
            GameController.showScreen(new ShopScene());
        }
    }
    
    // Handles a message.
    @Override
    public final void handleMessage(Event m) {
        // Releasing Enter plays the set only outside edit mode; the jingle plays and the event is
        // consumed even when onPlay returns early on an empty or locked set.
        if (m.type == EventType.KEYBOARD) {
            if (m.message.equals("enter_up")) {
                if (! editMode) {
                    SoundInstance.play(SoundInstance.create("jingle_up", Asset.load("snd/sfx/jingle_up")));
                    onPlay();
                    m.consume();
                }
            }
        }

        if (m.type == EventType.GUI) {
            // Presses are matched by comparing the event source with this panel's own buttons, and
            // each button is answered only in the mode that set it up.
            if (m.source == playButton && ! editMode) {
                // Play the level set.
                if (m.message.equals("press")) {
                    onPlay();
                    m.consume();
                }
                
            } else if (m.source == editButton && editMode) {
                // Show the edit level set panel.
                if (m.message.equals("press")) {
                    Event.dispatch(new Event(this, EventType.GUI, "show_edit_level_set_panel"));
                    m.consume();
                }
                
            } else if (m.source == deleteButton && editMode) {
                if (m.message.equals("press")) {
                    // Deletion is deferred: the dialog's yes action carries a delete_level_set GUI
                    // event with the current level set as its data, which this same handler
                    // processes below.
                    DialogYesNo deleteDialog = new DialogYesNo("dialog");

                    deleteDialog.playSound = true;

                    deleteDialog.setText("Delete: Are you sure?");
                    deleteDialog.setYesAction(new Event(deleteDialog, EventType.GUI, "delete_level_set", GameController.currentLevelSet));

                    Engine.activeLayer.add(deleteDialog);

                    m.consume();
                }
            }
            
            // Runs for any GUI event with this message whatever its source; the set passed to
            // deleteLevelSet comes from the event data, while the score reset and save cleanup use
            // currentLevelSet.
            if (m.message.equals("delete_level_set")) {
                // Delete saved scores for each level.
                for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); i++) {
                    // A best score of -1 marks a level without a record, the same value
                    // LevelStatsPanel checks to show no best score.
                    GameController.currentLevelSet.getLevel(i).bestScore = -1;
                }
                // Re-sorting recomputes each level's lock status after the scores are reset.
                GameController.currentLevelSet.sortAndLock();
                
                // Delete data from save file.
                {
                    BoltObject saved = Engine.getSaveData();
                    // Any save key that contains CUSTOM|<set name>| at any position is removed,
                    // because the match uses indexOf rather than a prefix test.
                    String tag = "CUSTOM|" + GameController.currentLevelSet.name + "|";

                    ArrayList<String> keys = saved.getDataKeys();
                    for (String key : keys) {
                        if (key.indexOf(tag) != -1) {
                            saved.removeData(key);
                        }
                    }

                    Engine.markSaveDirty();
                }
                
                // Delete the level set.
                GameController.deleteLevelSet((LevelSet) m.data);
                
                // Deselect current values.
                GameController.currentLevelSet = null;
                // Afterward no set or level is selected, so currentLevelSet must be chosen again
                // before this panel's init or onPlay runs.
                GameController.currentLevel = null;
                GameController.pendingLevel = null;
                
                m.stop();
            }
        }

        // Events not consumed above go on to the DrawableObject handling.
        if (! m.isConsumed()) super.handleMessage(m);
    }
    
    // Medal index map.
    private static int medalTypeVals[] = null;
    /**
     * Builds once and then reuses a table from LevelStatus ordinal to medal code: GOLD 5, SILVER
     * 4, BRONZE 3, INCOMPLETE 2, LOCKED 1, and 0 for any other status. Each entry is set in its
     * own try block, so a NoSuchFieldError leaves just that entry at 0.
     */
    private static int[] getMedalIndexMap() {
    	if (medalTypeVals != null) {
    		return medalTypeVals;
    	}
    	// One slot per LevelStatus constant, each starting at 0 until assigned below.
    	medalTypeVals = new int[LevelStatus.values().length];
    	try {
    		medalTypeVals[LevelStatus.GOLD.ordinal()] = 5;
    	} catch (NoSuchFieldError e) {
    		// Ignore.
    	}
    	try {
    		medalTypeVals[LevelStatus.SILVER.ordinal()] = 4;
    	} catch (NoSuchFieldError e) {
    		// Ignore.
    	}
    	try {
    		medalTypeVals[LevelStatus.BRONZE.ordinal()] = 3;
    	} catch (NoSuchFieldError e) {
    		// Ignore.
    	}
    	try {
    		medalTypeVals[LevelStatus.INCOMPLETE.ordinal()] = 2;
    	} catch (NoSuchFieldError e) {
    		// Ignore.
    	}
    	try {
    		medalTypeVals[LevelStatus.LOCKED.ordinal()] = 1;
    	} catch (NoSuchFieldError e) {
    		// Ignore.
    	}
    	return medalTypeVals;
    }

    // Initializes the object.
    @Override
    public final void init() {
        // Setup runs only while the object is uninitialized, so the button states and listener
        // registration are not repeated.
        if (! initialized) {
            super.init();

            if (! shopMode) {
                // Retrieve buttons.
                if (! editMode) {
                    // Play button.
                    playButton = (ToggleButton) findEmbedded("play_btn");
                    
                    // States.
                    ButtonStyle defaultState = new ButtonStyle("default", (BoltColor) BoxPresets.tallBox.createCopy(), "Play", "snd/sfx/on", "snd/sfx/jingle_up");
                    // The disabled style relabels the play button as Locked and is selected only
                    // when the current set is locked.
                    ButtonStyle disabledState = new ButtonStyle("disabled", (BoltColor) BoxPresets.cube.createCopy(), "Locked", "snd/sfx/on", "snd/sfx/off");
                    
                    playButton.addState(defaultState);
                    playButton.addState(disabledState);

                    if (GameController.currentLevelSet.locked) {
                        playButton.setState("disabled");
                    }
                    
                    // Play mode clears the edit-only buttons so handleMessage compares sources
                    // only against the play button.
                    deleteButton = null;
                    editButton = null;
                    
                } else {
                    // Edit button.
                    editButton = (ToggleButton) findEmbedded("edit_btn");
                    
                    // States.
                    ButtonStyle defaultState = new ButtonStyle("default", (BoltColor) BoxPresets.mediumBox.createCopy(), "Edit", "snd/sfx/on", "snd/sfx/off");
                    
                    editButton.addState(defaultState);
                    
                    // Delete button.
                    deleteButton = (ToggleButton) findEmbedded("delete_btn");
                    
                    // States.
                    ButtonStyle defaultDelState = new ButtonStyle("default", (BoltColor) BoxPresets.wideBox.createCopy(), "Delete", "snd/sfx/on", "snd/sfx/off");
                    
                    deleteButton.addState(defaultDelState);
                }
                
            } else {
                // Star Shop button.
                playButton = (ToggleButton) findEmbedded("play_btn");
                
                // States.
                ButtonStyle defaultState = new ButtonStyle("default", (BoltColor) BoxPresets.tallBox.createCopy(), "Star Shop", "snd/sfx/on", "snd/sfx/jingle_up");

                playButton.addState(defaultState);
            }
            
            // Add name text.
            TextLabel name = (TextLabel) findEmbedded("level_set_name_text");
            
            // Set the name, if possible.
            if (! shopMode) {
                name.setContents(GameController.currentLevelSet.name);
            } else {
                name.setContents("Locked!");
            }
            
            // Size the text to fit.
            while (name.getWidth() > (960 - 6)) name.scale.add(-0.01f, -0.01f);
            
            // Count the number of levels completed.
            int progressNumerator = 0;
            // Counts as completed any level that is neither LOCKED nor INCOMPLETE; for example
            // GOLD, BRONZE, INCOMPLETE, LOCKED gives 2 out of 4. This loop reads currentLevelSet
            // in shop mode too.
            for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); i++) {
                LevelStatus l = GameController.currentLevelSet.getLevel(i).status;
                
                if (l != LevelStatus.LOCKED && l != LevelStatus.INCOMPLETE) progressNumerator++;
            }
            
            // Set the progress text.
            if (! shopMode) {
                TextLabel progress = (TextLabel) findEmbedded("progress_text");

                progress.setContents(progressNumerator + " out of " + GameController.currentLevelSet.getLevelCount() + " levels complete");

                // getStatus returns LOCKED exactly when the set's locked flag is set, so only
                // locked sets get this hint.
                if (GameController.currentLevelSet.getStatus() == LevelStatus.LOCKED) {
                    TextLabel sub = (TextLabel) findEmbedded("sub_text");
                    sub.setContents("Beat the previous levels to\naccess this level set!");
                }
            } else {
                // Set the shop hint text.
                TextLabel sub = (TextLabel) findEmbedded("sub_text");
                sub.setContents("You can purchase these level sets\nin the Star Shop!");
                sub.scale.add(0.08f, 0.08f);
                sub.position.translate(0.0f, 25.0f);
                sub.verticalSpacing += 40;
                
                TextLabel progress = (TextLabel) findEmbedded("progress_text");
                progress.setContents("");
                
                // Move the medal down.
                DrawableObject medalHolder = findEmbedded("medal");
                // Moved before the block below reads the placeholder's position, so a medal that
                // replaces it takes the shifted position.
                medalHolder.position.translate(0.0f, 60.0f);
            }
            
            // Replace medal holder with medal, if possible.
            {
                DrawableObject medalHolder = findEmbedded("medal");
                
                // The position is saved before the placeholder is unembedded so the medal can sit
                // in the same spot.
                float ox = medalHolder.position.getX(), oy = medalHolder.position.getY(), oz = medalHolder.position.getZ();
                
                Medal m = null;
               
                // Medal codes 2 to 5 give empty, bronze, silver and gold medals; LOCKED (1) or an
                // unmapped status (0) keeps the placeholder and adds no medal.
                switch (getMedalIndexMap()[GameController.currentLevelSet.getStatus().ordinal()]) {
                case 2:
                    m = new Medal("medal", MedalType.EMPTY);
                    unembed(medalHolder);
                    break;
                case 3:
                    m = new Medal("medal", MedalType.BRONZE);
                    unembed(medalHolder);
                    break;
                case 4:
                    m = new Medal("medal", MedalType.SILVER);
                    unembed(medalHolder);
                    break;
                case 5:
                    m = new Medal("medal", MedalType.GOLD);
                    unembed(medalHolder);
                    break;
                default: break;
                }
                
                if (m != null) {
                    m.position.set(ox, oy, oz);
                    embed(m);
                }
            }
            
            // Register events.
            Event.addListener(this, EventType.GUI);
            Event.addListener(this, EventType.KEYBOARD);
        }
    }
}
