/*
 * Runs the end-of-level sequence: a stats panel and the heading wait through a timed intro, slide
 * off, the whole screen shifts left, a medal picked from the move count grows in and jumps aside,
 * and finally three buttons fade in and become usable. The constructor builds everything hidden,
 * init starts the music and sounds once, and step drives the sequence frame by frame through
 * one-shot flags. handleMessage turns button presses into the next level, a replay or a menu,
 * depending on game mode and editor mode. When a new best score is set outside the editor, step
 * writes it and the medal status into the current level and the save data.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ButtonNode;

public final class LevelCompleteScreen extends SpecialMessage
{
	
	////////////////////////////////////////////////////////////////////
	// Embedded children
	////////////////////////////////////////////////////////////////////
	
	private Medal medal;
	
	
	
	////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////
	
	private LevelStatsPanel stage = new LevelStatsPanel();
	
	/**
	 * Seconds left before the heading and stats panel slide off; step counts it down from 2.5 and
	 * stops once it reaches zero or below.
	 */
	private float introTimer;
	/**
	 * Seconds the medal holds at full size before jumping aside; it only counts down once the
	 * medal's scale is exactly 1.
	 */
	private float medalTimer;
	/**
	 * One-shot guards: step is called every frame, and each flag makes its stage of the sequence
	 * run a single time.
	 */
	private boolean slideOutStarted;
	private boolean contentShown;
	private boolean medalAwarded;
	private boolean buttonsFaded;
	
	/**
	 * The buttons start transparent and their CButton nodes are disabled in init; step fades them
	 * in and enables them only when the medal sequence ends.
	 */
	private ToggleButton continueButton;
	private ToggleButton retryButton;
	private ToggleButton quitButton;
	
	/**
	 * Holds the level's status from before this clear, stored under prev_status in init before
	 * step can overwrite it; it is pushed once, when the buttons appear.
	 */
	private ActionHistory progressTracker;
	
	
	
	////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////
	
	public LevelCompleteScreen()
	{
		super("Level complete!");
		
		// Places the stats panel at the world's right-hand edge; the 0.5 s ease-out tween set here
		// governs its later moves, including the -2700 slide-off in step.
		stage.position.set(Engine.mainWorld.getBoundsWidth(), 0, 15);
		stage.position.tween.duration = 0.5f;
		stage.position.tween.easing = Easing.EASEOUT;
		embed(stage);
		
		// Both timers are in seconds and are decremented by dt in step.
		introTimer = 2.5f;
		medalTimer = 1.75f;
		
		label.position.tween.duration = 0.5f;
		
		slideOutStarted = false;
		contentShown = false;
		medalAwarded = false;
		buttonsFaded = false;
		
		// Continue button
		continueButton = new ToggleButton("continue_btn");
		continueButton.link(Asset.load("dat/button_big"));
		continueButton.position.set(0, 255, 1);
		// Fully transparent until step tweens the alpha to 1.
		continueButton.color.alpha = 0;
		embed(continueButton);
		
		continueButton.addState(new ButtonStyle("default",
			(BoltColor)BoxPresets.tallBox.createCopy(),
			"Continue!", "snd/sfx/on", "snd/sfx/jingle_up"));
		
		// Retry button
		retryButton = new ToggleButton("retry_btn");
		retryButton.link(Asset.load("dat/button_big"));
		// Retry sits 230 units below Continue and Quit 230 below Retry, so 255, 485 and 715.
		retryButton.position.set(0, continueButton.position.getY() + 230, 1);
		retryButton.color.alpha = 0;
		embed(retryButton);
		
		retryButton.addState(new ButtonStyle("default",
			(BoltColor)BoxPresets.mediumBox.createCopy(),
			"Retry", "snd/sfx/on", "snd/sfx/jingle_up"));
		
		// Quit button
		quitButton = new ToggleButton("quit_btn");
		quitButton.link(Asset.load("dat/button_big"));
		quitButton.position.set(0, retryButton.position.getY() + 230, 1);
		quitButton.color.alpha = 0;
		embed(quitButton);
		
		quitButton.addState(new ButtonStyle("default",
			(BoltColor)BoxPresets.wideBox.createCopy(),
			"Quit", "snd/sfx/on", "snd/sfx/jingle_down"));
		
		// Change for editor mode
		if (GameController.editorMode)
		{
			// In editor mode Continue is removed, and handleMessage, init and step all skip it;
			// the two remaining buttons are re-spaced to y 350 and 600.
			unembed(continueButton);
			quitButton.setAllLabels("Quit to editor");
			retryButton.position.set(0, 350);
			quitButton.position.set(0, retryButton.position.getY() + 250);
		}
		
		// Create a progress tracker for the level clear
		progressTracker = new ActionHistory(ActionType.LEVEL_CLEAR);
		
		// Add to listener so we can handle events
		Event.addListener(this, EventType.GAME);
		Event.addListener(this, EventType.GUI);
	}
	
	
	
	////////////////////////////////////////////////////////////////////
	// Event handling
	////////////////////////////////////////////////////////////////////
	
	@Override
	public final void handleMessage(Event event)
	{
		// Swallow the stop notice of the level complete sound
		if (event.type == EventType.GAME
			&& event.message.equals("sound_stop")
			&& ((SoundInstance)event.data).getName().equals("level_complete"))
		{
			// The level_complete sound is created with notifyOnStop in init; its stop notice ends
			// here.
			event.consume();
		}
		
		// Only GUI events reach the base handler, and only when no button branch consumed them;
		// GAME events are never passed up.
		if(event.type == EventType.GUI)
		{
			// Click "Continue"
			if (event.source == continueButton && !GameController.editorMode)
			{
				// Click "continue"
				if (event.message.equals("press"))
				{
					// If there is another level, load it
					if (GameController.currentLevelSet.indexOfLevel(GameController.currentLevel)
						< GameController.currentLevelSet.getLevelCount() - 1)
					{
						GameController.currentLevel = GameController.currentLevelSet.getLevel(
							GameController.currentLevelSet.indexOfLevel(GameController.currentLevel) + 1);
							
						GameController.showScreen(new GameplayScene());
					}
					else // If there's not another level, go back to the select scene
					{
						// CLASSIC and DELUXE clear currentLevel before going back to level select;
						// CUSTOM keeps it.
						switch (GameController.gameMode)
						{
							case CLASSIC:
								GameController.currentLevel = null;
								GameController.showScreen(new LevelSelectScene());
								break;
							case DELUXE:
								GameController.currentLevel = null;
								GameController.showScreen(new LevelSelectScene());
								break;
							case ENDLESS:
								System.err.println("What have you done.");
								break;
							case CUSTOM:
								GameController.showScreen(new LevelSelectScene());
								break;
						}
					}
					
					event.consume();
				}
			}
			else if (event.source == retryButton)
			{
				if (event.message.equals("press"))
				{
					// Starts a new GameplayScene without changing currentLevel.
					GameController.showScreen(new GameplayScene());
					
					event.consume();
				}
			}
			else if (event.source == quitButton)
			{
				if (event.message.equals("press"))
				{
					// Unlike Continue after the last level, Quit leaves currentLevel set in every
					// mode; CUSTOM goes back to the editor when editorMode is on.
					switch (GameController.gameMode)
					{
						case CLASSIC:
							GameController.showScreen(new LevelSelectScene());
							break;
						case DELUXE:
							GameController.showScreen(new LevelSelectScene());
							break;
						case ENDLESS:
							System.err.println("What have you done.");
							break;
						case CUSTOM:
							if (!GameController.editorMode)
							{
								GameController.showScreen(new LevelSelectScene());
							}
							else
							{
								GameController.showScreen(new LevelEditScene());
							}

							break;
					}
					
					event.consume();
				}
			}
			
			// Pass unhandled GUI events on
			if (!event.isConsumed())
			{
				super.handleMessage(event);
			}
		}
	}



	////////////////////////////////////////////////////////////////////
	// Initialization
	////////////////////////////////////////////////////////////////////
	
	@Override
	public final void init()
	{
		// Guarded by initialized, so a second init call won't restart the music or sounds.
		if (!initialized)
		{
			super.init();
			
			if(!GameController.editorMode)
			{
				((ButtonNode)continueButton.getChild("CButton")).disable();
			}
			((ButtonNode)retryButton.getChild("CButton")).disable();
			((ButtonNode)quitButton.getChild("CButton")).disable();
			
			// Captured here because step later overwrites the level's status when a new best is
			// set.
			progressTracker.attributes.put("prev_status",
				GameController.currentLevel.status);
			
			// Fade out gameplay music
			SoundInstance.get("gameplay_bgm").fadeTo(0, 1.0f, Easing.CONSTANT);
			
			// Play menu music
			SoundInstance mbgm = SoundInstance.create("menu_bgm",
				Asset.load("snd/music/menu"));
			
			// The menu music starts silent and rises to full volume over one second while the
			// gameplay music fades to zero over the same second, giving a crossfade.
			mbgm.setVolume(0.0f);
			mbgm.fadeTo(1, 1.0f, Easing.CONSTANT);
			
			SoundInstance.play(mbgm);
			
			// Play level complete noise
			SoundInstance level_complete = SoundInstance.create("level_complete",
				Asset.load("snd/sfx/level_complete"));
			
			level_complete.setVolume(0.6f);
			// Makes the sound raise a sound_stop GAME event when it ends; handleMessage consumes
			// that event.
			level_complete.notifyOnStop = true;
			
			SoundInstance.play(level_complete);

		}
	}
	
	
	
	////////////////////////////////////////////////////////////////////
	// Stepping
	////////////////////////////////////////////////////////////////////
	
	@Override
	public final void step(float dt)
	{
		super.step(dt);
		
		// Once the intro time is up, slide the label and stage away
		if (introTimer <= 0)
		{
			// slideOutStarted keeps the -2700 translate from being applied again on later frames.
			if (!slideOutStarted)
			{
				slideOutStarted = true;
				label.position.translate(-2700, 0);
				stage.position.translate(-2700, 0);
			}
		}
		else
		{
			introTimer -= dt;
		}
		
		// See if stage is settled
		if (stage.isFinished())
		{
			// Show content
			if (!contentShown)
			{
				contentShown = true;
				
				// Slide the content into view
				position.tweenBy(-300, 0.5f, Easing.CONSTANT);
			}
			
			// Choose a medal if content shown
			if (contentShown && position.getTarget() == null && !medalAwarded)
			{
				medalAwarded = true;
				
				// Determine medal
				MedalType type = MedalType.GOLD;
				
				// Fewer moves is better: moves at or under parGold give gold, above parGold
				// silver, above parSilver bronze. For example, with parGold 5 and parSilver 8, 7
				// moves gives silver and 9 gives bronze.
				int score = GameBoard.getInstance().moves;
				
				if (score > GameController.currentLevel.parGold)
				{
					type = MedalType.SILVER;
				}
				
				if (score > GameController.currentLevel.parSilver)
				{
					type = MedalType.BRONZE;
				}
				
				// Create
				medal = new Medal("medal", type);
				// The medal appears 400 units down, transparent and at ten times its size, and
				// tweens to opaque and scale 1 over one second.
				medal.position.set(0, 400, 30);
				medal.color.alpha = 0;
				medal.color.tweenTo(1, 1, 1, 1, 1, Easing.CONSTANT);
				medal.scale.set(10, 10);
				medal.scale.tweenTo(1, 1, 1, Easing.CONSTANT);
				
				// Add a trigger so particles show up at the right time
				medal.addTrigger(new Trigger("show_particles",
					new Event(medal, EventType.GAME, "reached_target_scale"),
					new Event(medal, EventType.GAME, "show_particles"),
					TriggerScope.LOCAL));
				
				embed(medal);
				
				// If not editing and new best:
				if (!GameController.editorMode
					&& (score < GameController.currentLevel.bestScore
					|| GameController.currentLevel.bestScore == -1))
				{
					// Update level info in our level set
					GameController.currentLevel.bestScore = score;
					
					if (type == MedalType.GOLD)
					{
						GameController.currentLevel.status = LevelStatus.GOLD;
					}
					if (type == MedalType.SILVER)
					{
						GameController.currentLevel.status = LevelStatus.SILVER;
					}
					if (type == MedalType.BRONZE)
					{
						GameController.currentLevel.status = LevelStatus.BRONZE;
					}
					
					// Save to data file
					Engine.getSaveData().setData(GameController.gameMode
						+ "|" + GameController.currentLevelSet.name
						+ "|" + GameController.currentLevel.name, (Object) ("" + score));
					
					Engine.markSaveDirty();
				}
				
				// Play applause
				SoundInstance.play(SoundInstance.create("applause",
					Asset.load("snd/sfx/applause")));
			}
		}
		
		// Make medal jump out
		if (medal != null && medal.scale.getX() == 1)
		{
			// After 1.75 s at scale 1, the medal tweens to x 500, y 0 at 0.7 scale; the tween is
			// only issued while no position tween is running.
			if (medalTimer <= 0)
			{
				// Wait until medal settled
				if(medal.position.getTarget() == null)
				{
					// Jump out
					medal.position.tweenTo(500, 0, medal.position.getZ(), 0.5f, Easing.EASEOUT);
					medal.scale.tweenTo(0.7f, 0.7f, 0.5f, Easing.EASEOUT);
				}
			}
			else
			{
				medalTimer -= dt;
			}
		}
		
		// Show buttons once the medal has shrunk into place
		if(medal != null && medal.scale.getX() == 0.7f && !buttonsFaded)
		{
			// If you've just passed classic tutorial, give a big message
			// telling you that you can play Deluxe
			BoltObject saveData = Engine.getSaveData();
			
			// Only in Classic mode after the level Spire, then Fire in the set Big Bangs; the flag
			// is set to True here, so later clears skip the dialog.
			if (saveData.getData("classic_tutorial_complete").equals("False")
					&& GameController.gameMode == GameMode.CLASSIC
				&& GameController.currentLevelSet.name.equals("Big Bangs")
				&& GameController.currentLevel.name.equals("Spire, then Fire"))
			{
				
				// Victory!
				DialogOk dialog = new DialogOk("dialog");
				dialog.setText("Classic Mode tutorial complete!\n"
					+ "You can now play Deluxe Mode!");
				
				Engine.activeLayer.add(dialog);
				
				saveData.setData("classic_tutorial_complete", (Object) "True");
				Engine.markSaveDirty();
			}
			
			// Set before the fades start, so the buttons are enabled and the tracker is pushed
			// only once.
			buttonsFaded = true;
			
			// Fade in continue
			if (!GameController.editorMode)
			{
				continueButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
				((ButtonNode)continueButton.getChild("CButton")).enable();
			}
			
			// Fade in retry
			retryButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
			((ButtonNode)retryButton.getChild("CButton")).enable();
			
			// Fade in quit
			quitButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
			((ButtonNode)quitButton.getChild("CButton")).enable();
			
			// Record the level clear
			ActionHistory.push(progressTracker);
		}
	}
	

	
}
