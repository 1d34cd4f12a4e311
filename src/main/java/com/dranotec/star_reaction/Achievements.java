/*
 * Keeps a static registry of achievement records (Reactant objects), turns the newest entry of
 * ActionHistory.history into progress and unlocks, and mirrors every record's progress into the
 * engine save data. initialize builds the list and a label-keyed map once and then restores saved
 * progress, so it has to run before any other method here. checkTriggers reads the newest history
 * entry and up to three before it, then advances counters or calls unlock. unlock raises a record
 * to its target and saves; for a visible record it may show a toast, and for a hidden one it
 * updates the power collection achievements. All state is static and shared. saveProgress writes
 * "achievement_<index>" keys and loadProgress reads them back.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.Engine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class Achievements {
	/**
	 * Set before the lists are built, so any later initialize call returns at once and keeps the
	 * existing records and their progress.
	 */
	private static boolean initialized = false;
	/**
	 * Maps each record's label, not its numeric index, to the record. Every lookup in this class
	 * passes a label such as "Specialty" or "use_red", and HashMap.get returns null for a label
	 * that has no entry.
	 */
	private static HashMap achievementsById;
	/**
	 * Holds the records in registration order. That order decides the order of the objects from
	 * buildLockedObjects and of the writes in saveProgress, and findById scans it.
	 */
	private static ArrayList achievementList;
	
	/**
	 * Scans the list in order and returns the first record whose index matches, or null when none
	 * does; unregistered gaps such as 11 or 19 give null. achievementList is created only in
	 * initialize, so this relies on initialize having run.
	 */
	public static Reactant findById(int achId) {
		int i = 0;
		while (i < achievementList.size())
		{
			if (((Reactant)achievementList.get(i)).getIndex() == achId) {
				return ((Reactant)achievementList.get(i));
			}
			i++;
		}
		return null;
	}
	
	/**
	 * The five-argument records carry a description and extra numbers. The two-argument ones carry
	 * only an index and a label, and checkTriggers and unlock update them as internal counters.
	 */
	public static void initialize() {
		if (initialized) {
			return;
		}
		// The flag is raised before anything is built, so a repeated call never re-creates the
		// lists or overwrites progress that has already been loaded.
		initialized = true;
		
		achievementList = new ArrayList();
		achievementsById = new HashMap();
		
		// Indexes need not be contiguous. Each index becomes the suffix of its save key, so
		// renumbering a record detaches it from the progress stored under the old key.
		achievementList.add(new Reactant(0, "First things first", "Finish your first level." , 5, 1));
		achievementList.add(new Reactant(1, "Off to a good start", "Finish 5 levels." , 10, 5));
		achievementList.add(new Reactant(2, "Star Reaction 101", "Finish the classic\ntutorial levels." , 5, 7));
		achievementList.add(new Reactant(3, "Categorized", "Finish an entire\ncategory of levels." , 5, 1));
		achievementList.add(new Reactant(4, "You're #1!", "Get your first gold medal.\n" +
				"Nicely done!", 5, 1));
		achievementList.add(new Reactant(5, "You're #1 x5!", "Get 5 gold medals in\nClassic and Deluxe Mode.\nGood start!", 5, 5));
		achievementList.add(new Reactant(6, "You're #1 x15!", "Get 15 gold medals in\nClassic and Deluxe Mode.\nNice work!", 10, 15));
		achievementList.add(new Reactant(7, "You're #1 x30!", "Get 30 gold medals in\nClassic and Deluxe Mode.\nKeep it up!", 15, 30));
		achievementList.add(new Reactant(8, "You're #1 x60!", "Get 60 gold medals in\nClassic and Deluxe Mode.\nHalfway there!", 20, 60));
		achievementList.add(new Reactant(9, "Special shot", "Use a special power\nfor the first time." , 5, 1));
		achievementList.add(new Reactant(10, "Deluxe special shot", "Use a combination special\npower for the first time." , 5, 1));
		achievementList.add(new Reactant(12, "Specialty", "Use every special power." , 15, 27));
		achievementList.add(new Reactant(13, "Average survivalist", "Survive 3 minutes\nin Endless Mode." , 10, 1));
		achievementList.add(new Reactant(14, "Expert survivalist", "Survive 6 minutes\nin Endless Mode." , 15, 1));
		achievementList.add(new Reactant(15, "Master survivalist", "Survive 10 minutes\nin Endless Mode." , 20, 1));
		achievementList.add(new Reactant(16, "Bomb squad", "Defuse a bomb\nin Endless Mode." , 5, 1));
		achievementList.add(new Reactant(17, "Bomb troop", "Defuse 5 bombs\nin Endless Mode." , 10, 5));
		achievementList.add(new Reactant(18, "Bomb league", "Defuse 10 bombs\nin Endless Mode." , 15, 10));
		achievementList.add(new Reactant(20, "Classic completionist", "Beat all the levels\nin Classic Mode." , 30, 60));
		achievementList.add(new Reactant(21, "Deluxe completionist", "Beat all the levels\nin Deluxe Mode." , 30, 60));
		achievementList.add(new Reactant(22, "Explosive demise", "Go out with a bang\nin Endless Mode." , 5, 1));
		achievementList.add(new Reactant(23, "Power trip", "Use special powers on\nthree consecutive\nturns." , 10, 1));
		achievementList.add(new Reactant(24, "Power on!", "Use special powers 10 times." , 10, 10));
		achievementList.add(new Reactant(25, "Power up!", "Use special powers 25 times." , 15, 25));
		achievementList.add(new Reactant(26, "Power max!", "Use special powers 50 times." , 20, 50));
		achievementList.add(new Reactant(28, "Hot shot", "Make a match by\nheating up a star\nwith Flare." , 5, 1));
		achievementList.add(new Reactant(29, "Rock and roll", "Destroy 15 rocks." , 10, 15));
		achievementList.add(new Reactant(30, "Sharpshooter", "Destroy two objects on\nconsecutive turns with\nGatling Gun." , 10, 1));
		achievementList.add(new Reactant(31, "Wildcard", "Match 6 or more stars\nin the same move\nusing Desaturate." , 5, 1));
		achievementList.add(new Reactant(32, "Cool beans", "Make a match by\ncooling down a star\nwith Frost." , 5, 1));
		achievementList.add(new Reactant(33, "Swapper", "Swap 40 stars with\nLightning Swap." , 10, 40));
		achievementList.add(new Reactant(34, "Elitist", "Get all the gold\nmedals in a level set." , 10, 1));
		achievementList.add(new Reactant(35, "Fun for all!", "Beat three Fun levels." , 5, 3));
		achievementList.add(new Reactant(36, "Easy peasy", "Beat three Easy levels." , 10, 3));
		achievementList.add(new Reactant(37, "Trickster", "Beat three Tricky levels." , 15, 3));
		achievementList.add(new Reactant(38, "Hard harder hardest", "Beat three Hard levels." , 20, 3));
		achievementList.add(new Reactant(39, "Insanity!", "Beat three Insane levels." , 30, 3));
		achievementList.add(new Reactant(40, "No time to spare!", "Make a match in Endless\nMode with less than\n10 seconds remaining.", 15, 1));
		achievementList.add(new Reactant(41, "Don't panic", "Stay out of panic mode\nfor 2 minutes in\nEndless Mode.", 20, 1));
		achievementList.add(new Reactant(42, "Pressure's on", "Defuse a bomb\nin Endless Mode\nwhile in panic mode.", 15, 1));
		achievementList.add(new Reactant(54, "Starlight", "Destroy 100 stars." , 5, 100));
		achievementList.add(new Reactant(55, "Starstruck", "Destroy 250 stars." , 10, 250));
		achievementList.add(new Reactant(56, "Stardust", "Destroy 500 stars." , 15, 500));
		achievementList.add(new Reactant(57, "Starfire", "Destroy 1000 stars." , 20, 1000));
		achievementList.add(new Reactant(58, "Starfall", "Destroy 5000 stars." , 20, 5000));
		achievementList.add(new Reactant(59, "Starmageddon", "Destroy 10000 stars." , 30, 10000));
		achievementList.add(new Reactant(60, "Pew pew!", "Use all the laser powers." , 10, 7));
		achievementList.add(new Reactant(61, "Hero", "Defuse 2 bombs in a row\nin Endless Mode.", 20, 1));
		achievementList.add(new Reactant(62, "Star-forged", "Copy a star with\nDuplitron to make a match." , 5, 1));
		achievementList.add(new Reactant(63, "Trio", "Get a x3 multiplier\nin Endless Mode." , 5, 1));
		achievementList.add(new Reactant(64, "Quartet", "Get a x4 multiplier\nin Endless Mode." , 5, 1));
		achievementList.add(new Reactant(65, "Quintet", "Get a x5 multiplier\nin Endless Mode." , 10, 1));
		achievementList.add(new Reactant(66, "Sextet", "Get a x6 multiplier\nin Endless Mode." , 10, 1));
		achievementList.add(new Reactant(67, "Septet", "Get a x7 multiplier\nin Endless Mode." , 15, 1));
		achievementList.add(new Reactant(68, "Octet", "Get a x8 multiplier\nin Endless Mode." , 20, 1));
		achievementList.add(new Reactant(69, "Nontet", "Get a x9 multiplier\nin Endless Mode." , 30, 1));
		achievementList.add(new Reactant(70, "In for a shock", "Use all the lightning powers." , 10, 5));
		achievementList.add(new Reactant(71, "Brute force", "Use a special power\nto destroy a bomb\nin Endless Mode.", 5, 1));
		achievementList.add(new Reactant(72, "Bruter force", "Use a special power\nto destroy two bombs\nin Endless Mode.", 10, 1));
		achievementList.add(new Reactant(73, "Brutest force", "Use a special power\nto destroy three bombs\nin Endless Mode. Wow!", 15, 1));
		achievementList.add(new Reactant(74, "Beginner survivalist", "Survive 1 minute\nin Endless Mode.", 5, 1));
		achievementList.add(new Reactant(75, "Super Elitist", "Get all the gold\nmedals in a category.", 15, 1));
		achievementList.add(new Reactant(76, "Super brute force", "Use a special power\nto destroy FOUR bombs\nin Endless Mode. Crazy!", 20, 1));
		achievementList.add(new Reactant(77, "Ultra brute force", "Use a special power\nto destroy FIVE bombs\nin Endless Mode. No way!", 30, 1));
		achievementList.add(new Reactant(78, "You're #1 x120!", "Get 120 gold medals in\nClassic and Deluxe Mode.\nThat's all of 'em!", 30, 120));
		// The final argument is 3, and the MISC branch of checkTriggers sets this record's
		// progress to the number of three save flags that read "True".
		achievementList.add(new Reactant(199, "Super Secret", "Find three hidden secrets!\n" +
				"Hint 1: \"ROYGBV VBGYOR\"\n" +
				"Hint 2: \"edom sseldne ni trats sserp t'nod\"\n" +
				"Hint 3: \"Octet minus Trio, 5 times\"", 30, 3));
		// Not listed: recorded when the full game purchase's thank-you dialog closes (ModeSelectScreen).
		achievementList.add(new Reactant(200, "Supporter"));
		
		// Power-use achievements
		achievementList.add(new Reactant(201, "use_red"));
		// checkTriggers builds these labels as "use_" + power_id, so every power id that appears
		// in a USE_POWER history entry needs a record with exactly that label. The laser and
		// lightning arrays in unlock also list labels from this block.
		achievementList.add(new Reactant(202, "use_orange"));
		achievementList.add(new Reactant(203, "use_yellow"));
		achievementList.add(new Reactant(204, "use_green"));
		achievementList.add(new Reactant(205, "use_blue"));
		achievementList.add(new Reactant(206, "use_violet"));
		achievementList.add(new Reactant(207, "use_red_orange"));
		achievementList.add(new Reactant(208, "use_red_yellow"));
		achievementList.add(new Reactant(209, "use_red_green"));
		achievementList.add(new Reactant(210, "use_red_blue"));
		achievementList.add(new Reactant(211, "use_red_violet"));
		achievementList.add(new Reactant(212, "use_orange_yellow"));
		achievementList.add(new Reactant(213, "use_orange_green"));
		achievementList.add(new Reactant(214, "use_orange_blue"));
		achievementList.add(new Reactant(215, "use_orange_violet"));
		achievementList.add(new Reactant(216, "use_yellow_green"));
		achievementList.add(new Reactant(217, "use_yellow_blue"));
		achievementList.add(new Reactant(218, "use_yellow_violet"));
		achievementList.add(new Reactant(219, "use_green_blue"));
		achievementList.add(new Reactant(220, "use_green_violet"));
		achievementList.add(new Reactant(221, "use_blue_violet"));
		
		// Endless power-use achievements
		achievementList.add(new Reactant(225, "use_endless_red"));
		// These power ids contain "endless", so checkTriggers never counts them towards Deluxe
		// special shot, although the laser and lightning arrays each include one of them.
		achievementList.add(new Reactant(226, "use_endless_orange"));
		achievementList.add(new Reactant(227, "use_endless_yellow"));
		achievementList.add(new Reactant(228, "use_endless_green"));
		achievementList.add(new Reactant(229, "use_endless_blue"));
		achievementList.add(new Reactant(230, "use_endless_violet"));
		
		Reactant tempR;
		
		// The map is keyed by label. If two records shared a label, only the later one would stay
		// in the map, while both would stay in the list and be saved.
		for (int i = 0; i < achievementList.size(); ++i) {
			tempR = (Reactant)achievementList.get(i);
			achievementsById.put(tempR.getLabel(), tempR);
		}
		
		// Try to load achievements progress.
		loadProgress();
	}
	
	/**
	 * Raises the labelled record to its target but never lowers a higher progress, then saves.
	 * After that it either handles the toast for a visible record or, for a hidden record that
	 * follows a power use, updates Specialty, Pew pew! and In for a shock. It can recurse when one
	 * of those counters completes.
	 */
	public static void unlock(String achSid) {
		Reactant achievement = ((Reactant)achievementsById.get(achSid));
		
		// Force achievement to it's "full" state.
		if (achievement.progress < achievement.getTarget()) {
			achievement.progress = achievement.getTarget();
		}
		
		// Save progress.
		saveProgress();
		
		// The popup branch returns early, so the history-based collection updates below run only
		// for achievements where isHidden() is true.
		if (!achievement.isHidden()) {
			// Add award popup, if enabled in the settings.
            if (((String)Engine.settings.getData("achievement_toasts")).equals("True"))
            {
    			// The popup is built only when the "achievement_toasts" setting equals "True"
    			// exactly. Any other value skips the toast, and the method still returns just
    			// below.
    			AwardPopup p = new AwardPopup("ach_message");
                p.position.set(0, 0, 9998.5F);
    			p.setTitle(achievement.getLabel());
    			p.setDescription(achievement.getDescription());
    			int count = achievement.getCount();
    			AwardPopup.warmUp();
    			Engine.activeLayer.add(p);
    			Engine.activeLayer.refresh();
            }
			// Visible records always stop here, whether or not a toast was shown, so they never
			// touch the collection counters.
			return;
		}
		
		// Power-use achievements count towards the power collection achievements.
		ArrayList history = ActionHistory.history;
		// With no history list, or an empty one, the collection counters are left exactly as they
		// are.
		if (history == null) {
			return;
		}
		
		int historyIndex = history.size() - 1;
		if (historyIndex == -1) {
			return;
		}
		
		// Only a USE_POWER as the newest history entry counts. A hidden unlock that follows any
		// other action type changes nothing further.
		ActionHistory curA = (ActionHistory)history.get(historyIndex);
		if (curA.type != ActionType.USE_POWER) {
			return;
		}
		
		// Specialty
		if (!((Reactant)achievementsById.get("Specialty")).isComplete()) {
			// Specialty gains exactly one for each hidden unlock made right after a power use.
			// checkTriggers unlocks each use_* record only while it is incomplete, so that path
			// adds at most once per distinct power.
			Reactant tempA = ((Reactant)achievementsById.get("Specialty"));
			tempA.progress += 1;
			
			// Check if this is a new unlock.
			if (tempA.isComplete()) {
				// unlock saves on its own, so only the still-incomplete case needs the explicit
				// save below.
				Achievements.unlock("Specialty");
			} else {
				// Update achievements cache.
				saveProgress();
			}
		}
		
		// Pew pew!
		if (!((Reactant)achievementsById.get("Pew pew!")).isComplete()) {
			// Progress is recounted from scratch as the number of completed labels among these
			// seven, so repeated calls never accumulate. For example, four of the seven complete
			// sets progress to 4.
			String[] laserPowers = {"use_orange", "use_red_orange", "use_red_yellow", "use_orange_yellow",
					"use_orange_green", "use_orange_blue", "use_endless_orange"};
			boolean allUsed = true;
			int usedCount = 0;
			
			for (int i = 0; i < laserPowers.length; ++i) {
				if (!((Reactant)achievementsById.get(laserPowers[i])).isComplete()) {
					allUsed = false;
				} else {
					usedCount++;
				}
			}
			
			((Reactant)achievementsById.get("Pew pew!")).progress = usedCount;
			// Completing all seven hands off to unlock, which lifts progress from 7 up to the
			// record's target.
			if (allUsed) {
				Achievements.unlock("Pew pew!");
			}
		}
		
		// In for a shock
		if (((Reactant)achievementsById.get("In for a shock")).isComplete()) {
			// Once complete, the method returns without recounting the lightning powers.
			return;
		}
		
		// This uses the same recount as Pew pew! over five labels. For example, two completed
		// labels set progress to 2.
		String[] lightningPowers = {"use_violet", "use_red_violet", "use_orange_violet", "use_yellow_violet",
				"use_endless_violet"};
		boolean allUsed = true;
		int usedCount = 0;
		
		for (int i = 0; i < lightningPowers.length; ++i) {
			if (!((Reactant)achievementsById.get(lightningPowers[i])).isComplete()) {
				allUsed = false;
			} else {
				usedCount++;
			}
		}
		
		((Reactant)achievementsById.get("In for a shock")).progress = usedCount;
		if (allUsed) {
			Achievements.unlock("In for a shock");
		}
	}
	
	/**
	 * One "achievement_obj" per entry where isHidden() is false, in registration order. The entry
	 * is attached under the "achievement" key.
	 */
	public static ArrayList buildLockedObjects() {
		ArrayList lObjects = new ArrayList();
		
		for (int i = 0; i < achievementList.size(); ++i) {
			Reactant r = (Reactant)achievementList.get(i);
			
			if (!r.isHidden()) {
				BoltObject lObject = BoltObject.create("achievement_obj");
				lObject.setData("achievement", r);
				lObjects.add(lObject);
			}
		}
		
		return lObjects;
	}
	
	/**
	 * Call this after a new entry is appended to ActionHistory.history, because it reacts only to
	 * the newest entry. Level clears run the level and medal branch and save once at its end.
	 * Every other action type goes through the per-action branch, where counters save either
	 * directly or through unlock.
	 */
	public static void checkTriggers() {
		ActionHistory prev3A, prev2A, prevA, curA;
		curA = null;
		prevA = null;
		prev2A = null;
		prev3A = null;
		
		ArrayList history = ActionHistory.history;
		
		if (history == null) {
			return;
		}
		
		int historyIndex = history.size() - 1;
		if (historyIndex == -1) {
			return;
		}
		
		curA = (ActionHistory)history.get(historyIndex);
		// Earlier entries stay null when the history is too short. The streak checks below test
		// prevA and prev2A for null before using them.
		if (historyIndex - 1 >= 0) {
			prevA = (ActionHistory)history.get(historyIndex - 1);
		}
		if (historyIndex - 2 >= 0) {
			prev2A = (ActionHistory)history.get(historyIndex - 2);
		}
		if (historyIndex - 3 >= 0) {
			prev3A = (ActionHistory)history.get(historyIndex - 3);
		}
		
		LevelStatus prevStatus;
		
		if (curA.type == ActionType.LEVEL_CLEAR)
		{
			// prev_status is the level's status before this clear. The first-clear checks and the
			// new-gold checks both compare against it.
			prevStatus = (LevelStatus)curA.attributes.get("prev_status");
			
			// By this grouping, a LOCKED or INCOMPLETE previous status counts only in the Classic
			// tutorial.
			if ((GameController.gameMode == GameMode.CLASSIC)
			&& (GameController.currentLevelSet.category == Difficulty.TUTORIAL)
			&& ((prevStatus == LevelStatus.INCOMPLETE) || (prevStatus == LevelStatus.LOCKED))) {
				// First clear of a tutorial level (incomplete or previously locked), progress towards Star Reaction 101.
				int tutVal = 1;
				
				// This counter grows by one only on a first clear of a Classic tutorial level,
				// where the previous status was INCOMPLETE or LOCKED.
				Reactant tempA = ((Reactant)achievementsById.get("Star Reaction 101"));
				
				if (!tempA.isComplete()) {
					tempA.progress += tutVal;
					
					// Check if this is a new unlock.
					if (tempA.isComplete()) {
						Achievements.unlock(tempA.getLabel());
					}
				}
			}
			
			// Everything below applies only to Classic and Deluxe. In any other mode, a level
			// clear reaches only the tutorial check above and the final save.
			if (GameController.gameMode == GameMode.CLASSIC || GameController.gameMode == GameMode.DELUXE) {
				// Level sets are loaded lazily and shared by the Categorized and Super Elitist
				// checks, so they load at most once per call.
				ArrayList levelSets = null;
				
				// First time beating this level, progress towards Off to a good start and related achievements.
				if ((prevStatus == LevelStatus.INCOMPLETE) || (prevStatus == LevelStatus.LOCKED)) {
					// First things first.
					if (!((Reactant)achievementsById.get("First things first")).isComplete()) {
						// First clears count here in every category, tutorial included. The
						// Categorized and completionist checks further down exclude the tutorial.
						Achievements.unlock("First things first");
					}
					
					// Off to a good start.
					if (!((Reactant)achievementsById.get("Off to a good start")).isComplete()) {
						Reactant tempA = ((Reactant)achievementsById.get("Off to a good start"));
						tempA.progress += 1;
						
						// Check if this is a new unlock.
						if (tempA.isComplete()) {
							Achievements.unlock(tempA.getLabel());
						}
					}
					
					// Progress towards classifications.
					if (GameController.currentLevelSet.category == Difficulty.FUN) {
						// At most one difficulty counter advances per first clear. The tutorial
						// category, and any other category not listed, advances none of them.
						Reactant tempA = ((Reactant)achievementsById.get("Fun for all!"));
						
						if (!tempA.isComplete()) {
							tempA.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA.isComplete()) {
								Achievements.unlock(tempA.getLabel());
							}
						}
					} else if (GameController.currentLevelSet.category == Difficulty.EASY) {
						Reactant tempA = ((Reactant)achievementsById.get("Easy peasy"));
						
						if (!tempA.isComplete()) {
							tempA.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA.isComplete()) {
								Achievements.unlock(tempA.getLabel());
							}
						}
					} else if (GameController.currentLevelSet.category == Difficulty.TRICKY) {
						Reactant tempA = ((Reactant)achievementsById.get("Trickster"));
						
						if (!tempA.isComplete()) {
							tempA.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA.isComplete()) {
								Achievements.unlock(tempA.getLabel());
							}
						}
					} else if (GameController.currentLevelSet.category == Difficulty.HARD) {
						Reactant tempA = ((Reactant)achievementsById.get("Hard harder hardest"));
						
						if (!tempA.isComplete()) {
							tempA.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA.isComplete()) {
								Achievements.unlock(tempA.getLabel());
							}
						}
					} else if (GameController.currentLevelSet.category == Difficulty.INSANE) {
						Reactant tempA = ((Reactant)achievementsById.get("Insanity!"));
						
						if (!tempA.isComplete()) {
							tempA.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA.isComplete()) {
								Achievements.unlock(tempA.getLabel());
							}
						}
					}
					
					// Categorized achievement?
					if (GameController.currentLevelSet.category != Difficulty.TUTORIAL) {
						if (!((Reactant)achievementsById.get("Categorized")).isComplete()) {
							// Every set of the current mode that shares the current category must
							// report isComplete. The current set is part of the scan, so its own
							// result counts too, and the loop stops at the first incomplete set.
							levelSets = GameController.loadLevelSets(GameController.gameMode);
							boolean catAchieved = true;
							
							Iterator i = levelSets.iterator();
							while (i.hasNext()) {
								LevelSet lSet = (LevelSet)i.next();
								
								// Check if levelSet is the same category as the current one.
								if (lSet.category == GameController.currentLevelSet.category) {
									// Check to see if the current object is incomplete.
									if (!lSet.isComplete()) {
										catAchieved = false;
										break;
									}
								}
							}
							
							if (catAchieved) {
								Achievements.unlock("Categorized");
							}
						}
						
						// Progress pertaining to the number of levels beaten in Classic or Deluxe mode.
						if (GameController.gameMode == GameMode.CLASSIC) {
							// Each first clear outside the tutorial adds one. The else branch can
							// only be Deluxe, because the enclosing check admits just Classic and
							// Deluxe.
							Reactant tempA = ((Reactant)achievementsById.get("Classic completionist"));
							
							if (!tempA.isComplete()) {
								tempA.progress += 1;
								
								// Check if this is a new unlock.
								if (tempA.isComplete()) {
									Achievements.unlock(tempA.getLabel());
								}
							}
						} else {
							Reactant tempA = ((Reactant)achievementsById.get("Deluxe completionist"));
							
							if (!tempA.isComplete()) {
								tempA.progress += 1;
								
								// Check if this is a new unlock.
								if (tempA.isComplete()) {
									Achievements.unlock(tempA.getLabel());
								}
							}
						}
					}
				}
				
				// Now, we can specifically handle getting GOLD medals on a level.
				if (GameController.currentLevelSet.category != Difficulty.TUTORIAL) {
					// A new gold needs the previous status to have a smaller ordinal than GOLD, so
					// this relies on the declaration order of LevelStatus. Replaying a level that
					// is already GOLD adds nothing to any medal tier.
					if ((prevStatus.ordinal() < LevelStatus.GOLD.ordinal())
						&& (GameController.currentLevel.status == LevelStatus.GOLD)) {
						
						// Force this to be in scope for later...
						boolean allLevelsGold = true;
						
						if (!((Reactant)achievementsById.get("You're #1!")).isComplete()) {
							if (GameController.currentLevel.status == LevelStatus.GOLD) {
								// FIRST gold medal!
								Achievements.unlock("You're #1!");
							}
						}
						
						// All five tiers advance together on each new gold, and each one stops
						// once it is complete. On the sixth new gold, x15 reaches 6, while x5 no
						// longer changes after it has completed.
						Reactant tempA1 = ((Reactant)achievementsById.get("You're #1 x5!"));
						Reactant tempA2 = ((Reactant)achievementsById.get("You're #1 x15!"));
						Reactant tempA3 = ((Reactant)achievementsById.get("You're #1 x30!"));
						Reactant tempA4 = ((Reactant)achievementsById.get("You're #1 x60!"));
						Reactant tempA5 = ((Reactant)achievementsById.get("You're #1 x120!"));
						
						// 5 gold medals...
						if (!tempA1.isComplete()) {
							tempA1.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA1.isComplete()) {
								Achievements.unlock(tempA1.getLabel());
							}
						}
						
						// 15 gold medals...
						if (!tempA2.isComplete()) {
							tempA2.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA2.isComplete()) {
								Achievements.unlock(tempA2.getLabel());
							}
						}
						
						// 30 gold medals...
						if (!tempA3.isComplete()) {
							tempA3.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA3.isComplete()) {
								Achievements.unlock(tempA3.getLabel());
							}
						}
						
						// 60 gold medals...
						if (!tempA4.isComplete()) {
							tempA4.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA4.isComplete()) {
								Achievements.unlock(tempA4.getLabel());
							}
						}
						
						// 120 gold medals...
						if (!tempA5.isComplete()) {
							tempA5.progress += 1;
							
							// Check if this is a new unlock.
							if (tempA5.isComplete()) {
								Achievements.unlock(tempA5.getLabel());
							}
						}
						
						// Checks every level of the current set and stops at the first one that is
						// not GOLD.
						if (!((Reactant)achievementsById.get("Elitist")).isComplete()) {
							// Get every gold medal in a level set?
							for (int i = 0; i < GameController.currentLevelSet.getLevelCount(); ++i) {
								if (GameController.currentLevelSet.getLevel(i).status != LevelStatus.GOLD) {
									allLevelsGold = false;
									break;
								}
							}
							
							if (allLevelsGold) {
								Achievements.unlock("Elitist");
							}
						}
						
						if (!((Reactant)achievementsById.get("Super Elitist")).isComplete()) {
							// Get every gold medal in a category?
							if (GameController.currentLevelSet.getStatus() == LevelStatus.GOLD) {
								// Reset to true because the Elitist scan may have cleared it. The
								// scan below covers only the other sets in the same category,
								// since getStatus has just been checked for the current set.
								allLevelsGold = true;
								
								if (levelSets == null) {
									levelSets = GameController.loadLevelSets(GameController.gameMode);
								}
								
								Iterator i = levelSets.iterator();
								while (i.hasNext()) {
									LevelSet lSet = (LevelSet)i.next();
									
									// Skip the current level set.
									if (lSet.name.equals(GameController.currentLevelSet.name)) {
										continue;
									}
									
									if (lSet.category == GameController.currentLevelSet.category) {
										// Check to see if the current object is not all gold.
										if (lSet.getStatus() != LevelStatus.GOLD) {
											allLevelsGold = false;
											break;
										}
									}
								}
								
								if (allLevelsGold) {
									Achievements.unlock("Super Elitist");
								}
							}
						}
					}
				}
			}
			
			// Update achievements cache.
			saveProgress();
		} else // Not a level clear.
		{
			// turnIndex is added unchanged to every incomplete Star counter. For example, with
			// Starlight at 95, a turnIndex of 7 brings it to 102. A turnIndex of zero or below
			// adds nothing.
			if (curA.turnIndex > 0) {
				// Progress for Star* achievements.
				if (!((Reactant)achievementsById.get("Starlight")).isComplete()) {
					((Reactant)achievementsById.get("Starlight")).progress += curA.turnIndex;
					// Each Star counter either completes and unlocks, which saves, or saves
					// directly. So every change is written before the next counter is handled.
					if (((Reactant)achievementsById.get("Starlight")).isComplete()) {
						Achievements.unlock("Starlight");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
				
				if (!((Reactant)achievementsById.get("Starstruck")).isComplete()) {
					((Reactant)achievementsById.get("Starstruck")).progress += curA.turnIndex;
					if (((Reactant)achievementsById.get("Starstruck")).isComplete()) {
						Achievements.unlock("Starstruck");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
				
				if (!((Reactant)achievementsById.get("Stardust")).isComplete()) {
					((Reactant)achievementsById.get("Stardust")).progress += curA.turnIndex;
					if (((Reactant)achievementsById.get("Stardust")).isComplete()) {
						Achievements.unlock("Stardust");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
				
				if (!((Reactant)achievementsById.get("Starfire")).isComplete()) {
					((Reactant)achievementsById.get("Starfire")).progress += curA.turnIndex;
					if (((Reactant)achievementsById.get("Starfire")).isComplete()) {
						Achievements.unlock("Starfire");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
				
				if (!((Reactant)achievementsById.get("Starfall")).isComplete()) {
					((Reactant)achievementsById.get("Starfall")).progress += curA.turnIndex;
					if (((Reactant)achievementsById.get("Starfall")).isComplete()) {
						Achievements.unlock("Starfall");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
				
				if (!((Reactant)achievementsById.get("Starmageddon")).isComplete()) {
					((Reactant)achievementsById.get("Starmageddon")).progress += curA.turnIndex;
					if (((Reactant)achievementsById.get("Starmageddon")).isComplete()) {
						Achievements.unlock("Starmageddon");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
			}
			
			// All use_* achievements.
			if (curA.type == ActionType.USE_POWER) {
				// power_id is a plain string such as "red", "red_orange" or "endless_red". Later
				// lookups build "use_" + power_id from it, and that must match a registered label.
				String powerId = (String)curA.attributes.get("power_id");
				
				if (!((Reactant)achievementsById.get("Special shot")).isComplete()) {
					Achievements.unlock("Special shot");
				}
				
				if (!((Reactant)achievementsById.get("Deluxe special shot")).isComplete()) {
					// The id must contain "_" but not "endless". For example, "red_orange"
					// qualifies, while "red" and "endless_red" do not.
					if ((powerId.indexOf("endless") == -1) && (powerId.indexOf("_") != -1)) {
						Achievements.unlock("Deluxe special shot");
					}
				}
				
				// The thresholds are cumulative. A single use with starCount 3 unlocks Brute
				// force, Bruter force and Brutest force in the same call if none of them was
				// complete.
				if (GameController.gameMode == GameMode.ENDLESS) {
					// Unlock Brute force?
					if (!((Reactant)achievementsById.get("Brute force")).isComplete()) {
						if (curA.starCount > 0) {
							Achievements.unlock("Brute force");
						}
					}
					
					// Bruter force?
					if (!((Reactant)achievementsById.get("Bruter force")).isComplete()) {
						if (curA.starCount > 1) {
							Achievements.unlock("Bruter force");
						}
					}
					
					// Brutest force?
					if (!((Reactant)achievementsById.get("Brutest force")).isComplete()) {
						if (curA.starCount > 2) {
							Achievements.unlock("Brutest force");
						}
					}
					
					// Super brute force?
					if (!((Reactant)achievementsById.get("Super brute force")).isComplete()) {
						if (curA.starCount > 3) {
							Achievements.unlock("Super brute force");
						}
					}
					
					// Ultra brute force?
					if (!((Reactant)achievementsById.get("Ultra brute force")).isComplete()) {
						if (curA.starCount > 4) {
							Achievements.unlock("Ultra brute force");
						}
					}
				}
				
				// Progress for Rock and roll?
				if (!((Reactant)achievementsById.get("Rock and roll")).isComplete()) {
					// The full chainCount of the power use is added, so a single use can advance
					// this counter by more than one.
					if (curA.chainCount > 0) {
						Reactant tempA = ((Reactant)achievementsById.get("Rock and roll"));
						tempA.progress += curA.chainCount;
						
						// Check if this is a new unlock.
						if (tempA.isComplete()) {
							Achievements.unlock("Rock and roll");
						} else {
							// Update achievements cache.
							saveProgress();
						}
					}
				}
				
				// Check for the use_* achievement.
				if (!((Reactant)achievementsById.get("use_" + powerId)).isComplete()) {
					// Unlock!
					Achievements.unlock("use_" + powerId);
				}
				
				// At most one of these branches runs per action. "yellow" reaches its branch only
				// when an earlier history entry exists; otherwise no later branch matches it, and
				// nothing happens for it here.
				if (powerId.equals("red"))	// Hot shot
				{
					if (!((Reactant)achievementsById.get("Hot shot")).isComplete()) {
						if ((GameController.currentLevelSet.category != Difficulty.TUTORIAL)) {
							// Needs a turnIndex of at least 3 outside the tutorial category. Green
							// below needs at least 6, and blue needs at least 3.
							if (curA.turnIndex >= 3) {
								Achievements.unlock("Hot shot");
							}
						}
					}
				} else if (powerId.equals("orange"))
				{
					// Nothing further to check for orange.
				} else if ((prevA != null) && powerId.equals("yellow"))	// Sharp shooter
				{
					if (!((Reactant)achievementsById.get("Sharpshooter")).isComplete()) {
						if ((GameController.currentLevelSet.category != Difficulty.TUTORIAL)) {
							if ((curA.turnIndex > 0) || (curA.starCount > 0)) {
								boolean foundY = false;
								ActionHistory lastYellowA = null;
								
								// Search through history, finding the last yellow.
								for (int i = historyIndex - 1; i >= 0; --i) {
									ActionHistory searchA = (ActionHistory)history.get(i);
									boolean finishedSearch = false;
									
									if (searchA.type == ActionType.USE_POWER) {
										if (((String)searchA.attributes.get("power_id")).equals("yellow")) {
											foundY = true;
											lastYellowA = searchA;
										}
										finishedSearch = true;
									} else if ((searchA.type == ActionType.CHAIN) || (searchA.type == ActionType.CHAIN_END)) {
										continue;
									} else {
										finishedSearch = true;
									}
									
									if (finishedSearch) {
										break;
									}
								}
								
								// The earlier yellow must pass the same test as the current one: a
								// positive turnIndex or a positive starCount.
								if (foundY && ((lastYellowA.turnIndex > 0) || (lastYellowA.starCount > 0))) {
									Achievements.unlock("Sharpshooter");
								}
							}
						}
					}
				} else if (powerId.equals("green"))	// Wildcard
				{
					if (!((Reactant)achievementsById.get("Wildcard")).isComplete()) {
						if ((GameController.currentLevelSet.category != Difficulty.TUTORIAL)) {
							if (curA.turnIndex >= 6) {
								Achievements.unlock("Wildcard");
							}
						}
					}
				} else if (powerId.equals("blue"))	// Cool beans
				{
					if (!((Reactant)achievementsById.get("Cool beans")).isComplete()) {
						if ((GameController.currentLevelSet.category != Difficulty.TUTORIAL)) {
							if (curA.turnIndex >= 3) {
								Achievements.unlock("Cool beans");
							}
						}
					}
				} else if (powerId.equals("violet"))	// Swapper
				{
					// Progress slowly towards Swapper achievement.
					if (!((Reactant)achievementsById.get("Swapper")).isComplete()) {
						Reactant tempA = ((Reactant)achievementsById.get("Swapper"));
						// Each violet use adds 2 rather than 1. For example, after 19 uses the
						// progress is 38.
						tempA.progress += 2;
						
						if (tempA.isComplete()) {
							Achievements.unlock("Swapper");
						} else {
							// Update achievements cache.
							saveProgress();
						}
					}
				} else if (powerId.equals("yellow_violet"))	// Star-forged
				{
					if (!((Reactant)achievementsById.get("Star-forged")).isComplete()) {
						if ((GameController.currentLevelSet.category != Difficulty.TUTORIAL)) {
							if (curA.turnIndex > 0) {
								Achievements.unlock("Star-forged");
							}
						}
					}
				}
				
				// Power trip
				if (GameController.gameMode != GameMode.ENDLESS) {
					// Needs the current entry and the two directly before it to all be USE_POWER,
					// outside Endless. Any entry in between, including a CHAIN, breaks the streak.
					if ((prevA != null) && (prevA.type == ActionType.USE_POWER))
					{
						if ((prev2A != null) && (prev2A.type == ActionType.USE_POWER))
						{
							if (!((Reactant)achievementsById.get("Power trip")).isComplete()) {
								Achievements.unlock("Power trip");
							}
						}
					}
				}
				
				// Power on!
				if (!((Reactant)achievementsById.get("Power on!")).isComplete()) {
					// Power on!, Power up! and Power max! each gain one per use and advance side
					// by side, each stopping once it is complete.
					Reactant tempA = ((Reactant)achievementsById.get("Power on!"));
					tempA.progress += 1;
					
					// Check if this is a new unlock.
					if (tempA.isComplete()) {
						Achievements.unlock("Power on!");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
				
				// Power up!
				if (!((Reactant)achievementsById.get("Power up!")).isComplete()) {
					Reactant tempA = ((Reactant)achievementsById.get("Power up!"));
					tempA.progress += 1;
					
					// Check if this is a new unlock.
					if (tempA.isComplete()) {
						Achievements.unlock("Power up!");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
				
				// Power max!
				if (!((Reactant)achievementsById.get("Power max!")).isComplete()) {
					Reactant tempA = ((Reactant)achievementsById.get("Power max!"));
					tempA.progress += 1;
					
					// Check if this is a new unlock.
					if (tempA.isComplete()) {
						Achievements.unlock("Power max!");
					} else {
						// Update achievements cache.
						saveProgress();
					}
				}
			} else if (curA.type == ActionType.BOMB_DEFUSE) {
				// Defuses count only in Endless. In other modes, a BOMB_DEFUSE entry changes no
				// record.
				if (GameController.gameMode == GameMode.ENDLESS) {
					Reactant tempA;
					
					// Bomb squad
					if (!((Reactant)achievementsById.get("Bomb squad")).isComplete())
					{
						Achievements.unlock("Bomb squad");
					}
					
					// Bomb troop
					if (!((Reactant)achievementsById.get("Bomb troop")).isComplete())
					{
						tempA = ((Reactant)achievementsById.get("Bomb troop"));
						tempA.progress += 1;
						
						// Check if this is a new unlock.
						if (tempA.isComplete()) {
							Achievements.unlock("Bomb troop");
						} else {
							// Update achievements cache.
							saveProgress();
						}
					}
					
					// Bomb league
					if (!((Reactant)achievementsById.get("Bomb league")).isComplete())
					{
						tempA = ((Reactant)achievementsById.get("Bomb league"));
						tempA.progress += 1;
						
						// Check if this is a new unlock.
						if (tempA.isComplete()) {
							Achievements.unlock("Bomb league");
						} else {
							// Update achievements cache.
							saveProgress();
						}
					}
					
					// Hero (2 bombs in a row)
					if (!((Reactant)achievementsById.get("Hero")).isComplete())
					{
						boolean foundB = false;
						ActionHistory searchA;
						
						// Search through history, finding the last bomb defuse for DOUBLE bomb.
						for (int i = historyIndex - 1; i >= 0; --i) {
							searchA = (ActionHistory)history.get(i);
							boolean finishedSearch = false;
							
							if (searchA.type == ActionType.BOMB_DEFUSE) {
								foundB = true;
								finishedSearch = true;
							} else if ((searchA.type == ActionType.CHAIN) || (searchA.type == ActionType.CHAIN_END)) {
								continue;
							} else {
								finishedSearch = true;
							}
							
							if (finishedSearch) {
								if (foundB) {
									// Hero (2 bombs in a row)
									Achievements.unlock("Hero");
								}
								break;
							}
						}
					}
					
					// Pressure's on (defuse while in panic mode)
					if (!((Reactant)achievementsById.get("Pressure's on")).isComplete())
					{
						ParBoxScreen parBoxScreen = ParBoxScreen.getInstance();
						
						// Unlocks only when the panic meter reads exactly 0 at the moment of the
						// defuse. Any other reading leaves the record locked.
						if (parBoxScreen.panicMeter.getValue() == 0) {
							// Pressure's on!
							Achievements.unlock("Pressure's on");
						}
					}
				}
			} else if (curA.type == ActionType.BOMB_EXPLODE) {
				if (GameController.gameMode == GameMode.ENDLESS) {
					// Explosive demise
					if (!((Reactant)achievementsById.get("Explosive demise")).isComplete())
					{
						// Unlock!
						Achievements.unlock("Explosive demise");
					}
				}
			} else if (curA.type == ActionType.CHAIN) {
				if (GameController.gameMode == GameMode.ENDLESS) {
					// Tiers are matched by exact equality with the current chain length, so a call
					// with length 5 can unlock only Quintet. Lengths below 3 or above 9 unlock
					// nothing here.
					float mult = ActionHistory.currentChainLength();
					
					if (!((Reactant)achievementsById.get("Trio")).isComplete() && (mult == 3)) {
						// Trio
						Achievements.unlock("Trio");
					}
					
					if (!((Reactant)achievementsById.get("Quartet")).isComplete() && (mult == 4)) {
						// Quartet
						Achievements.unlock("Quartet");
					}
					
					if (!((Reactant)achievementsById.get("Quintet")).isComplete() && (mult == 5)) {
						// Quintet
						Achievements.unlock("Quintet");
					}
					
					if (!((Reactant)achievementsById.get("Sextet")).isComplete() && (mult == 6)) {
						// Sextet
						Achievements.unlock("Sextet");
					}
					
					if (!((Reactant)achievementsById.get("Septet")).isComplete() && (mult == 7)) {
						// Septet
						Achievements.unlock("Septet");
					}
					
					if (!((Reactant)achievementsById.get("Octet")).isComplete() && (mult == 8)) {
						// Octet
						Achievements.unlock("Octet");
					}
					
					if (!((Reactant)achievementsById.get("Nontet")).isComplete() && (mult == 9)) {
						// Nontet
						Achievements.unlock("Nontet");
					}
				}
			} else if (curA.type == ActionType.STAR_SWAP) {
				if (GameController.gameMode == GameMode.ENDLESS) {
					if (!((Reactant)achievementsById.get("No time to spare!")).isComplete()) {
						if (curA.turnIndex > 0) {
							ParBoxScreen parBoxScreen = ParBoxScreen.getInstance();
							// Only a time meter value strictly below 10 unlocks, and only for a
							// swap with a positive turnIndex in Endless.
							float time = parBoxScreen.timeMeter.getValue();
							
							// Check if we're below 10 seconds?
							if (time < 10) {
								Achievements.unlock("No time to spare!");
							}
						}
					}
				}
			} else if (curA.type == ActionType.MISC) {
				// The MISC entry is removed from the history before the secret count runs.
				ActionHistory.pop();
				
				// Count the hidden secrets found so far.
				if (!(((Reactant)achievementsById.get("Super Secret")).isComplete())) {
					// Progress since we have not found it yet.
					BoltObject gameVars = Engine.getSaveData();
					
					// Check for onboard EE.
					int mask = 0;
					// Progress is set, not added, to the number of the three save flags that equal
					// "True", so repeated MISC actions recount instead of accumulating. For
					// example, two found flags give progress 2.
					if (gameVars.getData("board_ee_found").equals("True")) {
						++mask;
					}
					
					// Check for Quintet EE.
					if (gameVars.getData("quintet_ee_found").equals("True")) {
						++mask;
					}
					
					// Check for smile mode.
					if (gameVars.getData("smile_mode_found").equals("True")) {
						++mask;
					}
					
					Reactant tempA = ((Reactant)achievementsById.get("Super Secret"));
					tempA.progress = mask;
					
					// Check if we unlocked Super Secret.
					if (tempA.isComplete()) {
						Achievements.unlock("Super Secret");
					} else {
						// Save progress.
						saveProgress();
					}
				}
			}
		}
	}
	
	/**
	 * Restores progress from the "achievement_<index>" keys for every registered index from 0 up
	 * to the largest. Indexes with no record are skipped, and records with no stored key keep the
	 * progress they were constructed with.
	 */
	private static void loadProgress() {
		// Locate achievements cache.
		BoltObject gameVars = Engine.getSaveData();
		Reactant tempR;
		// Starts at -1, so an empty list leaves the restore loop below without a single pass.
		int maxIndex = -1;
		
		for (int i = 0; i < achievementList.size(); ++i)
		{
			if (((Reactant)achievementList.get(i)).getIndex() > maxIndex) {
				maxIndex = ((Reactant)achievementList.get(i)).getIndex();
			}
		}
		
		for (int i = 0; i <= maxIndex; ++i)
		{
			// Each index triggers a fresh linear findById scan, so this step costs about the
			// largest index times the list size.
			tempR = findById(i);
			
			if (tempR != null)
			{
				String achData = "achievement_" + i;
				// Check if this achievement has progress.
				if (gameVars.hasData(achData))
				{
					// The stored strings come from saveProgress as "" + progress, for example
					// "38.0", and Float.parseFloat reads them back unchanged.
					tempR.progress = Float.parseFloat((String)gameVars.getData(achData));
				}
			}
		}
	}
	
	/**
	 * Writes every record on each call, changed or not, under the same "achievement_<index>" keys
	 * that loadProgress reads.
	 */
	private static void saveProgress() {
		// Save the achievements cache.
		BoltObject gameVars = Engine.getSaveData();
		
		for (int i = 0; i < achievementList.size(); ++i) {
			gameVars.setData("achievement_" + ((Reactant)achievementList.get(i)).getIndex(), "" + ((Reactant)achievementList.get(i)).progress);
		}
		
		// The save data is flagged through the engine only after all records have been written.
		Engine.markSaveDirty();
	}
}
