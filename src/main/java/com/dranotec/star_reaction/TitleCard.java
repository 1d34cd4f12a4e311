/*
 * Builds the card shown before a level: a panel group holding the level set name, the title, a
 * pattern strip and a difficulty overlay, plus a tip line and buttons, each sliding in from
 * off-screen. Which pieces exist and how they look depends on GameController state, mainly endless
 * mode and the current level set's category. handleMessage reacts to the start, help, tutorial and
 * endless-only image buttons and to resume events posted when dialogs close. On start it slides
 * everything away and adds a trigger that posts a start_btn press once the help button arrives,
 * the event SlantBarAnimator waits for to fade its bars out.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DataFiles;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Plays the title card entrance animation and waits for player input before
 * continuing.
 */
public final class TitleCard extends DrawableObject {

	/**
	 * Only the first start press or enter_up runs the slide-out sequence; later ones fall through.
	 */
	private boolean		startPressed;				//Has the player pressed start?
	/**
	 * Countdown, in the units of step's elapsed value, before the tip text begins fading in.
	 */
	private float		fadeDelay;

	/**
	 * Parent of the name, title, pattern, overlay and borders, so one tween on it moves the whole
	 * panel.
	 */
	private DrawableObject	importantGroup;

	private DrawableObject	patternLayer;
	private DrawableObject	overlayLayer;

	private TextLabel		levelNameText;
	private TextLabel		titleText;
	private TextLabel		tipText;

	private ToggleButton	startButton;
	private ToggleButton	helpButton;
	private ToggleButton	eeButton;
	private ToggleButton	tutorialButton;

	//--------------------------------------------------------------------------

