/*
 * Holds the game's shared static state (star colour, mode, current level set and level, tutorial
 * and editor flags) and the static helpers that act on it from any screen. loadLevelSets reads
 * level sets for a mode from a bundled index, plus the external custom folder in custom mode, and
 * restores each level's best score from save data. saveCurrentLevelSet and deleteLevelSet write or
 * remove a set under a folder picked from gameMode. The remaining helpers add screens, dialogs,
 * backgrounds and tutorial chains to Engine.activeLayer.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.Gdx;
import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.CoordinateMode;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FileUtil;
import com.dranotec.bolt.LogLevel;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.platform.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;

// The game controller.
public final class GameController
{
	/**
	 * Changed together with the board setup and background by setStarColor.
	 */
	public static StarColor
		currentColor = StarColor.RED;

	/**
	 * Picks the folder used by deleteLevelSet and saveCurrentLevelSet, and which dialog chain
	 * showTutorial builds.
	 */
	public static GameMode
		gameMode = GameMode.DELUXE;

	public static boolean
		supporterPurchased = false;

	/**
	 * saveCurrentLevelSet writes this set and reads its name, so it must be non-null when that is
	 * called.
	 */
	public static LevelSet
		currentLevelSet = null;

	public static Level
		currentLevel = null;

	public static Level
		pendingLevel = null;

	// While true, the title card numbers pendingLevel instead of currentLevel.
	public static boolean
		usePendingLevel = false;

	public static boolean
		starting = false;

	/**
	 * The three mode tutorial flags are set to true by showTutorial for the mode it shows.
	 */
	public static boolean
		classicTutorialShown = false,
		deluxeTutorialShown = false,
		endlessTutorialShown = false,
		pausedByDialog = false,
		inGame = false;

	public static boolean
		debugMode = false;

	// Custom mode opened through Create: level select shows the editor panels.
	public static boolean
		editMode = false;

	// A level started from the level editor's Test button: finishing or quitting it returns to the
	// editor.
	public static boolean
		editorMode = false;

	// Tutorial-shown flags for the extra (teaser) level and the bonus count-up.
	public static boolean
		extraTutorialShown = false,
		bonusTutorialShown = false;

	// While true, the board leaves the mouse cursor image alone.
	public static boolean
		cursorLocked = false;

	/**
	 * Builds the sets for a mode from "lvl/<mode>/index.txt", giving null for ENDLESS. The loop
	 * runs one pass for other modes and two for CUSTOM: bundled files from the index, then every
	 * file listed in the local "custom/" folder.
	 */
	public static ArrayList loadLevelSets(GameMode version)
	{
		String 
			realRoot = "lvl/",
			root = realRoot;

		BoltObject saveData = Engine.getSaveData();
		ArrayList newList = new ArrayList();

		if(version == GameMode.CLASSIC)
			root += "classic/";
		else if(version == GameMode.DELUXE)
			root += "deluxe/";
		else if(version == GameMode.ENDLESS)
			return null;
		else if(version == GameMode.CUSTOM)
			root += "custom/";

		String
			prefix = "",
			path;

		boolean
			finished = false,
			readingExternal = false;

		int
			levelsRead = 0;

		Level level;
		LevelSet set;

		ArrayList 
			paths;

		while(!finished)
		{
			if(!readingExternal)
			{
				paths = new ArrayList();

				// Load the index.
				Asset asset = Asset.loadGeneric(
					root + "index.txt",
					CoordinateMode.INTERNAL);
				if(asset.isFailed())
				{
					Logger.log(LogLevel.MAJOR, "Failed to load index file! Game mode: " + version);

					finished = true;
				}

				// Each index line, split on "\r\n", becomes a path under the mode folder. For
				// example, "set1.dat" in deluxe gives "lvl/deluxe/set1.dat".
				Tokenizer read = new Tokenizer((String)(asset.getItem(0)));
				read.setDelimiter("\r\n");
				while(read.hasMore())
				{
					paths.add(root + read.next());
				}
			}
			else
			{
				paths = FileUtil.listFilePaths(root);
			}

			for(Object o : paths)
			{
				path = (String)o;

				// We can only load levelset files.
				if(!DataFiles.getExtension(path).equals("dat")) continue;

				// Skip anything that has no path.
				if(path.equals("")) continue;

				Logger.log(LogLevel.MINOR, "Loading levelset: \"" + prefix + path + "\"");
				// Loads by the prefixed path minus its extension. For example, "custom/mine.dat"
				// on the external pass is loaded as "EXTERNAL::custom/mine".
				set = (LevelSet)(Asset.load(DataFiles.stripExtension(prefix + path)).getItem(0));
				// Priority is the load order across both passes, since levelsRead is never reset.
				// If three bundled sets load first, the first external set gets 3.0.
				set.setPriority((float)levelsRead);
				newList.add(set);
				levelsRead++;

				// Load the best scores as well!
				for(int i = 0; i < set.getLevelCount(); i++)
				{
					level = set.getLevel(i);
					// Save keys are "<mode>|<set name>|<level name>", for example
					// "DELUXE|Basics|Level 1". Only the first "|"-separated integer of the stored
					// value is read, as the best score.
					String key = version + "|" + set.name + "|" + level.name;
					if(saveData.hasData(key))
					{
						String line = (String)(saveData.getData(key));
						Tokenizer tok = new Tokenizer(line);
						tok.setDelimiter("|");

						// Initialize this level to its best score.
						level.updateBestScore(tok.nextInt());
					}
				}

				// Called after the best scores are applied, so the sort and lock see the restored
				// values.
				set.sortAndLock();
			}

			// Custom mode makes a second pass over the external custom folder.
			if(version != GameMode.CUSTOM) finished = true;
			else if(readingExternal) finished = true;
			else
			{
				// The second pass lists files instead of reading an index. It ends after one round
				// because readingExternal is then true.
				prefix = "EXTERNAL::";
				readingExternal = true;
				root = "custom/";
			}
		}

		return newList;
	}

	/**
	 * Stores "game_purchased" in save data and marks it dirty so it gets written. Closing the
	 * dialog posts the GUI event "acquire_supporter_award".
	 */
	public static void showPurchaseThanks() {
		Engine.getSaveData().setData("game_purchased", "True");
		Engine.markSaveDirty();

		DialogOk contents = new DialogOk("dialog");
		contents.setText("Thank you for supporting us!");
		contents.setCloseAction(new Event(null, EventType.GUI, "acquire_supporter_award"));

		Engine.activeLayer.add(contents);
	}
	
	/**
	 * Does nothing on Android. Elsewhere it resets the "mouse_cursor" sprite only when the asset
	 * name differs, so repeated calls with the same texture keep the current animation.
	 */
	public static void setCursor(Asset texture)
	{
		if(Engine.platformType != Platform.ANDROID)
		{
			// Swap the cursor graphic if it changed.
			DrawableObject cursor = Engine.activeLayer.get("mouse_cursor");
			if(cursor != null && !cursor.sprite.currentSprite.getAsset().getName().equals(texture.getName()))
			{
				cursor.sprite.clear();
				cursor.sprite.setAsset(texture);
			}
		}
	}

	/**
	 * A gameplay scene not yet frozen gets freezeEnabled set and a TitleCard cover for the
	 * slant-bar transition. Setting the flag means a later call with the same scene builds no
	 * second card.
	 */
	public static void showScreen(Scene contents)
	{
		Engine.addScene(contents);

		TitleCard coverup = null;
		if(contents instanceof GameplayScene && !((GameplayScene)contents).freezeEnabled)
		{
			coverup = new TitleCard();
			((GameplayScene)contents).freezeEnabled = true;
		}

		SlantBarAnimator barAnim = new SlantBarAnimator(Engine.getCurrentScene(), contents, coverup);
		Engine.activeLayer.add(barAnim);

		Engine.activeLayer.refresh();
	}

	/**
	 * The path is the mode folder plus name plus ".dat", for example "custom/My Set.dat". In
	 * ENDLESS or AWARDS mode the folder part is empty.
	 */
	public static void deleteLevelSet(LevelSet set)
	{
		String root = "";

		String extension = ".dat";

		if(gameMode == GameMode.CLASSIC) root += "classic/";
		else if(gameMode == GameMode.DELUXE) root += "deluxe/";
		else if(gameMode == GameMode.CUSTOM) root += "custom/";

		String path = root + set.name + extension;

		DataFiles.deleteFile(path);
	}

	/**
	 * The board is set up for the colour before the "bg" object is swapped for a new Background of
	 * that colour.
	 */
	public static void setStarColor(StarColor color)
	{
		currentColor = color;
		GameBoard.setup(color);

		// Remove the old background.
		Engine.activeLayer.remove("bg");

		Background bg = new Background("bg", color);
		Engine.activeLayer.add(bg);
	}

	/**
	 * Takes the shared GameBoard instance, slides it out, activates it and puts it on the active
	 * layer.
	 */
	public static void showSettingsScreen()
	{
		GameBoard settings = GameBoard.getInstance();
		settings.slideOut();
		settings.activate();
		Engine.activeLayer.add(settings);
	}

	public static void showHelpScreen() {
		ParBoxScreen help = ParBoxScreen.getInstance();
		help.alignRight();
		help.activate();
		
		Engine.activeLayer.add(help);
	}

	/**
	 * Shows the shared bonus bar sliding in and the shared cursor after a reset, both activated on
	 * the active layer.
	 */
	public static void showResultScreens()
	{
		// Handle the bonus bar.
		SpecialBar bonusBar = SpecialBar.getInstance();
		bonusBar.slideIn();
		bonusBar.activate();
		Engine.activeLayer.add(bonusBar);

		// Add the mice!
		Cursor cursor = Cursor.getInstance();
		cursor.reset();
		cursor.activate();
		Engine.activeLayer.add(cursor);
	}

	/**
	 * Adds at most one "dialog_menu". The "targeter" is made non-steppable only when the menu is
	 * added here, and nothing here turns it back on.
	 */
	public static void ensureDialogMenu()
	{
		// Get the dialog menu.
		if(Engine.activeLayer.get("dialog_menu") == null)
		{
			Engine.activeLayer.add(new DialogMenu("dialog_menu"));

			if(Engine.activeLayer.get("targeter") != null)
			{
				// Disable this pesky thing.
				Engine.activeLayer.get("targeter").steppable = false;
			}
		}
	}

	/**
	 * Marks the mode's tutorial as shown, then builds a chain of dialogs. During a scene
	 * transition the first dialog is parented to "transition", and it, all it embeds and their
	 * components are all marked standalone.
	 */
	public static void showTutorial()
	{
		DialogInstructionsBuilder firstDialog = null, secondDialog = null;

		// Classic and deluxe/custom build five dialogs: two mode pages, then the three-page bombs
		// chain. Endless builds four dialogs with its own two bomb pages.
		if(gameMode == GameMode.CLASSIC)
		{
			classicTutorialShown = true;

			firstDialog = new DialogInstructionsBuilder("dialog");
			firstDialog.setImage(Asset.load("gfx/instructions/classic_tutorial"));
			firstDialog.setTitle("Classic Mode (1 / 2)");

			secondDialog = new DialogInstructionsBuilder("dialog");
			secondDialog.setImage(Asset.load("gfx/instructions/give_up_tutorial"));
			secondDialog.setTitle("Classic Mode (2 / 2)");
			firstDialog.chainNext(secondDialog);
			
			secondDialog.chainNext(createBombsTutorial());
		}
		else if(gameMode == GameMode.DELUXE || gameMode == GameMode.CUSTOM)
		{
			deluxeTutorialShown = true;

			firstDialog = new DialogInstructionsBuilder("dialog");
			firstDialog.setImage(Asset.load("gfx/instructions/classic_tutorial"));
			if(gameMode == GameMode.DELUXE) firstDialog.setTitle("Deluxe Mode (1 / 2)");
			else firstDialog.setTitle("Custom Mode (1 / 2)");

			secondDialog = new DialogInstructionsBuilder("dialog");
			secondDialog.setImage(Asset.load("gfx/instructions/deluxe_tutorial"));
			if(gameMode == GameMode.DELUXE) secondDialog.setTitle("Deluxe Mode (2 / 2)");
			else secondDialog.setTitle("Custom Mode (2 / 2)");
			
			firstDialog.chainNext(secondDialog);
			secondDialog.chainNext(createBombsTutorial());
		}
		else if(gameMode == GameMode.ENDLESS)
		{
			endlessTutorialShown = true;

			firstDialog = new DialogInstructionsBuilder("dialog");
			firstDialog.setImage(Asset.load("gfx/instructions/endless_tutorial_1"));
			firstDialog.setTitle("Endless Mode (1 / 2)");

			secondDialog = new DialogInstructionsBuilder("dialog");
			secondDialog.setImage(Asset.load("gfx/instructions/endless_tutorial_2"));
			secondDialog.setTitle("Endless Mode (2 / 2)");
			firstDialog.chainNext(secondDialog);
			
			DialogInstructionsBuilder thirdDialog = new DialogInstructionsBuilder("dialog");
			if(Engine.platformType == Platform.DESKTOP)
				thirdDialog.setImage(Asset.load("gfx/instructions/bombs_tutorial_endless_desktop"));
			else
				thirdDialog.setImage(Asset.load("gfx/instructions/bombs_tutorial_endless_android"));
			thirdDialog.setTitle("Bombs (1 / 2)");
			secondDialog.chainNext(thirdDialog);
			
			DialogInstructionsBuilder fourthDialog = new DialogInstructionsBuilder("dialog");
			fourthDialog.setImage(Asset.load("gfx/instructions/bombs_tutorial_final_endless"));
			fourthDialog.setTitle("Bombs (2 / 2)");
			thirdDialog.chainNext(fourthDialog);
		}

		// During a scene transition, the first dialog is embedded in the "transition" object at
		// depth 999999 rather than added to the layer.
		if(Engine.getCurrentScene().transitioning)
		{
			firstDialog.position.set(0, 0, 999999);
			Engine.activeLayer.get("transition").embed(firstDialog);

			firstDialog.standalone = true;
			for(DrawableObject obj : firstDialog.getAllEmbeddedRecursive())
			{
				obj.standalone = true;
				Iterator iter = obj.getComponents().iterator();
				while(iter.hasNext()) ((BoltObject)(iter.next())).standalone = true;
			}
		}
		else Engine.activeLayer.add(firstDialog);
	}

	/**
	 * Returns true as soon as any ".dat" file in "custom/" loads without failing. It returns false
	 * when none do or the folder has no such files.
	 */
	public static boolean hasBadCustomLevels()
	{
		ArrayList files = FileUtil.listFilePaths("custom/");
		for(Object o : files)
		{
			String path = (String)o;

			// Only loadable extensions.
			if(!DataFiles.getExtension(path).equals("dat")) continue;

			// Try pulling the file without the FatalError getting tripped.
			Engine.ignoreError("external_data_load_fail");
			// ignoreError is called before each load, so every attempt has the
			// "external_data_load_fail" error suppressed.
			if(!Asset.load("EXTERNAL::" + DataFiles.stripExtension(path)).isFailed())
			{
				// A level set loaded successfully.
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates the mode folder in local storage if missing, then deletes any old file and saves the
	 * set as "<folder><name>.dat". If the level select window is open, temporary entries are
	 * removed and the set is re-added and selected by name, so the view shows the saved version.
	 */
	public static void saveCurrentLevelSet()
	{
		LevelSet set = currentLevelSet;

		String 
			root = "",
			extension = ".dat";

		if(gameMode == GameMode.CLASSIC) root += "classic/";
		else if(gameMode == GameMode.DELUXE) root += "deluxe/";
		else if(gameMode == GameMode.CUSTOM) root += "custom/";

		if(!Gdx.files.local(root).exists())
			Gdx.files.local(root).mkdirs();

		String path = root + set.name + extension;
		DataFiles.deleteFile(path);
		DataFiles.saveObject(path, set);

		// Refresh all the levels in the level view.
		LevelSelectWindow levels = 
			(LevelSelectWindow)(Engine.activeLayer.get("screen_contents").findEmbedded("select_window"));

		if(levels != null)
		{
			levels.removeTemporaryLevels();
			levels.removeLevel(currentLevelSet);

			// Kick the level select window.
			levels.addLevel(currentLevelSet);
			levels.selectLevel(currentLevelSet.name, true);
		}
	}
	
	/**
	 * Builds the three bombs pages, using a desktop or non-desktop image for the first, and
	 * returns the head so callers can chain it after their own pages.
	 */
	private static DialogInstructionsBuilder createBombsTutorial() {
		DialogInstructionsBuilder thirdDialog = new DialogInstructionsBuilder("dialog");
		if(Engine.platformType == Platform.DESKTOP)
			thirdDialog.setImage(Asset.load("gfx/instructions/bombs_tutorial_normal_1_desktop"));
		else
			thirdDialog.setImage(Asset.load("gfx/instructions/bombs_tutorial_normal_1_android"));
		thirdDialog.setTitle("Bombs (1 / 3)");
		
		DialogInstructionsBuilder fourthDialog = new DialogInstructionsBuilder("dialog");
		fourthDialog.setImage(Asset.load("gfx/instructions/bombs_tutorial_normal_2"));
		fourthDialog.setTitle("Bombs (2 / 3)");
		thirdDialog.chainNext(fourthDialog);
		
		DialogInstructionsBuilder fifthDialog = new DialogInstructionsBuilder("dialog");
		fifthDialog.setImage(Asset.load("gfx/instructions/bombs_tutorial_final_normal"));
		fifthDialog.setTitle("Bombs (3 / 3)");
		fourthDialog.chainNext(fifthDialog);
		
		return thirdDialog;
	}
}
