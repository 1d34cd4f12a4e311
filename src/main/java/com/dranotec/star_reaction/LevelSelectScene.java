/*
 * Builds the level list for the mode in GameController.gameMode and swaps a detail panel beside it
 * in response to GUI events. init does its setup once, behind the initialized flag: it starts menu
 * music, loads panel layouts, lays out the screen and fills a LevelSelectWindow with level sets,
 * or with award objects in AWARDS mode. It also decides which sets are locked, and onStart then
 * preselects an entry. handleMessage reads and writes GameController's static fields (current set,
 * current level, pending level, edit mode) and passes any event it did not consume on to Scene.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.SoundInstance;

public final class LevelSelectScene extends Scene {
	public LevelSelectScene() {
		super("SceneLevelSelect");
		this.clearScreen = false;
	}
	
	/**
	 * The one detail panel beside the list; each show_ handler removes it from the active layer
	 * before building and adding its replacement, so at most one is present.
	 */
	private DrawableObject currentPanel = null;
	/**
	 * Assigned in init from the embedded "select_window"; the make_new_ and delete_ handlers and
	 * onStart all need init to have run first.
	 */
	private LevelSelectWindow levelSelectWindow = null;
	
	/**
	 * Clears pendingLevel, the field make_new_level sets before opening the editor, then switches
	 * to the mode menu.
	 */
	private static void resetToModeSelect() {
		GameController.pendingLevel = null;
		GameController.showScreen(new ModeSelectScene());
	}
	@Override
	public final void handleMessage(Event e) {
		if (e.type == EventType.KEYBOARD) {
			// Escape acts on its "_up" message, plays jingle_down, returns to the mode menu and
			// consumes the event so Scene never sees it.
			if (e.message.equals("escape_up")) {
				SoundInstance.play(SoundInstance.create("jingle_down", Asset.load("snd/sfx/jingle_down")));
				resetToModeSelect();
				e.consume();
			}
		}

		if (e.type == EventType.GUI) {
			if (e.source.name.equals("back_btn")) {
				if (e.message.equals("press")) {
					resetToModeSelect();
					e.consume();
				}
			}
			
			if (e.message.equals("show_level_set_panel")) {
				Engine.activeLayer.remove(currentPanel);
				Engine.activeLayer.refresh();

				// This message's data must be a two-element array, the LevelSet first and a
				// Boolean lock override second; any other shape fails the casts.
				Object[] panel_data = (Object[]) e.data;
				GameController.currentLevelSet = (LevelSet) panel_data[0];
				boolean lock_override = (Boolean) panel_data[1];
				currentPanel = new LevelSetPanel(GameController.editMode, lock_override);
				Engine.activeLayer.add(currentPanel);
				// In edit mode the panel sits a quarter of the world width across and 50 down;
				// otherwise the next line overwrites that with (0, 13).
				currentPanel.position.set(Engine.mainWorld.getBoundsWidth() / 4.0f, 50f);
				if (!GameController.editMode)
					currentPanel.position.set(0, 13);
				e.consume();
			} else
			if (e.message.equals("show_level_panel")) {
				Engine.activeLayer.remove(currentPanel);
				Engine.activeLayer.refresh();
				
				GameController.currentLevel = (Level) e.data;
				currentPanel = new LevelPanel(GameController.editMode);
				Engine.activeLayer.add(currentPanel);
				currentPanel.position.set(Engine.mainWorld.getBoundsWidth() / 4.0f, 50f);
				if (!GameController.editMode)
					currentPanel.position.set(0, 13);
				e.consume();
			} else
			if (e.message.equals("show_edit_level_set_panel")) {
				Engine.activeLayer.remove(currentPanel);
				Engine.activeLayer.refresh();

				currentPanel = new EditLevelSetPanel();
				Engine.activeLayer.add(currentPanel);
				currentPanel.position.set(Engine.mainWorld.getBoundsWidth() / 4.0f, 50f);
				e.consume();
			} else
			if (e.message.equals("show_award_panel")) {
				Engine.activeLayer.remove(currentPanel);
				Engine.activeLayer.refresh();

				 // The award panel takes a Reactant as its data and sits lower, at 85 instead of
				 // 50, with no separate non-edit position.
				 currentPanel = new AchievementPanel((Reactant) e.data);

				Engine.activeLayer.add(currentPanel);
				currentPanel.position.set(Engine.mainWorld.getBoundsWidth() / 4.0f, 85f);
				e.consume();
			} else
			if (e.message.equals("make_new_level_set")) {
				// Picks the first free name; e.g. if "New Level Set" and "New Level Set (1)" are
				// taken, the loop tries "(1)", then "(2)", and stops at "New Level Set (2)".
				String name = "New Level Set";
				int i = 1;
				while (levelSelectWindow.hasLevel(name)) {
					name = "New Level Set (" + i + ")";
					++i;
				}
				
				LevelSet s = new LevelSet(name);
				// The pressed button is one of the per-difficulty "Create new level set" entries
				// added in init, so its difficulty becomes the new set's category.
				s.category = ((LevelButton) e.source).getDifficulty();
				
				// The priority ends up one above the highest sort key among buttons of the same
				// difficulty, starting from -1 so an empty category gives 0; e.g. keys 0, 2 and 5
				// give 6.
				int priority = -1;
				for (LevelButton b : levelSelectWindow.levelButtons) {
					if (b.getDifficulty() == s.category) {
						if (b.getSortKey() > priority)
							priority = (int) b.getSortKey();
					}
				}
				++priority;
				
				s.setPriority(priority);
				
				// The set is added, selected, made current and saved before
				// show_edit_level_set_panel is dispatched, so when that handler builds the edit
				// panel the new set is already current and saved.
				levelSelectWindow.addLevelButton(1, s);
				levelSelectWindow.selectLevel(name, true);
				GameController.currentLevelSet = s;
				GameController.saveCurrentLevelSet();
				Event.dispatch(new Event(e.source, EventType.GUI, "show_edit_level_set_panel"));
				e.consume();
			} else
			if (e.message.equals("make_new_level")) {
				String name = "New Level";
				int i = 1;
				// Names are checked under the key "setName|levelName", so one level name can exist
				// in several sets; e.g. if "Easy|New Level" is taken, the new level becomes "New
				// Level (1)".
				while (levelSelectWindow.hasLevel(GameController.currentLevelSet.name + "|" + name)) {
					name = "New Level (" + i + ")";
					++i;
				}
				
				Level l = new Level(name);
				GameController.currentLevelSet.addLevel(l);
				GameController.currentLevel = l;
				// pendingLevel is set as well as currentLevel before switching to LevelEditScene;
				// resetToModeSelect clears the same field.
				GameController.pendingLevel = GameController.currentLevel;
				
				GameController.showScreen(new LevelEditScene());
				e.consume();
			} else
			if (e.message.equals("delete_level_set")) {
				levelSelectWindow.removeTemporaryLevels();
				levelSelectWindow.removeLevel((LevelSet) e.data);
				// The deleted set's panel goes too: its Edit and Delete would act on no set.
				Engine.activeLayer.remove(currentPanel);
				currentPanel = null;
				e.stop();
			} else
			if (e.message.equals("delete_level")) {
				levelSelectWindow.removeLevel((Level) e.data);
				e.stop();
			}
		}
		
		if (!e.isConsumed())
			super.handleMessage(e);
	}
	
	/**
	 * A lazily built table from GameMode ordinal to the case numbers in init's switch: CLASSIC 1,
	 * DELUXE 2, ENDLESS 3, CUSTOM 4, AWARDS 5. Any other mode keeps 0, matches no case and leaves
	 * screen_name empty.
	 */
	private static int[] modeOrdinalMap;
	private static int[] getModeOrdinalMap() {
		if (modeOrdinalMap == null) {
			modeOrdinalMap = new int[GameMode.values().length];
			try { modeOrdinalMap[GameMode.AWARDS.ordinal()] = 5;} catch (NoSuchFieldError e) {}
			try { modeOrdinalMap[GameMode.CLASSIC.ordinal()] = 1;} catch (NoSuchFieldError e) {}
			try { modeOrdinalMap[GameMode.CUSTOM.ordinal()] = 4;} catch (NoSuchFieldError e) {}
			try { modeOrdinalMap[GameMode.DELUXE.ordinal()] = 2;} catch (NoSuchFieldError e) {}
			try { modeOrdinalMap[GameMode.ENDLESS.ordinal()] = 3;} catch (NoSuchFieldError e) {}
		}
		
		return modeOrdinalMap;
	}
	@Override
	public final void init() {
		// All setup sits behind the initialized flag and ends with super.init().
		if (!initialized) {
			if (SoundInstance.isPlaying("gameplay_bgm"))
				SoundInstance.stopByName("gameplay_bgm");
			if (!SoundInstance.isPlaying("menu_bgm"))
				SoundInstance.play(SoundInstance.create("menu_bgm", Asset.load("snd/music/menu")));

			Asset.load("dat/level_panel");
			Asset.load("dat/level_set_panel");
			// Edit mode also loads the edit-mode panel layouts and the level-set editor layout,
			// the panels that only edit mode creates.
			if (GameController.editMode) {
				Asset.load("dat/level_panel_editmode");
				Asset.load("dat/level_set_panel_editmode");
				Asset.load("dat/edit_level_set_panel");
			}
			
			// Step 1: Set up the screen
			// The board is carried over from gameplay and the editor as a persistent object; it
			// is removed here (and disposed) so it is not drawn behind the list or catching its clicks.
			Engine.activeLayer.remove("board");
			DrawableObject screen = DrawableObject.obtain("screen_contents");
			screen.link(Asset.load("dat/custom_screen"));
			Engine.activeLayer.add(screen);
			Engine.activeLayer.refresh();
			
			String screen_name = "";
			
			switch (getModeOrdinalMap()[GameController.gameMode.ordinal()]) {
			case 1:
				screen_name = "classic";
				break;
				
			case 2:
				screen_name = "deluxe";
				break;
			case 3:
				screen_name = "endless";
				break;
			case 4:
				screen_name = "custom";
				// Outside debug mode, custom mode returns here, before the header, the list and
				// super.init() are set up.
				if (StarReactionGame.debugMode == false) {
					return;
				}
				break;
			case 5:
				screen_name = "awards";
				break;
			}
			
			/* replace the placeholder with a header control */
			DrawableObject content = screen.findEmbedded("custom_levels");
			ScreenHeader h = new ScreenHeader(screen_name);
			h.position.set(content.position.getX(), content.position.getY(), 10.0f);
			screen.embed(h);
			screen.unembed(content);

			// style the back button
			ToggleButton back_btn = (ToggleButton) screen.findEmbedded("back_btn");
			back_btn.addState(new ButtonStyle("default", (BoltColor) BoxPresets.wideBox.createCopy(), "<<", "snd/sfx/on", "snd/sfx/jingle_down"));
			back_btn.position.set(back_btn.position.getX(), back_btn.position.getY(), 16.0f);
			// Step 2: Load up levels
				// create our level select control
			LevelSelectWindow select_window = new LevelSelectWindow("select_window");
			screen.embed(select_window);
				
			ArrayList<BoltObject> levels = new ArrayList<BoltObject>();
			// Both flags start true for CLASSIC, DELUXE and ENDLESS and false for CUSTOM and
			// AWARDS. For every mode but AWARDS the platform check below overrides them: off
			// Android both become false, and on Android ENDLESS matches neither branch, so it
			// keeps both true.
			boolean b = false;
			boolean lock_middle10 = false;
			
			if (GameController.gameMode == GameMode.CUSTOM || GameController.gameMode == GameMode.AWARDS) {
				lock_middle10 = false;
				b = false;
			} else {
				lock_middle10 = true;
				b = true;
			}
			
			if (GameController.gameMode != GameMode.AWARDS) {
				ArrayList<LevelSet> sets = GameController.loadLevelSets(GameController.gameMode);

				if (Engine.platformType == Platform.ANDROID) {
					if (GameController.gameMode == GameMode.CLASSIC) {
						// if we don't own our neighboring set, lock out level 31-60
						if (!Engine.platform.getPendingRequests().contains("com.dranotec.star_reaction.classic3060")) {
							b = true;
						} else
							b = false;
						lock_middle10 = false;
					} else
					if (GameController.gameMode == GameMode.DELUXE) {
						// if we don't own our neighboring set, lock out level 1-30
						if (!Engine.platform.getPendingRequests().contains("com.dranotec.star_reaction.deluxe0130")) {
							lock_middle10 = true;
						} else
							lock_middle10 = false;

						// if we don't own our neighboring set, lock out level 31-60
						if (!Engine.platform.getPendingRequests().contains("com.dranotec.star_reaction.deluxe3060")) {
							b = true;
						} else
							b = false;
					}
				} else {
					b = false;
					lock_middle10 = false;
				}
				
				// lock levels for regular play
				// for all not custom levels, use save data to determine what is unlocked
				if (GameController.gameMode != GameMode.CUSTOM) {
					// Every set starts locked and the first is unlocked, which needs at least one
					// set; each later set unlocks only when the one before it is complete. With
					// lock_middle10 on, only TUTORIAL sets are considered; with b on, the last ten
					// stay locked: with 60 sets, sets.size() - i < 11 holds for i from 50 to 59.
					for (LevelSet ss : sets)
						ss.locked = true;
					sets.get(0).locked = false;
					for (int i = 1; i < sets.size(); ++i) {
						LevelSet set = sets.get(i);
						
						if (lock_middle10 && set.category != Difficulty.TUTORIAL)
							continue;
						
						// keep the last 10 locked
						if (b && sets.size() - i < 11)
							continue;
						
						if (sets.get(i - 1).isComplete()) {
							set.locked = false;
							set.sortAndLock();
						}
					}
				}
				
				// The loaded sets are also stored on the scene under "level_data".
				setData("level_data", sets);

				// create level select buttons
				for (int i = 0; i < sets.size(); ++i)
					levels.add(sets.get(i));
			} else {
				// Awards mode lists Achievements.buildLockedObjects() instead, and no unlocking
				// pass runs.
				levels = Achievements.buildLockedObjects();
			}

			// finally add controls
			levelSelectWindow = (LevelSelectWindow) screen.findEmbedded("select_window");
			
			levelSelectWindow.createTutorialCategories();
			levelSelectWindow.addLevels(levels);
			levelSelectWindow.updateBounds();
			
			// Each flag obscures the text of ten buttons counted back from the end: with 60
			// entries, lock_middle10 covers indices 40 to 49 and b covers 50 to 59.
			if (lock_middle10) {
				for (int i = 11; i <= 20; ++i)
					levelSelectWindow.getLevelButton(levels.size() - i).obscureText();
			}
			if (b) {
				for (int i = 1; i < 11; ++i)
					levelSelectWindow.getLevelButton(levels.size() - i).obscureText();
			}
			
			if (GameController.editMode) {
				// add buttons that let user add new level sets
				for (int i = Difficulty.TUTORIAL.ordinal(); i <= Difficulty.INSANE.ordinal(); ++i) {
					LevelSet s = new LevelSet("Create new level set");
					s.setPriority(-9999);
					s.setData("special", (Object) "new_level_set_btn");
					s.category = Difficulty.values()[i];
					levelSelectWindow.addLevelButton(0, s);
				}
			}
			
			super.init();
		}
	}
	@Override
	public final void onStart() {
		// Awards mode skips preselection; the other modes pick the first available entry in the
		// window init built.
		if (GameController.gameMode != GameMode.AWARDS)
			levelSelectWindow.selectFirstAvailable();
	}
}