	/**
	 * Default Constructor.
	 */
	public TitleCard() {
		super("title_card");
		startPressed = false;
		fadeDelay = 1.0f;

		this.position.set(0.0f, 0.0f, 9999.0f);

		if (GameController.gameMode != GameMode.ENDLESS) {
			//Advance the currentLevel unless we're in endless mode.
			GameController.currentLevel = GameController.currentLevel.getRootLevel();
		}

		importantGroup = DrawableObject.obtain("important_stuff");
		importantGroup.position.set(0.0f, 1000.0f);
		// The panel eases from y 1000 to y -140 over 1.5; the tip and buttons use durations from
		// 1.55 to 1.65 so they arrive staggered.
		importantGroup.position.tweenTo(0.0f, -140.0f, 0.0f, 1.5f, Easing.EXPOOUT);
		this.embed(importantGroup);

		if (GameController.gameMode != GameMode.ENDLESS) {
			this.levelNameText = new TextLabel("level_set_name_text", Asset.load(
					"fnt/xolonium"));
			this.levelNameText.position.set(0.0f, -65.0f);
			this.levelNameText.scale.set(0.6f, 0.6f);
			// The level number is the zero-based index in the set plus one, so the first level
			// reads Level 1; the pending level is counted instead when usePendingLevel is set.
			if (GameController.usePendingLevel == false) {
				this.levelNameText.setContents(GameController.currentLevelSet.name
				        + ": Level " +
				        (GameController.currentLevelSet
				                .indexOfLevel(GameController.currentLevel) + 1));
			} else {
				this.levelNameText.setContents(GameController.currentLevelSet.name
				        + ": Level " +
				        (GameController.currentLevelSet
				                .indexOfLevel(GameController.pendingLevel) + 1));
			}
			// Shrinks the label by 0.01 per pass until it fits in 80% of the world width; if width
			// follows scale, a label 1.2 times too wide at 0.6 ends near 0.5.
			while (this.levelNameText.getBoundsWidth() > (Engine.mainWorld
			        .getBoundsWidth() * 0.80f)) {
				this.levelNameText.scale.add(-0.01f, -0.01f);
			}
			importantGroup.embed(this.levelNameText);
		}

		this.titleText = new TextLabel("level_set_name_text", Asset.load(
				"fnt/xolonium"));
		if (GameController.gameMode != GameMode.ENDLESS) {
			this.titleText.position.set(0.0f, 25.0f);
			this.titleText.setContents(GameController.currentLevel.name);
			this.titleText.scale.set(0.9f, 0.9f);
			while (this.titleText.getBoundsWidth() > (Engine.mainWorld
			        .getBoundsWidth() * 0.80f)) {
				this.titleText.scale.add(-0.01f, -0.01f);
			}
		} else {
			this.titleText.setContents("Endless Mode");
		}
		importantGroup.embed(this.titleText);

		this.patternLayer = DrawableObject.obtain("pattern");
		this.patternLayer.sprite.setAsset(Asset
		        .load("gfx/ui/special_message_pattern"));
		this.patternLayer.position.set(0.0f, 0.0f, -1.0f);
		this.patternLayer.origin.set(-100.0f, 0.0f);
		importantGroup.embed(patternLayer);

		this.overlayLayer = DrawableObject.obtain("overlay");

		// Each category picks its own overlay image and pattern tint; a category not listed leaves
		// the overlay without an asset and the pattern untinted by this code. Endless mode reuses
		// the easy look.
		if (GameController.gameMode != GameMode.ENDLESS) {
			switch (GameController.currentLevelSet.category) {
				case TUTORIAL:
					this.overlayLayer.sprite.setAsset(Asset
					        .load("gfx/ui/overlay_tutorial"));
					patternLayer.color.set(0.85F, 0.30F, 0.85F, 1.0F);
					break;

				case FUN:
					this.overlayLayer.sprite.setAsset(Asset
					        .load("gfx/ui/overlay_fun"));
					patternLayer.color.set(0.50F, 0.50F, 1.00F, 1.0F);
					break;

				case EASY:
					this.overlayLayer.sprite.setAsset(Asset
					        .load("gfx/ui/overlay_easy"));
					patternLayer.color.set(0.50F, 1.00F, 0.50F, 1.0F);
					break;

				case TRICKY:
					this.overlayLayer.sprite.setAsset(Asset
					        .load("gfx/ui/overlay_tricky"));
					patternLayer.color.set(0.85F, 0.85F, 0.30F, 1.0F);
					break;

				case HARD:
					this.overlayLayer.sprite.setAsset(Asset
					        .load("gfx/ui/overlay_hard"));
					patternLayer.color.set(1.00F, 0.65F, 0.35F, 1.0F);
					break;

				case INSANE:
					this.overlayLayer.sprite.setAsset(Asset
					        .load("gfx/ui/overlay_insane"));
					patternLayer.color.set(1.00F, 0.50F, 0.50F, 1.0F);
					break;

				default:
					break;
			}
		} else {
			this.overlayLayer.sprite.setAsset(Asset.load("gfx/ui/overlay_easy"));
			patternLayer.color.set(0.50F, 1.00F, 0.50F, 1.0F);
		}
		// The overlay sits on the pattern's row at z -0.5, in front of the pattern at -1,
		// stretched 1920 wide at half alpha.
		this.overlayLayer.position.set(0.0f, patternLayer.position.getY(), -0.5f);
		this.overlayLayer.scale.set(1920.0f, 1.0f);
		this.overlayLayer.color.alpha = 0.5f;
		importantGroup.embed(this.overlayLayer);

		DrawableObject borderTop = DrawableObject.obtain("border_top");
		borderTop.sprite.setAsset(Asset.load("gfx/ui/special_message_border"));
		// Each border is offset by half the pattern height plus half its own height so its edge
		// meets the pattern's; a 100-high pattern at y 0 with a 10-high border puts the top border
		// at y -55.
		borderTop.position.set(0.0f, patternLayer.position.getY() +
		        (-patternLayer.sprite.getHeight() / 2) - (borderTop.sprite.getHeight() / 2));
		borderTop.scale.set(1920.0f, 1.0f);
		importantGroup.embed(borderTop);

		DrawableObject borderBottom = DrawableObject.obtain("border_bottom");
		borderBottom.sprite.setAsset(Asset.load("gfx/ui/special_message_border"));
		borderBottom.position.set(0.0f, patternLayer.position.getY() +
		        (patternLayer.sprite.getHeight() / 2) + (borderBottom.sprite.getHeight() / 2));
		borderBottom.scale.set(1920.0f, 1.0f);
		importantGroup.embed(borderBottom);

		this.tipText = new TextLabel("tip_text", Asset.load("fnt/xolonium"));
		this.tipText.position.set(0.0f, 1250.0f);
		// The tip slides from y 1250 to 50 while fully transparent; step fades it in after
		// fadeDelay.
		this.tipText.position.tweenTo(0.0f, 50.0f, 0.0f, 1.55f, Easing.EXPOOUT);
		this.tipText.scale.set(0.65f, 0.65f);
		if (GameController.gameMode != GameMode.ENDLESS) {
			this.tipText.setContents(GameController.currentLevel.tip);
		} else {
			// In endless mode the first tip is shown until the save flag endless_tutorial_shown
			// reads True, after which a random tip is chosen.
			if (Engine.getSaveData().getData("endless_tutorial_shown")
			        .equals("True")) {
				this.tipText.setContents(ReactionMessages.randomTip());
			} else {
				this.tipText.setContents(ReactionMessages.firstTip());
			}
		}
		while (this.tipText.getBoundsWidth() > (Engine.mainWorld
		        .getBoundsWidth() * 0.90f)) {
			this.tipText.scale.add(-0.01f, -0.01f);
		}
		this.tipText.color.set(1.0f, 1.0f, 1.0f, 0.0f);
		this.embed(tipText);

		this.startButton = new ToggleButton("start_btn");
		this.startButton.link(Asset.load("dat/button_big"));
		this.startButton.addState(new ButtonStyle(
				"default",
				(BoltColor) BoxPresets.tallBox.createCopy(),
				"Start!",
				"snd/sfx/on",
				"snd/sfx/jingle_up"));
		// The name start_btn is the one SlantBarAnimator listens for to begin fading its bars out.
		this.startButton.position.set(0.0f, 1750.0f, 1.0f);
		this.startButton.position.tweenTo(0.0f, 250.0f, 1.0f, 1.6f, Easing.EXPOOUT);
		this.embed(startButton);

		this.helpButton = new ToggleButton("help_btn");
		this.helpButton.link(Asset.load("dat/button"));
		this.helpButton.addState(new ButtonStyle(
				"default",
				(BoltColor) BoxPresets.mediumBox.createCopy(),
				"Quick Help",
				"snd/sfx/on",
				"snd/sfx/jingle_up"));
		// Placed 25 in from the right edge: with a 1920-wide world and a 200-wide button, x = 960
		// - 100 - 25 = 835; the tween keeps that x and changes only y.
		this.helpButton.position.set(
				(Engine.mainWorld.getBoundsWidth() / 2) -
				        (helpButton.getBoundsWidth() / 2) - 25.0f,
				2500.0f,
				1.0f);
		this.helpButton.position.tweenTo(this.helpButton.position.getX(),
				(Engine.mainWorld.getBoundsHeight() / 2) -
				        (helpButton.getBoundsHeight() / 2) - 25.0f,
				1.0f,
				1.65f,
				Easing.EXPOOUT);
		this.embed(helpButton);

		if (GameController.gameMode == GameMode.ENDLESS) {
			this.eeButton = new ToggleButton("ee_btn");
			this.eeButton.link(Asset.load("dat/button_big"));
			this.eeButton.addState(new ButtonStyle("default",
					(BoltColor) BoxPresets.wideBox.createCopy(),
					"",
					"snd/sfx/on",
					"snd/sfx/jingle_up"));
			// The image button drifts over 50 with constant easing while its rotation swings
			// between -0.2 and 0.2, the REVERSE loop mode making the swing run back and forth.
			this.eeButton.position.set(-400.0f, 3750.0f, 1.0f);
			this.eeButton.position.tweenTo(-400.0f, -1750.0f, 1.0f, 50.0f,
					Easing.CONSTANT);
			this.embed(eeButton);
			eeButton.findEmbedded("text").sprite.setAsset(Asset
			        .load("gfx/ui/special_icons/support_us"));

			eeButton.rotation.setAngle(-0.2f);
			eeButton.rotation.tweenTo(0.2f, 0.5f, Easing.HERMITE);
			eeButton.rotation.tween.loopMode = LoopMode.REVERSE;

			this.tutorialButton = new ToggleButton("tutorial_btn");
			this.tutorialButton.link(Asset.load("dat/button"));
			this.tutorialButton.addState(new ButtonStyle("default",
					(BoltColor) BoxPresets.mediumBox.createCopy(),
					"Tutorial",
					"snd/sfx/on",
					"snd/sfx/jingle_up"));
			this.tutorialButton.position.set(
					(-Engine.mainWorld.getBoundsWidth() / 2) +
					        (tutorialButton.getBoundsWidth() / 2) + 25.0f,
					2500.0f,
					1.0f);
			this.tutorialButton.position.tweenTo(this.tutorialButton.position.getX(),
					(Engine.mainWorld.getBoundsHeight() / 2) -
					        (tutorialButton.getBoundsHeight() / 2) - 25.0f,
					1.0f,
					1.6f,
					Easing.EXPOOUT);
			this.embed(tutorialButton);
		}

		// Tutorial level sets hide the help button; endless mode hides both help and tutorial
		// until the endless tutorial has been shown, which relies on tutorialButton being created
		// only in endless mode.
		if ((GameController.gameMode != GameMode.ENDLESS) &&
		        (GameController.currentLevelSet.category == Difficulty.TUTORIAL)) {
			this.helpButton.invisible = true;
		} else if ((GameController.gameMode == GameMode.ENDLESS) &&
		        (Engine.getSaveData().getData("endless_tutorial_shown")
		                .equals("False"))) {
			this.tutorialButton.invisible = true;
			this.helpButton.invisible = true;
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public void step(float elapsed) {
		super.step(elapsed);

		// Wraps the pattern forward by whole 72-unit steps so its x never stays below -72; for
		// example -80 becomes -8.
		while (this.patternLayer.position.getX() < -72) {
			patternLayer.position.translate(72, 0);
		}

		this.fadeDelay -= elapsed;
		// The exact-zero alpha check lets the fade tween start only once, since alpha rises above
		// zero as soon as it runs.
		if ((this.fadeDelay <= 0f) && (this.tipText.color.alpha == 0.0f)) {
			tipText.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.75f,
					Easing.CONSTANT);
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public void handleMessage(Event event) {

		// Any enter_up counts as start whatever its source, which lets
		// resume_title_card_and_advance start the sequence with a synthetic keyboard event.
		if (((event.source == this.startButton) &&
		        event.message.equals("press")) ||
		        event.message.equals("enter_up")) {

			if (!startPressed) {

				// Everything moves by -1500 with durations stepped from 1.0 to 1.3, so the help
				// and tutorial buttons finish last.
				this.importantGroup.position.tweenBy(-1500, 1.0f, Easing.EXPOIN);
				this.tipText.position.tweenBy(-1500, 1.1f, Easing.EXPOIN);
				this.startButton.position.tweenBy(-1500, 1.2f, Easing.EXPOIN);
				this.helpButton.position.tweenBy(-1500, 1.3f, Easing.EXPOIN);

				if (tutorialButton != null) {
					this.tutorialButton.position
					        .tweenBy(-1500, 1.3f, Easing.EXPOIN);
					((ButtonNode) this.tutorialButton
					        .getChild("CButton")).disable();
				}

				((ButtonNode) this.startButton.getChild("CButton"))
				        .disable();
				((ButtonNode) this.helpButton.getChild("CButton"))
				        .disable();

				if (eeButton != null) {
					this.eeButton.scale.tweenTo(0, 0, 1.0f, Easing.EXPOIN);
					((ButtonNode) this.eeButton.getChild("CButton"))
					        .disable();
				}

				// Once the help button reports reached_target_location at the end of its slide,
				// this global trigger posts a GUI press from the start button, after the rest of
				// the card has moved away.
				this.helpButton.addTrigger(new Trigger(
						"continue",
						new Event(
								this.helpButton,
								EventType.GAME,
								"reached_target_location"),
						new Event(
								this.startButton,
								EventType.GUI,
								"press"),
						TriggerScope.GLOBAL));

				// Later start presses, including the one the trigger posts, skip this block and
				// are not consumed here.
				startPressed = true;

				event.consume();
			}
		} else if (event.source == helpButton && event.message.equals("press")) {
			// Help pauses the card by deactivating it and leaves the press unconsumed; a
			// resume_title_card event turns the card back on.
			this.active = false;
		} else if (event.message.equals("resume_title_card")) {
			this.active = true;
			event.consume();
		} else if (event.message.equals("resume_title_card_and_advance")) {
			// Reactivates the card and replays the start sequence through a synthetic enter_up;
			// this is the close action of the dialog opened below.
			this.active = true;
			this.handleMessage(new Event(null, EventType.KEYBOARD,
			        "enter_up"));
			event.consume();
		} else if (tutorialButton != null &&
		        event.source == this.tutorialButton && event.message.equals("press")) {
			((GameplayScene) this.getScene()).forceTutorial = true;
			// After flagging the scene to force its tutorial, runs the same path as a real start
			// press; the cast needs the card to sit in a GameplayScene.
			this.handleMessage(new Event(startButton, EventType.GUI, "press"));

			event.consume();
		}

		// A separate check from the chain above; it pauses the card until the dialog below is
		// closed.
		if (this.eeButton != null && event.source == this.eeButton &&
		        event.message.equals("press")) {
			this.active = false;
			this.eeButton.scale.tweenTo(0, 0, 1.0f, Easing.EXPOIN);
			((ButtonNode) this.eeButton.getChild("CButton")).disable();

			// Records the discovery in save data, sets smile_mode on and colorblind_mode off in
			// settings, and writes settings.dat before the dialog appears.
			Engine.getSaveData().setData("smile_mode_found", (Object) "True");
			ActionHistory.push(new ActionHistory(ActionType.MISC));
			Engine.settings.setData("smile_mode", (Object) "True");
			Engine.settings.setData("colorblind_mode", (Object) "False");
			DataFiles.saveObject("settings.dat", Engine.settings);

			DialogOk dialog = new DialogOk("dialog");
			dialog.setText("Congratulations!\nYou've enabled Smile Mode!\nEnjoy! :)\n(You can turn it off at any time in the settings menu.)");
			dialog.setCloseAction(new Event(null, EventType.GAME,
			        "resume_title_card_and_advance"));
			dialog.position.set(0, 0, 999999.0f);
			// The dialog goes on the transition layer at a very high z, and it and every
			// descendant are marked standalone, as init does for this card's own children.
			Engine.activeLayer.get("transition").embed(dialog);
			dialog.standalone = true;
			for (DrawableObject obj : dialog.getAllEmbeddedRecursive()) {
				obj.standalone = true;
				Iterator descendants = obj.getAllDescendants().iterator();
				while (descendants.hasNext()) {
					((BoltObject) descendants.next()).standalone = true;
				}
			}

			event.consume();
		}

		// Events not consumed above, such as help presses and repeated start presses, go to the
		// base handler.
		if (!event.isConsumed())
			super.handleMessage(event);
	}

	//--------------------------------------------------------------------------

	@Override
	public void init() {
		if (!this.initialized) {
			super.init();

			// On first init, marks every embedded object and all their descendants standalone.
			for (DrawableObject obj : this.getAllEmbeddedRecursive()) {
				obj.standalone = true;
				Iterator descendants = obj.getAllDescendants().iterator();
				while (descendants.hasNext()) {
					((BoltObject) descendants.next()).standalone = true;
				}
			}
			// GUI carries the button presses, KEYBOARD the enter_up, and GAME the resume events.
			Event.addListener(this, EventType.GUI);
			Event.addListener(this, EventType.KEYBOARD);
			Event.addListener(this, EventType.GAME);
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public boolean canStep() {
		return true;
	}
}
