/*
 * Builds and drives the gameplay side panel as a single, lazily created instance whose contents
 * depend on the game mode at construction. In level modes it shows the level set and level names,
 * a moves counter and a par medal. In endless mode it shows a score display plus time and panic
 * meters. The constructor lays out the embedded children, init() refreshes texts and disables the
 * buttons, and step() runs every frame to update either the moves and medal or the meters.
 * handleMessage() reacts to button presses and to game events from the meters and the board,
 * reading shared state on GameBoard (moves, bonusCount, finishing, settled) and GameController
 * (mode, current level and set).
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DisplaySettings;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.TextureHolder;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.HorizontalAlign;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.Renderer;
import com.dranotec.bolt.Renderer;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Sprite;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.VerticalAlign;

public final class ParBoxScreen extends DrawableObject {
	// Singleton instance of this screen
	private static ParBoxScreen instance;

	/**
	 * spawnTimer counts seconds between danger rings in panic mode; it starts at 1 so the first
	 * ring appears on the first panic frame. calmTime counts seconds spent outside panic mode.
	 */
	private float spawnTimer = 1, calmTime;
	/**
	 * The parity of spawnCount picks the spacing of calm-mode rings; panicCharges is the number of
	 * large red rings still to emit after the panic meter fills.
	 */
	private int spawnCount = 0, panicCharges;
	public final float baseScale = 0.7f;
	/**
	 * growRate is the per-second relative growth of meterGrowth, and maxGrow caps meterGrowth at
	 * maxGrow * meterSpeed.
	 */
	private final float growRate = 0.37f, maxGrow = 2f;
	/**
	 * Upper bound for panicRate, which grows by 25% each time the panic meter fills.
	 */
	private final float panicRateLimit = 0.01f;
	
	/**
	 * Drawn directly in render() rather than as a child, and its first frame sets the panel size.
	 */
	private Asset bodyTexture;
	private ToggleButton menuButton, skipTutorialButton, giveUpButton;
	private TextLabel levelSetNameText;
	private TextLabel levelNameText;
	private TextLabel movesLabel;
	private TextLabel numMovesText;
	private TextLabel forLabel;
	private DrawableObject parMedal;
	private TextLabel parMovesText;
	public ScoreDisplay scoreMeter;
	/**
	 * Both stay null outside endless mode, which is why handleMessage compares event sources
	 * against them safely.
	 */
	public PowerMeter timeMeter, panicMeter;
	
	/**
	 * Only decides whether addSkipTutorialButton creates the Skip tutorial button.
	 */
	private boolean tutorialActive;
	/**
	 * Seconds of unfrozen endless play, compared each frame against the survival thresholds in
	 * step().
	 */
	private float endlessTime;

	public boolean active5;
	/**
	 * meterGrowth is the panic meter fill speed before the meterSpeed multiplier; meterSpeed rises
	 * 10% per panic; panicRate becomes the time meter's drain rate when panic starts.
	 */
	public float meterGrowth, meterSpeed, panicRate;
	
	/**
	 * timeFrozen stops the time countdown; meterFrozen also stops panic growth and pauses the time
	 * meter.
	 */
	public boolean timeFrozen, meterFrozen;

	// True while the board spawns its first pieces (set by GameBoard).
	public boolean buttonsDisabled;

	// Private singleton constructor
	private ParBoxScreen() {
		super("parbox");
		this.cullChildren = false;

		// Endless mode uses a different body image, and that image's frame size determines every
		// bounds-based position below.
		if(GameController.gameMode != GameMode.ENDLESS)
			this.bodyTexture = Asset.load("gfx/ui/parbox/body");
		else
			this.bodyTexture = Asset.load("gfx/ui/parbox/body_endless");
		
		// Width and height of the ParBoxScreen body drawable
		TextureHolder bodyFrame = (TextureHolder) this.bodyTexture.getItem(0);
		int width = bodyFrame.getWidth(), height = bodyFrame.getHeight();
		
		// Bounds are scaled by the display zoom, so getBoundsWidth/Height in the layout code
		// already include it.
		this.setSize((int)(width * DisplaySettings.zoom), (int)(height * DisplaySettings.zoom));

		// Add Menu button
		this.menuButton = new ToggleButton("menu_btn");
		this.menuButton.link(Asset.load("dat/button"));
		this.menuButton.setAllLabels("Menu");
		this.menuButton.getState("default").setLabel("default", (BoltColor)BoxPresets.mediumBox.createCopy(), "Menu");
		// z 10 keeps the button above the body; it starts fully transparent with a 1-second colour
		// tween, so updateButtons() fades it in.
		this.menuButton.position.set(0, 200, 10);
		this.menuButton.color.tween.duration = 1;
		this.menuButton.color.set(1, 1, 1, 0);
		this.embed(this.menuButton);

		if(GameController.gameMode != GameMode.ENDLESS) {
			// Create level set name textbox, shrunk until it fits
			this.levelSetNameText = new TextLabel("level_set_name_text", Asset.load("fnt/xolonium"));
			if(GameController.currentLevelSet != null)
				this.levelSetNameText.setContents(GameController.currentLevelSet.name);
			// Sits 36 units inside the panel's negative-y edge.
			this.levelSetNameText.position.set(0, -this.getBoundsHeight()/2f + 36f);
			this.levelSetNameText.scale.set(1, 1);
			// Shrinks the scale by 0.01 per pass, first until the height is at most 40 and then
			// until the width leaves a 40-unit margin inside the panel. Because the width pass
			// only shrinks further, the height cap still holds afterwards.
			while(this.levelSetNameText.getBoundsHeight() > 40f)
				this.levelSetNameText.scale.add(-0.01f, -0.01f);
			while(this.levelSetNameText.getBoundsWidth() > this.getBoundsWidth() - 40f)
				this.levelSetNameText.scale.add(-0.01f, -0.01f);
			this.embed(this.levelSetNameText);

			// Create level name textbox, shrunk until it fits
			this.levelNameText = new TextLabel("level_name_text", Asset.load("fnt/xolonium"));
			if(GameController.currentLevel != null)
				this.levelNameText.setContents(GameController.currentLevel.name);
			this.levelNameText.position.set(0, -200);
			this.levelNameText.scale.set(1, 1);
			while(this.levelNameText.getBoundsHeight() > 40f)
				this.levelNameText.scale.add(-0.01f, -0.01f);
			while(this.levelNameText.getBoundsWidth() > this.getBoundsWidth() - 40f)
				this.levelNameText.scale.add(-0.01f, -0.01f);
			this.embed(this.levelNameText);

			// Create moves label
			this.movesLabel = new TextLabel("moves_text", Asset.load("fnt/xolonium"));
			this.movesLabel.setContents("Moves:");
			this.movesLabel.setAlign(HorizontalAlign.LEFT, VerticalAlign.CENTER);
			// Left-aligned 60 units in from the panel's left edge, on a row 100 units past the
			// level name.
			this.movesLabel.position.set(-this.getBoundsWidth()/2f + 60f, this.levelNameText.position.getY() + 100f);
			this.movesLabel.scale.set(0.5f, 0.5f);
			this.embed(this.movesLabel);

			// Create moves count
			this.numMovesText = new TextLabel("num_moves_text", Asset.load("fnt/xolonium"));
			this.numMovesText.setContents("0");
			// The count is a quarter of the panel width right of centre, on the same row as its
			// label.
			this.numMovesText.position.set(this.getBoundsWidth()/4f, this.movesLabel.position.getY());
			this.numMovesText.scale.set(0.5f, 0.5f);
			this.embed(this.numMovesText);

			// Create "for" label
			this.forLabel = new TextLabel("for_text", Asset.load("fnt/xolonium"));
			// The run of spaces leaves room for the medal placed at x = -20 on this row.
			this.forLabel.setContents("For     :");
			this.forLabel.setAlign(HorizontalAlign.LEFT, VerticalAlign.CENTER);
			this.forLabel.position.set(this.movesLabel.position.getX(), this.movesLabel.position.getY() + 75f);
			this.forLabel.scale.set(0.5f, 0.5f);
			this.embed(this.forLabel);
			
			// Create par medal display
			this.parMedal = DrawableObject.obtain("par_medal");
			this.parMedal.sprite.setAsset(Asset.load("gfx/ui/medal_gold_small"));
			this.parMedal.sprite.setAsset(Asset.load("gfx/ui/medal_silver_small"));
			this.parMedal.sprite.setAsset(Asset.load("gfx/ui/medal_bronze_small"));
			// step() switches the current sprite among these three asset paths as the move count
			// passes the par thresholds.
			this.parMedal.position.set(-20, this.forLabel.position.getY());
			this.embed(this.parMedal);

			// ... as well as its simple shadow
			DrawableObject parMedalShadow = DrawableObject.obtain("par_medal_shadow");
			parMedalShadow.sprite.setAsset(Asset.load("gfx/ui/medal_bronze_small"));
			parMedalShadow.color.set(0, 0, 0, 0.5f);
			// Offset by 5,5 at z -1, so it draws behind the medal as a half-transparent black
			// copy; embedding it in the medal makes it follow the medal.
			parMedalShadow.position.set(5, 5, -1);
			this.parMedal.embed(parMedalShadow);

			// Create par moves count
			this.parMovesText = new TextLabel("par_moves_text", Asset.load("fnt/xolonium"));
			if(GameController.currentLevel != null)
				this.parMovesText.setContents(""+GameController.currentLevel.parGold);
			this.parMovesText.position.set(this.getBoundsWidth()/4f, this.forLabel.position.getY());
			this.parMovesText.scale.set(0.5f, 0.5f);
			this.embed(this.parMovesText);

			// Null out special objects (like the ScoreDisplay)
			this.scoreMeter = null;
			this.timeMeter = null;
			this.panicMeter = null;
			
			// Moves the Menu button from y 200 to y 85, making room for the Count up button at y
			// 220.
			this.menuButton.position.translate(0, -115f);

			// Add Give up button
			this.giveUpButton = new ToggleButton("give_up_btn");
			this.giveUpButton.link(Asset.load("dat/button"));
			this.giveUpButton.setAllLabels("Count up");
			this.giveUpButton.getState("default").setLabel("default", (BoltColor)BoxPresets.smallBlob.createCopy(), "Count up");
			this.giveUpButton.position.set(0, 220, 10);
			this.giveUpButton.color.tween.duration = 1;
			this.giveUpButton.color.set(1, 1, 1, 0);
			this.embed(this.giveUpButton);
			
			// Tutorial level sets get the Skip tutorial button
			if(GameController.currentLevelSet != null && GameController.currentLevelSet.category == Difficulty.TUTORIAL)
				this.tutorialActive = true;
		}
		else {
			// Initial panic fill speed: with meterSpeed 1, the first second adds about 0.7 to the
			// panic meter.
			this.meterGrowth = 0.70f;
			// Create score display
			this.scoreMeter = new ScoreDisplay("score_meter");
			this.scoreMeter.position.set(0, -200);
			this.embed(this.scoreMeter);

			// Create timer
			this.timeMeter = new PowerMeter("time_meter");
			this.timeMeter.setBodyImage(Asset.load("gfx/ui/parbox/time_meter_body"));
			this.timeMeter.setBarColor(0, 255, 72);
			// step() subtracts delta on every unfrozen frame, so a full meter lasts 120 seconds
			// unless other code refills it.
			this.timeMeter.setMaxValue(120);
			this.timeMeter.setValue(120);
			this.timeMeter.position.set(0, this.scoreMeter.position.getY() + 150);
			this.embed(this.timeMeter);

			// Create panic meter
			this.panicMeter = new PowerMeter("panic_meter");
			this.panicMeter.setBodyImage(Asset.load("gfx/ui/parbox/panic_meter_body"));
			this.panicMeter.setBarColor(255, 78, 0);
			// Max 60; this value is raised by 10% each time the meter fills.
			this.panicMeter.setMaxValue(60);
			this.panicMeter.position.set(0, this.timeMeter.position.getY() + 125);
			this.embed(this.panicMeter);
			
			this.timeFrozen = false;
			this.meterFrozen = false;
			this.meterSpeed = 1f;
			// Initial drain rate, applied to the time meter on the first panic before panicRate is
			// increased.
			this.panicRate = 0.0015f;
		}
		
		this.endlessTime = 0;

		// Move the ParBoxScreen GUI down to where it starts its ease-in
		this.position.set(0, Engine.mainWorld.getBoundsTop() + this.getBoundsHeight()/2f + 45f, 0);

		// Set easing properties on the translation backer
		this.position.tween.duration = 2.5f;
		this.position.tween.easing = Easing.EASEOUT;
		
		this.active5 = false;
		
		// Register with global event dispatcher
		Event.addListener(this, EventType.GUI);
	}

	/**
	 * Game mode is read only during construction, so the instance keeps its layout until dispose()
	 * clears it and the next call builds a new one.
	 */
	public static ParBoxScreen getInstance() {
		if(instance == null) {
			instance = new ParBoxScreen();
		}
		return instance;
	}

	/**
	 * Sets x to one full panel width past the world's left bound, keeping the current y.
	 */
	public final void alignRight() {
		this.position.set(Engine.mainWorld.getBoundsLeft() - this.getBoundsWidth(), this.position.getY());
	}

	/**
	 * Returns world coordinates of the moves counter, which exists only in level modes.
	 */
	public final float[] getNumMovesPosition() {
		return this.numMovesText.position.getWorldXY();
	}
	
	public final void updateButtons() {
		// This is true only when a Skip tutorial button exists and the Menu button's alpha is
		// still 0, as happens when the buttons are first revealed after the button was added.
		boolean hideTutorial = (skipTutorialButton != null && this.menuButton.color.alpha == 0);

		// No tutorial in endless mode
		if(GameController.gameMode == GameMode.ENDLESS)
			hideTutorial = false;
		
		// Enable Menu button
		((ButtonNode)this.menuButton.getChild("CButton")).enable();
		// Fades in over the 1-second tween set in the constructor.
		this.menuButton.color.setWithTween(1, 1, 1, 1);
		
		// Enable Give up button
		if(this.giveUpButton != null && hideTutorial == false) {
			if(GameController.currentLevel.extraLevel == null) {
				((ButtonNode)this.giveUpButton.getChild("CButton")).enable();
				this.giveUpButton.setState("default");
			}
			else {
				((ButtonNode)this.giveUpButton.getChild("CButton")).disable();
				this.giveUpButton.setState("disabled");
			}
			this.giveUpButton.color.setWithTween(1, 1, 1, 1);
		}
		
		// Set state and alpha of Skip tutorial button
		if(skipTutorialButton != null) {
			// When not hiding, the skip button is disabled and faded out; otherwise it is revealed
			// in the slot the Count up button left empty.
			if(hideTutorial == false) {
				((ButtonNode)this.skipTutorialButton.getChild("CButton")).disable();
				this.skipTutorialButton.color.setWithTween(1, 1, 1, 0);
			}
			else
				resetSkipTutorial();
		}
	}

	// Reset the Skip tutorial button invisibility and alpha
	public final void resetSkipTutorial() {
		// Clears the invisible flag set in addSkipTutorialButton and fades the button to full
		// alpha.
		if(this.skipTutorialButton != null) {
			this.skipTutorialButton.invisible = false;
			this.skipTutorialButton.color.setWithTween(1, 1, 1, 1);
		}
	}
	
	/**
	 * Touches only buttons that are currently enabled, so repeated calls do not restart fade-out
	 * tweens. init() calls this so the buttons start disabled until updateButtons().
	 */
	public final void finishLevel() {
		ButtonNode ms = (ButtonNode)this.menuButton.getChild("CButton");
		if(ms.isEnabled()) {
			ms.disable();
			this.menuButton.color.setWithTween(1, 1, 1, 0);
		}

		if(this.giveUpButton != null) {
			ms = (ButtonNode)this.giveUpButton.getChild("CButton");
			if(ms.isEnabled()) {
				ms.disable();
				this.giveUpButton.color.setWithTween(1, 1, 1, 0);
			}
		}
	}

	/**
	 * True from updateButtons() until finishLevel() disables the Menu button's inner control.
	 */
	public final boolean isMenuPressed() {
		return ((ButtonNode)this.menuButton.getChild("CButton")).isEnabled();
	}

	@Override
	public final void handleMessage(final Event m) {
		// GUI branch: each recognised press is consumed, even when its action is skipped.
		if(m.type == EventType.GUI) {
			if(m.source == this.menuButton) {
				if(m.message.equals("press")) {
					GameController.ensureDialogMenu();

					m.consume();
				}
			}
			else if(m.source == this.giveUpButton) {
				if(this.giveUpButton != null) {
					if(m.message.equals("press")) {
						// While the board is still moving, the press is consumed with no dialog.
						if(GameBoard.getInstance().isSettled()) {
							// Ignore the press while the special power is active
							if(Engine.activeLayer.get("special_power") != null) {
								if(((SpecialPower)Engine.activeLayer.get("special_power")).isActive()) {
									m.consume();
									return;
								}
							}

							DialogYesNo confirm = new DialogYesNo("dialog");
							confirm.setText("Count up remaining stars?\nEach star is +2 moves.");
							// Choosing yes posts a GAME "give_up" event from the dialog for other
							// listeners to handle.
							confirm.setYesAction(new Event(confirm, EventType.GAME, "give_up"));
							Engine.activeLayer.add(confirm);
						}

						m.consume();			
					}
				}
			}
			else if(m.source == skipTutorialButton) {
				if(skipTutorialButton != null) {
					if(m.message.equals("press")) {
						GameBoard gb = GameBoard.getInstance();

						// All four conditions must hold; otherwise the press is swallowed
						// silently.
						if(gb.isTutorialRunning() && gb.activeTutorial != null &&
								gb.activeTutorial.isSkippable() && gb.isSettled())
							gb.skipTutorial();

						m.consume();
					}
				}
			}
		}
		else if(m.type == EventType.GAME) {
			// Any GAME event from the time meter is consumed, but only meter_empty ends the run.
			if(m.source == this.timeMeter) {
				if(m.message.equals("meter_empty")) {
					// Out of time, pop up the message
					GameOverPanel msg = new GameOverPanel("Out of time!");
					Engine.activeLayer.add(msg);
				}

				m.consume();
			}
			else if(m.source == this.panicMeter) {
				if(m.message.equals("meter_full")) {
					// Activate panic mode, constantly lose time
					this.calmTime = 0;
					this.panicMeter.rate = 0;
					this.timeMeter.rate = -this.panicRate;

					this.panicRate *= 1.25f;
					if(this.panicRate > this.panicRateLimit)
						this.panicRate = this.panicRateLimit;

					// Each panic makes the next one take longer to fill (60, 66, 72.6...) but also
					// speeds filling by 10% through meterSpeed.
					this.panicMeter.setMaxValue(this.panicMeter.getMaxValue() * 1.1f);
					this.meterSpeed *= 1.1f;

					// The reduced green channel marks panic mode; step() treats green == 1 as
					// calm.
					this.panicMeter.color.set(1, 0.5f, 0.5f, 1);

					SoundInstance ss = SoundInstance.create("panic_full", Asset.load("snd/sfx/panic_full"));
					ss.setVolume(0.5f);
					SoundInstance.play(ss);

					// step() spends these charges on three large red rings.
					this.panicCharges = 3;
				}
				else if(m.message.equals("meter_empty")) {
					// Stop time loss, go back to normal meter update
					this.panicMeter.rate = 0;
					this.timeMeter.rate = 0;

					this.panicMeter.color.set(1, 1, 1, 1);

					this.spawnTimer = 1f;
					this.spawnCount = 0;

					// Smoke puffs on both sides of the panic meter
					DrawableObject smoke1 = DrawableObject.obtain("smoke1");
					smoke1.sprite.setAsset(Asset.load("gfx/ui/parbox/smoke"));
					// The two puffs sit at ±0.475 of the meter width, at z 11 above the panel. The
					// second is mirrored through a negative x scale, and each is killed by its
					// trigger when its animation stops.
					smoke1.position.set(this.panicMeter.position.getX() + this.panicMeter.getBoundsWidth()*0.475f,
							this.panicMeter.position.getY() - smoke1.sprite.getHeight()/8f, 11f);
					smoke1.addTrigger(new Trigger("kill",
							new Event(smoke1, EventType.GAME, "animation_stop"),
							new Event(smoke1, EventType.GAME, "kill"), TriggerScope.LOCAL));
					this.embed(smoke1);

					DrawableObject smoke2 = DrawableObject.obtain("smoke2");
					smoke2.sprite.setAsset(Asset.load("gfx/ui/parbox/smoke"));
					smoke2.position.set(this.panicMeter.position.getX() - this.panicMeter.getBoundsWidth()*0.475f,
							this.panicMeter.position.getY() - smoke2.sprite.getHeight()/8f, 11f);
					smoke2.addTrigger(new Trigger("kill",
							new Event(smoke2, EventType.GAME, "animation_stop"),
							new Event(smoke2, EventType.GAME, "kill"), TriggerScope.LOCAL));
					smoke2.scale.set(-1.0f, 1.0f);
					this.embed(smoke2);

					SoundInstance ss = SoundInstance.create("panic_empty", Asset.load("snd/sfx/panic_empty"));
					ss.setVolume(1f);
					SoundInstance.play(ss);
				}

				m.consume();
			}
			else if(m.message.equals("moves_increase")) {
				// Play hit sound
				SoundInstance.play(SoundInstance.create("hit", Asset.load("snd/sfx/plus2_hit")));

				GameBoard gb = GameBoard.getInstance();

				// Increase moves
				gb.moves += 2;
				// If bonus, subtract from the bonus round counter
				if(gb.bonusCount > 0) {
					gb.bonusCount--;
				}
				else if(gb.finishing == false) {
					this.numMovesText.setContents(""+gb.moves);

					// Over par
					if(gb.moves >= GameController.currentLevel.parBronze) {
						GameOverScreen overPar = new GameOverScreen("Over par.");
						Engine.activeLayer.add(overPar);
					}
				}

				// Screen shake
				this.removeChildByName("cshake");
				// Make the parbox screen scale pulse
				ScalePulse shake = new ScalePulse("cshake", 16f);
				// Widen it a little bit
				ValueNode hp = new ValueNode("hp", 0.30f, Limit.obtain(0, 0.30f));
				hp.setDelta(-1f);
				shake.addChild(hp);
				// Allow for removal
				shake.addTrigger(new Trigger("kill",
						new Event(shake, EventType.GAME, "hp_minimum_value_reached"),
						new Event(shake, EventType.GAME, "kill"), TriggerScope.LOCAL));
				// Embed the assembled ScalePulse
				this.addChild(shake);
			}
		}

		// Every event, consumed or not, still goes to the base class.
		super.handleMessage(m);
	}

	@Override
	public final void render(final Renderer group) {
		// Draws the body at position minus origin, untinted, before the children so they appear on
		// top.
		Sprite.drawAsset(this.bodyTexture,
				this.position.getX() - this.origin.getX(),
				this.position.getY() - this.origin.getY(), 
				0.0f, 1, 1, 0, 0,
				new float[]{1f, 1f, 1f, 1f});
		
		super.render(group);
	}

	@Override
	public final void init() {
		// Runs once per instance; the texts are reloaded because the current level or set may have
		// changed since construction.
		if(this.initialized == false) {
			super.init();

			if(GameController.gameMode != GameMode.ENDLESS) {
				if(GameController.currentLevelSet != null)
					this.levelSetNameText.setContents(GameController.currentLevelSet.name);
				this.levelSetNameText.scale.set(1, 1);
				while(this.levelSetNameText.getBoundsHeight() > 40f)
					this.levelSetNameText.scale.add(-0.01f, -0.01f);
				while(this.levelSetNameText.getBoundsWidth() > this.getBoundsWidth() - 40f)
					this.levelSetNameText.scale.add(-0.01f, -0.01f);

				if(GameController.currentLevel != null)
					this.levelNameText.setContents(GameController.currentLevel.name);
				this.levelNameText.scale.set(1, 1);
				while(this.levelNameText.getBoundsHeight() > 40f)
					this.levelNameText.scale.add(-0.01f, -0.01f);
				while(this.levelNameText.getBoundsWidth() > this.getBoundsWidth() - 40f)
					this.levelNameText.scale.add(-0.01f, -0.01f);

				this.numMovesText.setContents("0");
				
				if(GameController.currentLevel != null)
					this.parMovesText.setContents(""+GameController.currentLevel.parGold);
			}

			// Direct children other than meters, buttons and the score display are made inactive,
			// and every non-button child ignores scale and rotation.
			for(DrawableObject obj : this.getEmbeddedList()) {
				if(!(obj instanceof PowerMeter) && !(obj instanceof ToggleButton)
						&& !(obj instanceof ScoreDisplay))
					obj.active = false;
				
				if(!(obj instanceof ToggleButton))
					obj.ignoreScaleRotation = true;
			}

			// Runs after the shrink loops above, so bounds are fixed at the fitted label sizes.
			this.boundsFixed = true;
			for(DrawableObject obj : this.getAllEmbeddedRecursive()) {
				obj.boundsFixed = true;
			}
			
			// Buttons start disabled and transparent until updateButtons() reveals them.
			this.finishLevel();
		}
	}

	@Override
	public final void step(final float delta) {
		GameBoard gb = GameBoard.getInstance();

		// Display updates wait until the board has settled or is finishing, so the counter does
		// not change mid-move.
		if(gb.finishing || gb.isSettled()) {
			// Adjust moves count
			if(GameController.gameMode != GameMode.ENDLESS) {
				int moves = gb.moves;
				this.numMovesText.setContents(""+moves);

				// Determine if parbox objects need replacing
				if(GameController.currentLevel != null) {
					// The two checks are independent, so passing both thresholds in one frame
					// lands on bronze. E.g. with gold 10, silver 14 and bronze 20, 15 moves gives
					// the bronze medal with 20 shown.
					if((gb.finishing || !gb.isCleared())) {
						if(moves >= GameController.currentLevel.parGold) {
							this.parMedal.sprite.setCurrentSprite("gfx/ui/medal_silver_small");
							this.parMovesText.setContents(""+GameController.currentLevel.parSilver);
						}
						if(moves >= GameController.currentLevel.parSilver) {
							this.parMedal.sprite.setCurrentSprite("gfx/ui/medal_bronze_small");
							this.parMovesText.setContents(""+GameController.currentLevel.parBronze);
						}
					}
				}
			}
			else {
				if(!this.meterFrozen) {
					// Resume meters if paused
					this.timeMeter.paused = false;
					this.panicMeter.paused = false;
	
					// Update panic meter
					if(this.panicMeter.color.green == 1) {
						// The value grows by meterGrowth * delta * meterSpeed, and meterGrowth
						// itself grows toward 2 * meterSpeed. E.g. with speed 1 and delta 0.1:
						// 0.07 is added and meterGrowth becomes 0.70 + 0.70 * 0.37 * 0.1 = 0.7259.
						this.panicMeter.setValue(this.panicMeter.getValue() + this.meterGrowth*delta*this.meterSpeed);
	
						if(this.meterGrowth >= this.maxGrow * this.meterSpeed)
							this.meterGrowth = this.maxGrow * this.meterSpeed;
	
						else this.meterGrowth += this.meterGrowth * this.growRate * this.meterSpeed * delta;
					}
				}
				else {
					// Force pause if frozen
					this.timeMeter.paused = true;
				}
			}
		}

		// Endless mode timers
		if(GameController.gameMode == GameMode.ENDLESS) {
			// Unlike the block above, this runs every frame whether or not the board has settled,
			// as long as neither freeze flag is set.
			if(!this.timeFrozen && !this.meterFrozen) {
				this.timeMeter.setValue(this.timeMeter.getValue() - delta);

				this.endlessTime += delta;
				// Survive 1 minute
				if(this.endlessTime >= 60f) {
					// Check for or unlock achievement 74
					Reactant l = Achievements.findById(74);
					if(!l.isComplete())
						Achievements.unlock(l.getLabel());
				}
				// Survive 3 minutes
				if(this.endlessTime >= 180f) {
					// Check for or unlock achievement 13
					Reactant l = Achievements.findById(13);
					if(!l.isComplete())
						Achievements.unlock(l.getLabel());
				}
				// Survive 6 minutes
				if(this.endlessTime >= 360f) {
					// Check for or unlock achievement 14
					Reactant l = Achievements.findById(14);
					if(!l.isComplete())
						Achievements.unlock(l.getLabel());
				}
				// Survive 10 minutes
				if(this.endlessTime >= 600f) {
					// Check for or unlock achievement 15
					Reactant l = Achievements.findById(15);
					if(!l.isComplete())
						Achievements.unlock(l.getLabel());
				}
				
				// Count calm time outside of panic mode
				if(this.panicMeter.color.green == 1) {
					this.calmTime += delta;
				}
				else {
					// Without charges, rings come in pairs. Subtracting 0.2 after an even count
					// leaves about 0.8, so the next ring follows 0.2 seconds later. Subtracting 1
					// after an odd count waits a full second.
					this.spawnTimer += delta;
					if(this.panicCharges <= 0) {
						if(this.spawnTimer >= 1f) {
							if(this.spawnCount % 2 == 0)
								this.spawnTimer -= 0.2f;
							else
								this.spawnTimer -= 1f;
							
							// Spawn copy of the danger meter, increasing up to the maximum size
							DrawableObject dangerCopy = (DrawableObject)this.panicMeter.createCopy();

							// Dissolve the danger copy as it increases in size
							dangerCopy.position.set(this.panicMeter.position.getX(),
									this.panicMeter.position.getY(),
									this.panicMeter.position.getZ() + 100f);
							dangerCopy.scale.tweenTo(1.5f, 1.5f, 0.5f, Easing.EXPOOUT);
							dangerCopy.color.tweenTo(
									this.panicMeter.color.red,
									this.panicMeter.color.green,
									this.panicMeter.color.blue,
									0f, 0.5f, Easing.EXPOOUT);

							dangerCopy.active = true;
							dangerCopy.ignoreScaleRotation = false;

							// Embed it in the ParBoxScreen
							this.embed(dangerCopy);

							// Make the copy remove itself once it has changed colors
							dangerCopy.addTrigger(new Trigger("kill",
									new Event(dangerCopy, EventType.GAME, "reached_target_color"),
									new Event(dangerCopy, EventType.GAME, "kill"), TriggerScope.LOCAL));
							
							this.spawnCount++;
						}
					}
					else {
						// With charges left, a large red ring is emitted every 0.65 seconds,
						// growing to 2.5x at a constant rate; three charges give three rings, then
						// the paired rhythm resumes.
						if(this.spawnTimer >= 0.65f) {
							this.spawnTimer = 0f;
							
							DrawableObject dangerCopy = (DrawableObject) this.panicMeter.createCopy();
							
							dangerCopy.position.set(this.panicMeter.position.getX(),
									this.panicMeter.position.getY(),
									this.panicMeter.position.getZ() + 100f);
							dangerCopy.scale.tweenTo(2.5f, 2.5f, 0.65f, Easing.CONSTANT);
							dangerCopy.color.set(1, 0, 0, 1);
							dangerCopy.color.tweenTo(1, 0, 0, 0, 0.65f, Easing.CONSTANT);
							dangerCopy.active = true;
							dangerCopy.ignoreScaleRotation = false;
							this.embed(dangerCopy);
							
							dangerCopy.addTrigger(new Trigger("kill",
									new Event(dangerCopy, EventType.GAME, "reached_target_color"),
									new Event(dangerCopy, EventType.GAME, "kill"), TriggerScope.LOCAL));
							
							this.spawnCount++;
							this.panicCharges--;
						}
					}
				}
				
				// calmTime is reset only when the panic meter fills, so this needs 180 seconds
				// without a panic since the last one.
				if(this.calmTime >= 180f) {
					// Check for or unlock achievement 41
					Reactant l = Achievements.findById(41);
					if(!l.isComplete())
						Achievements.unlock(l.getLabel());
				}
			}
			else {
				// Pause
				this.timeMeter.paused = true;
			}
		}

		super.step(delta);
	}

	@Override
	public final void dispose() {
		super.dispose();
		// Cleared after disposal so getInstance() builds a fresh panel, in the then-current mode.
		ParBoxScreen.instance = null;
	}
	
	// Reset the parbox screen's position and attempt to add the Skip tutorial button
	public final void addSkipTutorialButton() {
		// Puts the panel's left edge 25 units inside the world's left bound.
		this.position.set(Engine.mainWorld.getBoundsLeft() + this.getBoundsWidth()/2f + 25f, this.position.getY());

		// Retrieve the Endless Tutorial state from the save data
		if(GameController.gameMode == GameMode.ENDLESS && Engine.getSaveData().getData("endless_tutorial_shown").equals("False")
				|| ((GameplayScene)this.getScene()).forceTutorial == true)
			this.tutorialActive = true;
		
		if(this.tutorialActive == true) {
			this.skipTutorialButton = new ToggleButton("skip_tutorial_btn");
			this.skipTutorialButton.link(Asset.load("dat/button"));
			this.skipTutorialButton.getState("default").setLabel("default", (BoltColor)BoxPresets.smallBlob.createCopy(), "Skip tutorial");
			// Place over the Menu or Give up button depending on game mode
			if(GameController.gameMode == GameMode.ENDLESS)
				this.skipTutorialButton.position.set(this.menuButton.position.getX(), this.menuButton.position.getY(), 10f);
			else
				this.skipTutorialButton.position.set(this.giveUpButton.position.getX(), this.giveUpButton.position.getY());
			// Start hidden and fully transparent
			this.skipTutorialButton.color.tween.duration = 1;
			// Starts invisible at alpha 0; updateButtons() or resetSkipTutorial() reveals it.
			this.skipTutorialButton.invisible = true;
			this.skipTutorialButton.color.set(1, 1, 1, 0);
			this.embed(this.skipTutorialButton);
		}
		else {
			// Null makes updateButtons() and handleMessage() treat the button as absent.
			this.skipTutorialButton = null;
		}
	}
}
