/*
 * Drives a six-slot switch panel. Each slot fills with charge from "add_energy" game events, and
 * its switch becomes pressable once the slot is exactly full. Pressing or releasing a switch
 * rebuilds a power key from the switches that are on and slides a PowerDialog in or out for that
 * key. One shared instance is built lazily by getInstance and cleared by dispose. Presses reach
 * handleMessage, which toggles the matching switch through the press and release methods; these
 * keep at most one switch on in CLASSIC and ENDLESS modes and at most two in DELUXE. activatePower
 * then adds the SpecialPower for the current key to the active layer.
 */
package com.dranotec.star_reaction;

import java.util.Iterator;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.BoundingBoxNode;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.Shape;
import com.dranotec.bolt.ShapeType;
import com.dranotec.bolt.SoundInstance;

/**
 * Every per-slot array uses the same index order: 0 violet, 1 blue, 2 green, 3 yellow, 4 orange, 5
 * red. The red button sits lowest at y -435, and each later color is 175 higher, up to violet at
 * 440.
 */
public final class SpecialBar extends DrawableObject {
	
	/**
	 * When set, updateButtons leaves every button's enabled state alone, and step skips its
	 * pending refresh.
	 */
	public boolean buttonsFrozen;
	/**
	 * Preview mode: presses skip the board-settled and full-charge checks, a press fills the slot,
	 * and a release empties it. The power dialog is not involved, and the input sequence is not
	 * recorded.
	 */
	public boolean preview;
	private DrawableObject gear;
	private DrawableObject gearMirror;
	/**
	 * Whether each switch is currently flipped on, indexed as described on the class.
	 */
	private boolean[] switchOn;
	/**
	 * Charge per slot, clamped at 1 by addEnergy. Exact equality with 1 is what counts as charged.
	 */
	private float[] charge;
	/**
	 * Engine.elapsedTime at each switch's last press. Float.MAX_VALUE means the switch was never
	 * pressed. releaseOldest reads it to find the longest-held switch.
	 */
	private float[] pressTimes;
	/**
	 * Underscore-joined color names of the switches that are on, such as "red_blue", or empty.
	 * showPowerDialog may replace it with "support_us".
	 */
	private String powerKey;
	public boolean powerUsed;
	private PowerDialog powerDialog;
	/**
	 * Tracks whether the appear sound has played without a matching disappear sound, so repeated
	 * show or hide calls do not replay either sound.
	 */
	private boolean dialogVisible;
	/**
	 * True while a press method releases other switches, so those intermediate dialog hides and
	 * shows play no appear or disappear sound.
	 */
	private boolean switching;
	/**
	 * Set by addEnergy and cleared by step once the board is settled, so button states catch up
	 * with charge changes made while pieces were still moving.
	 */
	private boolean needsRefresh;
	/**
	 * Set only by releaseAll, so each release hides the dialog instead of reopening it for the
	 * switches still on.
	 */
	private boolean silent;
	private DrawableObject redButton;
	private DrawableObject orangeButton;
	private DrawableObject yellowButton;
	private DrawableObject greenButton;
	private DrawableObject blueButton;
	private DrawableObject violetButton;
	private DrawableObject[] gradients;
	private DrawableObject[] levels;
	private DrawableObject[] glows;
	/**
	 * Sliding window of the last 12 recorded presses, one letter each. It starts as 12 dashes,
	 * matching the length of the sequence handleMessage compares against.
	 */
	private String inputSequence;
	public boolean hasEndlessPowers;
	/**
	 * Shared instance created by getInstance and reset to null by dispose, so the next getInstance
	 * builds a fresh bar.
	 */
	private static SpecialBar instance;
	
	/**
	 * Private so that getInstance is the only way to build the bar. The constructor runs once per
	 * instance, and the assets and children it embeds are laid out relative to the body sprite's
	 * size.
	 */
	private SpecialBar()
	{
		super("SpecialBar");
		ignoreScaleRotation = true;
		// Registers for GAME events so that "add_energy" messages reach handleMessage.
		Event.addListener(this, EventType.GAME);
		
		buttonsFrozen = false;
		preview = false;
		sprite.setAsset(Asset.load("gfx/ui/special_bar/body"));
		
		// The overlay child is inactive. step turns off its ignoreScaleRotation in preview,
		// together with the bar's own.
		DrawableObject boverlay = DrawableObject.obtain("overlay");
		boverlay.sprite.setAsset(Asset.load("gfx/ui/special_bar/body_overlay"));
		boverlay.position.set(0f, 0f, 3f);
		boverlay.active = false;
		boverlay.ignoreScaleRotation = true;
		embed(boverlay);
		
		setSize(sprite.getWidth(), sprite.getHeight());
		
		addChild(ButtonNode.createDefault());
		
		this.gear = DrawableObject.obtain("gear1");
		this.gear.sprite.setAsset(Asset.load("gfx/ui/gun/gun_gear"));
		this.gear.color.set(0f, 0f, 0f, 1f);
		// Places the gear 5 units left of and 5 below a position flush with the body's bottom
		// edge: y = -bodyHeight/2 + gearHeight/2 - 5.
		this.gear.position.set(-5f, -this.sprite.getHeight() / 2f + this.gear.sprite.getHeight() / 2f - 5f, -10f);
		embed(this.gear);
		
		this.gearMirror = (DrawableObject)this.gear.createCopy();
		// The copy keeps the gear's x and uses the negated y, so it sits mirrored at the top edge.
		// The show and hide methods rotate the two gears in opposite directions.
		this.gearMirror.position.set(this.gearMirror.position.getX(), -this.gearMirror.position.getY(), -10f);
		embed(this.gearMirror);
		
		// z of 50 places the bar in front of the z -100 power dialog embedded later.
		position.set(0f, 0f, 50f);
		
		this.switchOn = new boolean[6];
		for(int i=0; i<6; i++)
			this.switchOn[i] = false;
		
		this.charge = new float[6];
		for(int i=0; i<6; i++)
			this.charge[i] = 0f;
		
		this.pressTimes = new float[6];
		for(int i=0; i<6; i++)
			this.pressTimes[i] = Float.MAX_VALUE;
		
		this.powerKey = "";
		this.powerUsed = false;
		this.powerDialog = null;
		this.dialogVisible = false;
		this.switching = false;
		this.needsRefresh = false;
		this.silent = false;
		
		DrawableObject redButton = DrawableObject.obtain("red_btn");
		this.redButton = redButton;
		redButton.sprite.setAsset(Asset.load("gfx/ui/special_bar/switch"));
		// Red is the base of the column at y -285 - 150 = -435. Each later button is placed 175
		// above the one before it.
		redButton.position.set(34f, -285f - 150f, 4f);
		// The angle is converted from degrees to radians, a quarter turn clockwise for a y-up
		// axis, and each switch repeats it.
		redButton.rotation.setAngle(-90f * ((float)Math.PI / 180f));
		redButton.addChild(ButtonNode.createDefault());
		
		// Each switch gets an inactive 125 by 300 box shape as its touch area, in addition to its
		// default ButtonNode.
		BoundingBoxNode boundingBox = new BoundingBoxNode("button_bounding_box");
		Shape boundingBoxS = Shape.create(ShapeType.BOX);
		boundingBoxS.active = false;
		boundingBoxS.scale.set(125f, 300f);
		boundingBox.setShape(boundingBoxS);
		redButton.addChild(boundingBox);
		
		embed(redButton);
		
		DrawableObject orangeButton = DrawableObject.obtain("orange_btn");
		this.orangeButton = orangeButton;
		orangeButton.sprite.setAsset(Asset.load("gfx/ui/special_bar/switch"));
		orangeButton.position.set(redButton.position.getX(), redButton.position.getY() + 175f, 4f);
		orangeButton.rotation.setAngle(-90f * ((float)Math.PI / 180f));
		orangeButton.addChild(ButtonNode.createDefault());
		
		BoundingBoxNode boundingBox2 = new BoundingBoxNode("button_bounding_box");
		Shape boundingBoxS2 = Shape.create(ShapeType.BOX);
		boundingBoxS2.active = false;
		boundingBoxS2.scale.set(125f, 300f);
		boundingBox2.setShape(boundingBoxS2);
		orangeButton.addChild(boundingBox2);
		
		embed(orangeButton);
		
		DrawableObject yellowButton = DrawableObject.obtain("yellow_btn");
		this.yellowButton = yellowButton;
		yellowButton.sprite.setAsset(Asset.load("gfx/ui/special_bar/switch"));
		yellowButton.position.set(redButton.position.getX(), orangeButton.position.getY() + 175f, 4f);
		yellowButton.rotation.setAngle(-90f * ((float)Math.PI / 180f));
		yellowButton.addChild(ButtonNode.createDefault());
		
		BoundingBoxNode boundingBox3 = new BoundingBoxNode("button_bounding_box");
		Shape boundingBoxS3 = Shape.create(ShapeType.BOX);
		boundingBoxS3.active = false;
		boundingBoxS3.scale.set(125f, 300f);
		boundingBox3.setShape(boundingBoxS3);
		yellowButton.addChild(boundingBox3);
		
		embed(yellowButton);
		
		DrawableObject greenButton = DrawableObject.obtain("green_btn");
		this.greenButton = greenButton;
		greenButton.sprite.setAsset(Asset.load("gfx/ui/special_bar/switch"));
		greenButton.position.set(redButton.position.getX(), yellowButton.position.getY() + 175f, 4f);
		greenButton.rotation.setAngle(-90f * ((float)Math.PI / 180f));
		greenButton.addChild(ButtonNode.createDefault());
		
		BoundingBoxNode boundingBox4 = new BoundingBoxNode("button_bounding_box");
		Shape boundingBoxS4 = Shape.create(ShapeType.BOX);
		boundingBoxS4.active = false;
		boundingBoxS4.scale.set(125f, 300f);
		boundingBox4.setShape(boundingBoxS4);
		greenButton.addChild(boundingBox4);
		
		embed(greenButton);
		
		DrawableObject blueButton = DrawableObject.obtain("blue_btn");
		this.blueButton = blueButton;
		blueButton.sprite.setAsset(Asset.load("gfx/ui/special_bar/switch"));
		blueButton.position.set(redButton.position.getX(), greenButton.position.getY() + 175f, 4f);
		blueButton.rotation.setAngle(-90f * ((float)Math.PI / 180f));
		blueButton.addChild(ButtonNode.createDefault());
		
		BoundingBoxNode boundingBox5 = new BoundingBoxNode("button_bounding_box");
		Shape boundingBoxS5 = Shape.create(ShapeType.BOX);
		boundingBoxS5.active = false;
		boundingBoxS5.scale.set(125f, 300f);
		boundingBox5.setShape(boundingBoxS5);
		blueButton.addChild(boundingBox5);
		
		embed(blueButton);
		
		DrawableObject violetButton = DrawableObject.obtain("violet_btn");
		this.violetButton = violetButton;
		violetButton.sprite.setAsset(Asset.load("gfx/ui/special_bar/switch"));
		violetButton.position.set(redButton.position.getX(), blueButton.position.getY() + 175f, 4f);
		violetButton.rotation.setAngle(-90f * ((float)Math.PI / 180f));
		violetButton.addChild(ButtonNode.createDefault());
		
		BoundingBoxNode boundingBox6 = new BoundingBoxNode("button_bounding_box");
		Shape boundingBoxS6 = Shape.create(ShapeType.BOX);
		boundingBoxS6.active = false;
		boundingBoxS6.scale.set(125f, 300f);
		boundingBox6.setShape(boundingBoxS6);
		violetButton.addChild(boundingBox6);
		
		embed(violetButton);
		
		// Runs while every charge is still 0, so all six buttons start disabled.
		updateButtons();
		
		this.gradients = new DrawableObject[6];
		this.levels = new DrawableObject[6];
		this.glows = new DrawableObject[6];
		for(int i=0; i<6; i++)
		{
			DrawableObject gradient = DrawableObject.obtain("gradient_" + String.valueOf(i));
			gradient.sprite.setAsset(Asset.load("gfx/ui/special_bar/gradient" + String.valueOf(i)));
			// preview is still false at this point in construction, so each gradient starts with
			// zero height and grows only through addEnergy.
			if(!this.preview)
				gradient.scale.set(1f, 0f);
			else
			{
				gradient.scale.set(1f, 1f);
				gradient.invisible = true;
			}
			gradient.origin.set(0f, gradient.sprite.getHeight() / 2);
			// Index i sits i*175 below the violet button: i = 0 matches violet at y 440, and i = 5
			// matches red at 440 - 875 = -435, the same slot order as the arrays.
			gradient.position.set(-75f, violetButton.position.getY() - i*175 + gradient.sprite.getHeight() / 2, 2f);
			// Fades the gradient to transparent over 1.5 seconds. The REVERSE loop then fades it
			// back, producing a continuous pulse.
			gradient.color.tweenTo(1f, 1f, 1f, 0f, 1.5f, Easing.CONSTANT);
			gradient.color.tween.loopMode = LoopMode.REVERSE;
			embed(gradient);
			this.gradients[i] = gradient;
			
			DrawableObject level = DrawableObject.obtain("level_" + String.valueOf(i));
			// A one-pixel sprite scaled to the gradient's width. Its y scale is set to charge
			// times the gradient's height, so it draws the fill level in pixels.
			level.sprite.setAsset(Asset.load("gfx/pixel"));
			level.scale.set(gradient.sprite.getWidth(), 0f);
			level.origin.set(0f, 0.5f);
			level.position.set(gradient.position.getX(), gradient.position.getY(), 1f);
			level.active = false;
			embed(level);
			this.levels[i] = level;
			
			DrawableObject glow = DrawableObject.obtain("highlight_" + String.valueOf(i));
			glow.sprite.setAsset(Asset.load("gfx/ui/special_bar/letter_glow"));
			glow.position.set(gradient.position.getX(), gradient.position.getY() - gradient.sprite.getHeight() / 2, 10f);
			// Glows stay hidden until addEnergy brings the slot to exactly 1, and resetEnergy
			// hides them again.
			glow.invisible = true;
			embed(glow);
			this.glows[i] = glow;
			switch(i)
			{
			case 0:
				glow.color.set(1f, 0.2f, 1f, 1f);
				break;
			case 1:
				glow.color.set(0.2f, 0.2f, 1f, 1f);
				break;
			case 2:
				glow.color.set(0.2f, 1f, 0.2f, 1f);
				break;
			case 3:
				glow.color.set(1f, 1f, 0.2f, 1f);
				break;
			case 4:
				glow.color.set(1f, 0.5f, 0.2f, 1f);
				break;
			case 5:
				glow.color.set(1f, 0.2f, 0.2f, 1f);
				break;
			}
			// Each glow starts at half alpha, and the tween below pulses it between that and full
			// alpha.
			glow.color.alpha = 0.5f;
			
			// The pulse target is each channel tripled and capped at 1. For index 4, (1, 0.5, 0.2)
			// becomes (1, 1, 0.6) before green is overridden to 0.8, so that glow pulses between
			// (1, 0.5, 0.2) and (1, 0.8, 0.6).
			float newRed = glow.color.red * 3f;
			float newGreen = glow.color.green * 3f;
			float newBlue = glow.color.blue * 3f;
			if(newRed > 1f)
				newRed = 1f;
			if(newGreen > 1f)
				newGreen = 1f;
			if(newBlue > 1f)
				newBlue = 1f;
			if(i == 4)
				newGreen = 0.8f;
			
			glow.color.tweenTo(newRed, newGreen, newBlue, 1f, 1.5f, Easing.CONSTANT);
			glow.color.tween.loopMode = LoopMode.REVERSE;
			// The zero-duration tween snaps the scale to 0.75 first. The next tween then grows it
			// to 1 over 1.5 seconds and reverses forever.
			glow.scale.tweenTo(0.75f, 0.75f, 0f, Easing.CONSTANT);
			glow.scale.tweenTo(1f, 1f, 1.5f, Easing.CONSTANT);
			glow.scale.tween.loopMode = LoopMode.REVERSE;
		}
		
		this.inputSequence = "------------";
		
		this.hasEndlessPowers = false;
	}
	
	// Turns off the switch that has been on the longest
	private void releaseOldest()
	{
		// Among the switches that are on, the smallest press time wins; on a tie the lower index
		// is kept. If no switch is on, index stays 0, and releaseViolet does nothing because
		// violet is off.
		float oldest = Float.MAX_VALUE;
		int index = 0;
		for(int i=0; i<6; i++)
		{
			if(!switchOn[i])
				continue;
			
			if(pressTimes[i] < oldest)
			{
				oldest = pressTimes[i];
				index = i;
			}
		}
		
		switch(index)
		{
		case 0:
			releaseViolet();
			break;
		case 1:
			releaseBlue();
			break;
		case 2:
			releaseGreen();
			break;
		case 3:
			releaseYellow();
			break;
		case 4:
			releaseOrange();
			break;
		case 5:
			releaseRed();
			break;
		}
	}
	
	/**
	 * The six release methods are identical apart from the button and index, and each does nothing
	 * if its switch is already off. Outside preview, the key is rebuilt: the dialog stays open for
	 * the switches still on, or hides once none remain or when silent is set. In preview the
	 * slot's charge is emptied instead.
	 */
	private void releaseRed()
	{
		if(switchOn[5])
		{
			// A negative play speed runs the switch animation backwards, undoing the forward play
			// done on press.
			redButton.sprite.currentSprite.playSpeed = -60f;
			redButton.sprite.currentSprite.play();
			
			switchOn[5] = false;
			if(!preview)
			{
				rebuildPowerKey();
				if(powerKey.length() > 0 && !silent)
					showPowerDialog();
				else
					hidePowerDialog();
			}
			else
				resetEnergy(5);
			
			SoundInstance buSound = SoundInstance.create("switch_reverse", Asset.load("snd/sfx/switch_reverse"));
			buSound.setVolume(0.4f);
			SoundInstance.play(buSound);
		}
	}
	
	private void releaseOrange()
	{
		if(switchOn[4])
		{
			orangeButton.sprite.currentSprite.playSpeed = -60f;
			orangeButton.sprite.currentSprite.play();
			
			switchOn[4] = false;
			if(!preview)
			{
				rebuildPowerKey();
				if(powerKey.length() > 0 && !silent)
					showPowerDialog();
				else
					hidePowerDialog();
			}
			else
				resetEnergy(4);
			
			SoundInstance buSound = SoundInstance.create("switch_reverse", Asset.load("snd/sfx/switch_reverse"));
			buSound.setVolume(0.4f);
			SoundInstance.play(buSound);
		}
	}
	
	private void releaseYellow()
	{
		if(switchOn[3])
		{
			yellowButton.sprite.currentSprite.playSpeed = -60f;
			yellowButton.sprite.currentSprite.play();
			
			switchOn[3] = false;
			if(!preview)
			{
				rebuildPowerKey();
				if(powerKey.length() > 0 && !silent)
					showPowerDialog();
				else
					hidePowerDialog();
			}
			else
				resetEnergy(3);
			
			SoundInstance buSound = SoundInstance.create("switch_reverse", Asset.load("snd/sfx/switch_reverse"));
			buSound.setVolume(0.4f);
			SoundInstance.play(buSound);
		}
	}
	
	private void releaseGreen()
	{
		if(switchOn[2])
		{
			greenButton.sprite.currentSprite.playSpeed = -60f;
			greenButton.sprite.currentSprite.play();
			
			switchOn[2] = false;
			if(!preview)
			{
				rebuildPowerKey();
				if(powerKey.length() > 0 && !silent)
					showPowerDialog();
				else
					hidePowerDialog();
			}
			else
				resetEnergy(2);
			
			SoundInstance buSound = SoundInstance.create("switch_reverse", Asset.load("snd/sfx/switch_reverse"));
			buSound.setVolume(0.4f);
			SoundInstance.play(buSound);
		}
	}
	
	private void releaseBlue()
	{
		if(switchOn[1])
		{
			blueButton.sprite.currentSprite.playSpeed = -60f;
			blueButton.sprite.currentSprite.play();
			
			switchOn[1] = false;
			if(!preview)
			{
				rebuildPowerKey();
				if(powerKey.length() > 0 && !silent)
					showPowerDialog();
				else
					hidePowerDialog();
			}
			else
				resetEnergy(1);
			
			SoundInstance buSound = SoundInstance.create("switch_reverse", Asset.load("snd/sfx/switch_reverse"));
			buSound.setVolume(0.4f);
			SoundInstance.play(buSound);
		}
	}
	
	private void releaseViolet()
	{
		if(switchOn[0])
		{
			violetButton.sprite.currentSprite.playSpeed = -60f;
			violetButton.sprite.currentSprite.play();
			
			switchOn[0] = false;
			if(!preview)
			{
				rebuildPowerKey();
				if(powerKey.length() > 0 && !silent)
					showPowerDialog();
				else
					hidePowerDialog();
			}
			else
				resetEnergy(0);
			
			SoundInstance buSound = SoundInstance.create("switch_reverse", Asset.load("snd/sfx/switch_reverse"));
			buSound.setVolume(0.4f);
			SoundInstance.play(buSound);
		}
	}
	
	/**
	 * Builds the key in a fixed red-to-violet order no matter which switch was pressed first, so
	 * the same pair always gives the same key. For example, blue then red on gives "red_blue_",
	 * trimmed to "red_blue". With nothing on, the key stays empty.
	 */
	private void rebuildPowerKey()
	{
		this.powerKey = "";
		if(switchOn[5])
			this.powerKey += "red_";
		if(switchOn[4])
			this.powerKey += "orange_";
		if(switchOn[3])
			this.powerKey += "yellow_";
		if(switchOn[2])
			this.powerKey += "green_";
		if(switchOn[1])
			this.powerKey += "blue_";
		if(switchOn[0])
			this.powerKey += "violet_";
		if(this.powerKey.length() > 0)
			this.powerKey = this.powerKey.substring(0, this.powerKey.length() - 1);
	}
	
	/**
	 * Called on every press outside preview, and on releases that leave a switch on. It reopens
	 * and refills the dialog each time, even if it is already open.
	 */
	private void showPowerDialog()
	{	
		GameBoard.getInstance().clearSelection();
		// Marks the board as in a tutorial while the dialog is out. hidePowerDialog clears this
		// flag.
		GameBoard.getInstance().inTutorial = true;
		
		if(GameController.gameMode == GameMode.ENDLESS)
		{
			if(Engine.platformType == Platform.ANDROID)
			{
				// Once found, hasEndlessPowers stays true, so the pending-request check runs only
				// until it first succeeds.
				if(!this.hasEndlessPowers)
					this.hasEndlessPowers = Engine.platform.getPendingRequests().contains("com.dranotec.star_reaction.endlesspowers");
				
				// On Android in ENDLESS mode, outside debug mode: once the save data records a
				// used endless power and hasEndlessPowers is false, the chosen key is replaced by
				// "support_us". The icon, texts and activation below all use that key.
				if(!StarReactionGame.debugMode && Engine.getSaveData().getData("used_endless_power").equals("True") && !this.hasEndlessPowers)
					this.powerKey = "support_us";
			}
		}
		
		// The dialog is created and embedded on first use only. It starts at x = its own width /
		// 2, the same spot hidePowerDialog returns it to.
		if(powerDialog == null)
		{
			powerDialog = new PowerDialog();
			powerDialog.position.set(powerDialog.getBoundsWidth() / 2.0f, 0f, -100f);
			embed(powerDialog);
		}
		
		// With switching set, a press that swaps one switch for another refreshes the open dialog
		// without replaying the appear sound.
		if(!dialogVisible && !switching)
		{
			dialogVisible = true;
			SoundInstance buSound = SoundInstance.create("power_dialog_appear", Asset.load("snd/sfx/power_dialog_appear"));
			buSound.setVolume(0.4f);
			SoundInstance.play(buSound);
		}
		
		// Slides the dialog to x = -497.5 - barWidth/2 over 0.9 seconds with an exponential
		// ease-out, keeping its y and z.
		powerDialog.position.tweenTo(-497.5f - this.getBoundsWidth() / 2.0f, powerDialog.position.getY(), powerDialog.position.getZ(), 0.9f, Easing.EXPOOUT);
		powerDialog.setIcon("gfx/ui/special_icons/" + powerKey);
		SpecialPower namePower = SpecialPower.fromKey(this.powerKey);
		powerDialog.setNameText(namePower != null ? namePower.getKey() : "");
		SpecialPower descriptionPower = SpecialPower.fromKey(this.powerKey);
		powerDialog.setDescriptionText(descriptionPower != null ? descriptionPower.getName() : "");
		SpecialPower labelPower = SpecialPower.fromKey(this.powerKey);
		if(labelPower != null)
			labelPower.getLabel();
		powerDialog.pulseGears();
		
		// The gears turn by 3 in opposite directions on every show. hidePowerDialog turns them
		// back only if the dialog reports it is open.
		gear.rotation.tweenBy(3.0f, Easing.EXPOOUT);
		gearMirror.rotation.tweenBy(-3.0f, Easing.EXPOOUT);
		
		powerDialog.open();
		
		powerDialog.invisible = false;
		((DrawableObject)powerDialog).active = true;
		
		// In a CLASSIC tutorial, all switches are locked while the dialog is up.
		if(GameController.gameMode == GameMode.CLASSIC && GameBoard.getInstance().activeTutorial != null)
			disableButtons();
		
		SpecialPower readyPower = SpecialPower.fromKey(this.powerKey);
		// An unknown key, or a power that is not ready, goes through refreshActivateButton. Only a
		// ready power unlocks activation.
		if(readyPower == null || !readyPower.isReady())
			powerDialog.refreshActivateButton();
		else
			powerDialog.unlockActivateButton();
		
		// During an unfinished DELUXE tutorial level, activation also goes through
		// refreshActivateButton until two switches are on, even if the power is ready. The loop
		// stops as soon as it has counted two.
		if(GameController.gameMode == GameMode.DELUXE && GameBoard.getInstance().activeTutorial != null && !GameController.currentLevel.isCompleted())
		{
			int numOn = 0;
			for(int i=0; i<6; i++)
			{
				if(switchOn[i])
					numOn++;
				if(numOn == 2)
					break;
			}
			if(numOn < 2)
				powerDialog.refreshActivateButton();
		}
	}
	
	/**
	 * Lazily creates the one shared bar. It is not synchronized, so it is meant to be called from
	 * the engine's update thread.
	 */
	public static SpecialBar getInstance()
	{
		if(instance == null)
			instance = new SpecialBar();
		
		return instance;
	}
	
	/**
	 * Locks the switches and hides the dialog while tweening x to the world width plus the bar
	 * width over 2.5 seconds.
	 */
	public void slideIn()
	{
		disableButtons();
		position.tweenTo(Engine.mainWorld.getWidth() + this.getBoundsWidth(), position.getY(), position.getZ(), 2.5f, Easing.EASEOUT);
		hidePowerDialog();
	}
	
	/**
	 * Each switch's ButtonNode is looked up by the child name "CButton".
	 */
	public void enableButtons()
	{
		((ButtonNode)redButton.getChild("CButton")).enable();
		((ButtonNode)orangeButton.getChild("CButton")).enable();
		((ButtonNode)yellowButton.getChild("CButton")).enable();
		((ButtonNode)greenButton.getChild("CButton")).enable();
		((ButtonNode)blueButton.getChild("CButton")).enable();
		((ButtonNode)violetButton.getChild("CButton")).enable();
	}
	
	public void disableButtons()
	{
		((ButtonNode)redButton.getChild("CButton")).disable();
		((ButtonNode)orangeButton.getChild("CButton")).disable();
		((ButtonNode)yellowButton.getChild("CButton")).disable();
		((ButtonNode)greenButton.getChild("CButton")).disable();
		((ButtonNode)blueButton.getChild("CButton")).disable();
		((ButtonNode)violetButton.getChild("CButton")).disable();
	}
	
	/**
	 * The six press methods share one pattern and differ only in the button and index. First they
	 * make room: in CLASSIC and ENDLESS every other switch is released, and in DELUXE the oldest
	 * is released when two are already on. Then the switch is turned on and timed, and the key and
	 * dialog are refreshed; in preview the slot is filled instead.
	 */
	public void pressRed()
	{
		// switching stays set only while other switches are being released. Those releases then
		// hide or show the dialog without sounds or dialogVisible changes.
		switching = true;
		if(GameController.gameMode == GameMode.CLASSIC || GameController.gameMode == GameMode.ENDLESS)
		{
			releaseOrange();
			releaseYellow();
			releaseGreen();
			releaseBlue();
			releaseViolet();
		}
		else if(GameController.gameMode == GameMode.DELUXE)
		{
			int numOn = 0;
			for(int i=0; i<6; i++)
			{
				if(switchOn[i])
					numOn++;
			}
			if(numOn >= 2)
				releaseOldest();
		}
		switching = false;
		
		redButton.sprite.currentSprite.playSpeed = 60f;
		redButton.sprite.currentSprite.play();
		
		switchOn[5] = true;
		// Recording the press time is what lets releaseOldest pick this switch later in DELUXE
		// mode.
		pressTimes[5] = Engine.elapsedTime;
		if(!preview)
		{
			rebuildPowerKey();
			showPowerDialog();
		}
		else
			addEnergy(5, 1f);
		
		SoundInstance buSound = SoundInstance.create("switch", Asset.load("snd/sfx/switch"));
		buSound.setVolume(0.4f);
		SoundInstance.play(buSound);
		
		GameBoard board = GameBoard.getInstance();
		// Any active tutorial overlay is hidden on a press. In DELUXE, the pressed switch is also
		// disabled so it cannot be turned off mid-tutorial.
		if(board.activeTutorial != null)
		{
			board.activeTutorial.invisible = true;
			if(GameController.gameMode == GameMode.DELUXE)
			{
				((ButtonNode)redButton.getChild("CButton")).disable();
				int numOn = 0;
				for(int i=0; i<6; i++)
				{
					if(switchOn[i])
						numOn++;
					if(numOn == 2)
						break;
				}
				// Only the first switch of a DELUXE pair advances the tutorial; once two are on,
				// the tutorial waits for activation instead.
				if(numOn < 2 && !GameController.currentLevel.isCompleted())
					board.advanceTutorial();
			}
		}
	}
	
	public void pressOrange()
	{
		switching = true;
		if(GameController.gameMode == GameMode.CLASSIC || GameController.gameMode == GameMode.ENDLESS)
		{
			releaseRed();
			releaseYellow();
			releaseGreen();
			releaseBlue();
			releaseViolet();
		}
		else if(GameController.gameMode == GameMode.DELUXE)
		{
			int numOn = 0;
			for(int i=0; i<6; i++)
			{
				if(switchOn[i])
					numOn++;
			}
			if(numOn >= 2)
				releaseOldest();
		}
		switching = false;
		
		orangeButton.sprite.currentSprite.playSpeed = 60f;
		orangeButton.sprite.currentSprite.play();
		
		switchOn[4] = true;
		pressTimes[4] = Engine.elapsedTime;
		if(!preview)
		{
			rebuildPowerKey();
			showPowerDialog();
		}
		else
			addEnergy(4, 1f);
		
		SoundInstance buSound = SoundInstance.create("switch", Asset.load("snd/sfx/switch"));
		buSound.setVolume(0.4f);
		SoundInstance.play(buSound);
		
		GameBoard board = GameBoard.getInstance();
		if(board.activeTutorial != null)
		{
			board.activeTutorial.invisible = true;
			if(GameController.gameMode == GameMode.DELUXE)
			{
				((ButtonNode)orangeButton.getChild("CButton")).disable();
				int numOn = 0;
				for(int i=0; i<6; i++)
				{
					if(switchOn[i])
						numOn++;
					if(numOn == 2)
						break;
				}
				if(numOn < 2 && !GameController.currentLevel.isCompleted())
					board.advanceTutorial();
			}
		}
	}
	
	public void pressYellow()
	{
		switching = true;
		if(GameController.gameMode == GameMode.CLASSIC || GameController.gameMode == GameMode.ENDLESS)
		{
			releaseRed();
			releaseOrange();
			releaseGreen();
			releaseBlue();
			releaseViolet();
		}
		else if(GameController.gameMode == GameMode.DELUXE)
		{
			int numOn = 0;
			for(int i=0; i<6; i++)
			{
				if(switchOn[i])
					numOn++;
			}
			if(numOn >= 2)
				releaseOldest();
		}
		switching = false;
		
		yellowButton.sprite.currentSprite.playSpeed = 60f;
		yellowButton.sprite.currentSprite.play();
		
		switchOn[3] = true;
		pressTimes[3] = Engine.elapsedTime;
		if(!preview)
		{
			rebuildPowerKey();
			showPowerDialog();
		}
		else
			addEnergy(3, 1f);
		
		SoundInstance buSound = SoundInstance.create("switch", Asset.load("snd/sfx/switch"));
		buSound.setVolume(0.4f);
		SoundInstance.play(buSound);
		
		GameBoard board = GameBoard.getInstance();
		if(board.activeTutorial != null)
		{
			board.activeTutorial.invisible = true;
			if(GameController.gameMode == GameMode.DELUXE)
			{
				((ButtonNode)yellowButton.getChild("CButton")).disable();
				int numOn = 0;
				for(int i=0; i<6; i++)
				{
					if(switchOn[i])
						numOn++;
					if(numOn == 2)
						break;
				}
				if(numOn < 2 && !GameController.currentLevel.isCompleted())
					board.advanceTutorial();
			}
		}
	}
	
	public void pressGreen()
	{
		switching = true;
		if(GameController.gameMode == GameMode.CLASSIC || GameController.gameMode == GameMode.ENDLESS)
		{
			releaseRed();
			releaseOrange();
			releaseYellow();
			releaseBlue();
			releaseViolet();
		}
		else if(GameController.gameMode == GameMode.DELUXE)
		{
			int numOn = 0;
			for(int i=0; i<6; i++)
			{
				if(switchOn[i])
					numOn++;
			}
			if(numOn >= 2)
				releaseOldest();
		}
		switching = false;
		
		greenButton.sprite.currentSprite.playSpeed = 60f;
		greenButton.sprite.currentSprite.play();
		
		switchOn[2] = true;
		pressTimes[2] = Engine.elapsedTime;
		if(!preview)
		{
			rebuildPowerKey();
			showPowerDialog();
		}
		else
			addEnergy(2, 1f);
		
		SoundInstance buSound = SoundInstance.create("switch", Asset.load("snd/sfx/switch"));
		buSound.setVolume(0.4f);
		SoundInstance.play(buSound);
		
		GameBoard board = GameBoard.getInstance();
		if(board.activeTutorial != null)
		{
			board.activeTutorial.invisible = true;
			if(GameController.gameMode == GameMode.DELUXE)
			{
				((ButtonNode)greenButton.getChild("CButton")).disable();
				int numOn = 0;
				for(int i=0; i<6; i++)
				{
					if(switchOn[i])
						numOn++;
					if(numOn == 2)
						break;
				}
				if(numOn < 2 && !GameController.currentLevel.isCompleted())
					board.advanceTutorial();
			}
		}
	}
	
	public void pressBlue()
	{
		switching = true;
		if(GameController.gameMode == GameMode.CLASSIC || GameController.gameMode == GameMode.ENDLESS)
		{
			releaseRed();
			releaseOrange();
			releaseYellow();
			releaseGreen();
			releaseViolet();
		}
		else if(GameController.gameMode == GameMode.DELUXE)
		{
			int numOn = 0;
			for(int i=0; i<6; i++)
			{
				if(switchOn[i])
					numOn++;
			}
			if(numOn >= 2)
				releaseOldest();
		}
		switching = false;
		
		blueButton.sprite.currentSprite.playSpeed = 60f;
		blueButton.sprite.currentSprite.play();
		
		switchOn[1] = true;
		pressTimes[1] = Engine.elapsedTime;
		if(!preview)
		{
			rebuildPowerKey();
			showPowerDialog();
		}
		else
			addEnergy(1, 1f);
		
		SoundInstance buSound = SoundInstance.create("switch", Asset.load("snd/sfx/switch"));
		buSound.setVolume(0.4f);
		SoundInstance.play(buSound);
		
		GameBoard board = GameBoard.getInstance();
		if(board.activeTutorial != null)
		{
			board.activeTutorial.invisible = true;
			if(GameController.gameMode == GameMode.DELUXE)
			{
				((ButtonNode)blueButton.getChild("CButton")).disable();
				int numOn = 0;
				for(int i=0; i<6; i++)
				{
					if(switchOn[i])
						numOn++;
					if(numOn == 2)
						break;
				}
				if(numOn < 2 && !GameController.currentLevel.isCompleted())
					board.advanceTutorial();
			}
		}
	}
	
	public void pressViolet()
	{
		switching = true;
		if(GameController.gameMode == GameMode.CLASSIC || GameController.gameMode == GameMode.ENDLESS)
		{
			releaseRed();
			releaseOrange();
			releaseYellow();
			releaseGreen();
			releaseBlue();
		}
		else if(GameController.gameMode == GameMode.DELUXE)
		{
			int numOn = 0;
			for(int i=0; i<6; i++)
			{
				if(switchOn[i])
					numOn++;
			}
			if(numOn >= 2)
				releaseOldest();
		}
		switching = false;
		
		violetButton.sprite.currentSprite.playSpeed = 60f;
		violetButton.sprite.currentSprite.play();
		
		switchOn[0] = true;
		pressTimes[0] = Engine.elapsedTime;
		if(!preview)
		{
			rebuildPowerKey();
			showPowerDialog();
		}
		else
			addEnergy(0, 1f);
		
		SoundInstance buSound = SoundInstance.create("switch", Asset.load("snd/sfx/switch"));
		buSound.setVolume(0.4f);
		SoundInstance.play(buSound);
		
		GameBoard board = GameBoard.getInstance();
		if(board.activeTutorial != null)
		{
			board.activeTutorial.invisible = true;
			if(GameController.gameMode == GameMode.DELUXE)
			{
				((ButtonNode)violetButton.getChild("CButton")).disable();
				int numOn = 0;
				for(int i=0; i<6; i++)
				{
					if(switchOn[i])
						numOn++;
					if(numOn == 2)
						break;
				}
				if(numOn < 2 && !GameController.currentLevel.isCompleted())
					board.advanceTutorial();
			}
		}
	}
	
	/**
	 * While buttonsFrozen is set nothing changes. Otherwise a button is enabled only when its slot is
	 * exactly full, or every button is enabled in preview. The constructor runs this while all
	 * charges are 0, so every button starts disabled.
	 */
	public void updateButtons()
	{
		if(!buttonsFrozen)
		{
			if(!preview)
			{
				if(charge[5] == 1f)
					((ButtonNode)redButton.getChild("CButton")).enable();
				else
					((ButtonNode)redButton.getChild("CButton")).disable();
				if(charge[4] == 1f)
					((ButtonNode)orangeButton.getChild("CButton")).enable();
				else
					((ButtonNode)orangeButton.getChild("CButton")).disable();
				if(charge[3] == 1f)
					((ButtonNode)yellowButton.getChild("CButton")).enable();
				else
					((ButtonNode)yellowButton.getChild("CButton")).disable();
				if(charge[2] == 1f)
					((ButtonNode)greenButton.getChild("CButton")).enable();
				else
					((ButtonNode)greenButton.getChild("CButton")).disable();
				if(charge[1] == 1f)
					((ButtonNode)blueButton.getChild("CButton")).enable();
				else
					((ButtonNode)blueButton.getChild("CButton")).disable();
				if(charge[0] == 1f)
					((ButtonNode)violetButton.getChild("CButton")).enable();
				else
					((ButtonNode)violetButton.getChild("CButton")).disable();
			}
			else
				enableButtons();
		}
	}
	
	/**
	 * Also safe before any dialog exists: only the tutorial flag changes then.
	 */
	public void hidePowerDialog()
	{
		GameBoard.getInstance().inTutorial = false;
		
		if(powerDialog != null)
		{
			// Returns the dialog to x = its width / 2, its starting position, with the same
			// 0.9-second ease as showing.
			powerDialog.position.tweenTo(powerDialog.getBoundsWidth() / 2.0f, powerDialog.position.getY(), powerDialog.position.getZ(), 0.9f, Easing.EXPOOUT);
			powerDialog.pulseGears();
			// Skipped while switching so a swap does not play the disappear sound. dialogVisible
			// stays true, and the next show stays silent too.
			if(dialogVisible && !switching)
			{
				dialogVisible = false;
				SoundInstance buSound = SoundInstance.create("power_dialog_disappear", Asset.load("snd/sfx/power_dialog_disappear"));
				buSound.setVolume(0.4f);
				SoundInstance.play(buSound);
			}
			
			// isOpen is checked before close(), so hiding an already closed dialog does not turn
			// the gears back.
			if(powerDialog.isOpen())
			{
				gear.rotation.tweenBy(-3.0f, Easing.EXPOOUT);
				gearMirror.rotation.tweenBy(3.0f, Easing.EXPOOUT);
			}
			powerDialog.close();
		}
	}
	
	/**
	 * Uses the key as it stands after showPowerDialog, which may be "support_us". All switches are
	 * locked, and nothing here re-enables them.
	 */
	public void activatePower()
	{
		((ButtonNode)redButton.getChild("CButton")).disable();
		((ButtonNode)orangeButton.getChild("CButton")).disable();
		((ButtonNode)yellowButton.getChild("CButton")).disable();
		((ButtonNode)greenButton.getChild("CButton")).disable();
		((ButtonNode)blueButton.getChild("CButton")).disable();
		((ButtonNode)violetButton.getChild("CButton")).disable();
		Engine.activeLayer.add(SpecialPower.fromKey(powerKey));
		powerUsed = true;
		hidePowerDialog();
		// Set again after hidePowerDialog, which leaves it true when switching was set.
		dialogVisible = false;
		GameBoard.getInstance().advanceTutorial();
		// Set after hidePowerDialog, which clears inTutorial, so the board stays in tutorial state
		// after activation.
		GameBoard.getInstance().inTutorial = true;
		
		if(powerKey.equals("support_us"))
			Event.dispatch(new Event(null, EventType.GUI, "goto_shop"));
	}
	
	/**
	 * Turns every switch off without reopening the dialog and without per-release dialog sounds. A
	 * single hide afterwards then plays at most one disappear sound.
	 */
	public void releaseAll()
	{
		switching = true;
		silent = true;
		releaseRed();
		releaseOrange();
		releaseYellow();
		releaseGreen();
		releaseBlue();
		releaseViolet();
		switching = false;
		// Both flags must be cleared before the final hide so that it can play the disappear sound
		// and reset dialogVisible.
		silent = false;
		
		hidePowerDialog();
		updateButtons();
		
		// Also removes the layer object named "special_power" from the active layer.
		Engine.activeLayer.remove("special_power");
	}
	
	/**
	 * Charge is capped at 1. For example, 0.4 plus 0.7 gives 1.1, stored as 1: the gradient
	 * reaches full y scale, the level bar reaches the full gradient height, and the glow appears.
	 * Button states change later, in step, once the board settles.
	 */
	public void addEnergy(int index, float amount)
	{
		charge[index] += amount;
		if(charge[index] > 1f)
			charge[index] = 1f;
		gradients[index].scale.set(1f, charge[index]);
		levels[index].scale.set(levels[index].scale.getX(), charge[index] * gradients[index].sprite.getHeight());
		if(charge[index] == 1f)
			glows[index].invisible = false;
		needsRefresh = true;
	}
	
	@Override
	public void handleMessage(Event event)
	{
		boolean buttonPressed = false;
	
		// In CLASSIC mode, on the level set "The Basics" level "Match 'em", all switch presses are
		// ignored. "add_energy" events are still handled below.
		if(GameController.gameMode != GameMode.CLASSIC || GameController.currentLevelSet == null || !GameController.currentLevelSet.name.equals("The Basics") || GameController.currentLevel == null || !GameController.currentLevel.name.equals("Match 'em"))
		{
			if(event.source == this.redButton)
			{
				// A press counts only when the board is settled and the slot is full; preview mode
				// waives both. A press on a switch that is on releases it, and a press on one that
				// is off turns it on.
				if(event.message.equals("press") && (GameBoard.getInstance().isSettled() || this.preview) && (this.charge[5] == 1f || this.preview))
				{
					if(switchOn[5])
						releaseRed();
					else
						pressRed();
					if(!this.preview)
					{
						// Drops the oldest letter and appends the new one, so the window stays 12
						// long. For example, "------------" becomes "-----------R".
						this.inputSequence = this.inputSequence.substring(1, this.inputSequence.length());
						this.inputSequence += "R";
						buttonPressed = true;
					}
				}
			}
			else if(event.source == this.orangeButton)
			{
				if(event.message.equals("press") && (GameBoard.getInstance().isSettled() || this.preview) && (this.charge[4] == 1f || this.preview))
				{
					if(switchOn[4])
						releaseOrange();
					else
						pressOrange();
					if(!this.preview)
					{
						this.inputSequence = this.inputSequence.substring(1, this.inputSequence.length());
						this.inputSequence += "O";
						buttonPressed = true;
					}
				}
			}
			else if(event.source == this.yellowButton)
			{
				if(event.message.equals("press") && (GameBoard.getInstance().isSettled() || this.preview) && (this.charge[3] == 1f || this.preview))
				{
					if(switchOn[3])
						releaseYellow();
					else
						pressYellow();
					if(!this.preview)
					{
						this.inputSequence = this.inputSequence.substring(1, this.inputSequence.length());
						this.inputSequence += "Y";
						buttonPressed = true;
					}
				}
			}
			else if(event.source == this.greenButton)
			{
				if(event.message.equals("press") && (GameBoard.getInstance().isSettled() || this.preview) && (this.charge[2] == 1f || this.preview))
				{
					if(switchOn[2])
						releaseGreen();
					else
						pressGreen();
					if(!this.preview)
					{
						this.inputSequence = this.inputSequence.substring(1, this.inputSequence.length());
						this.inputSequence += "G";
						buttonPressed = true;
					}
				}
			}
			else if(event.source == this.blueButton)
			{
				if(event.message.equals("press") && (GameBoard.getInstance().isSettled() || this.preview) && (this.charge[1] == 1f || this.preview))
				{
					if(switchOn[1])
						releaseBlue();
					else
						pressBlue();
					if(!this.preview)
					{
						this.inputSequence = this.inputSequence.substring(1, this.inputSequence.length());
						this.inputSequence += "B";
						buttonPressed = true;
					}
				}
			}
			else if(event.source == this.violetButton)
			{
				if(event.message.equals("press") && (GameBoard.getInstance().isSettled() || this.preview) && (this.charge[0] == 1f || this.preview))
				{
					if(switchOn[0])
						releaseViolet();
					else
						pressViolet();
					if(!this.preview)
					{
						this.inputSequence = this.inputSequence.substring(1, this.inputSequence.length());
						this.inputSequence += "V";
						buttonPressed = true;
					}
				}
			}
			
			// Hidden sequence: every color forward, then back again
			if(buttonPressed)
			{
				// Compared only after a recorded press, and the window keeps shifting, so the
				// sequence matches the last 12 presses whatever came before them.
				if(this.inputSequence.equals("ROYGBVVBGYOR"))
				{
					GameBoard.getInstance().handleMessage(new Event(null, EventType.GAME, "board_ee"));
					releaseAll();
				}
			}
		}
	
		if(event.type == EventType.GAME && event.message.equals("add_energy"))
		{
			// Expects data as an Object array holding a boxed Integer slot index followed by a
			// boxed Float amount. The event is consumed, so it does not reach the base class.
			Object[] eventData = (Object[])event.data;
			addEnergy((Integer)eventData[0], (Float)eventData[1]);
			event.consume();
		}

		// Only events not consumed here are passed on to the DrawableObject handling.
		if(!event.isConsumed())
			super.handleMessage(event);
	}
	
	/**
	 * Returns the glow's world x and y for a slot index, using the same index order as the other
	 * slot arrays.
	 */
	public float[] getGlowPosition(int index)
	{
		return glows[index].position.getWorldXY();
	}
	
	@Override
	public void init()
	{
		// Runs only on the first init. It marks the bar and every embedded child, recursively,
		// with boundsFixed.
		if(!initialized)
		{
			super.init();
			boundsFixed = true;
			Iterator iterator = getAllEmbeddedRecursive().iterator();
			while(iterator.hasNext())
			{
				((DrawableObject)iterator.next()).boundsFixed = true;
			}
		}
	}
	
	@Override
	public void step(float dt)
	{
		if(!preview)
		{
			// Button states are refreshed once per batch of charge changes, and only after the
			// board has settled. While buttonsFrozen is set, the refresh stays pending.
			if(needsRefresh && !buttonsFrozen && GameBoard.getInstance().isSettled())
			{
				needsRefresh = false;
				updateButtons();
			}
		}
		else
		{
			// In preview these two objects stop ignoring scale and rotation. This is reapplied
			// every frame before the base step.
			ignoreScaleRotation = false;
			findEmbedded("overlay").ignoreScaleRotation = false;
		}
		
		super.step(dt);
	}
	
	/**
	 * Returns null for an index outside 0 to 5. Valid indexes map as in the slot arrays, 0 violet
	 * through 5 red.
	 */
	public float[] getButtonPosition(int index)
	{
		switch(index)
		{
		case 0:
			return violetButton.position.getWorldXY();
		case 1:
			return blueButton.position.getWorldXY();
		case 2:
			return greenButton.position.getWorldXY();
		case 3:
			return yellowButton.position.getWorldXY();
		case 4:
			return orangeButton.position.getWorldXY();
		case 5:
			return redButton.position.getWorldXY();
		}
		
		return null;
	}
	
	/**
	 * Undoes addEnergy for one slot: zero charge, empty gradient and level, hidden glow. Button
	 * states are not refreshed here.
	 */
	public void resetEnergy(int index)
	{
		charge[index] = 0f;
		gradients[index].scale.set(1f, 0f);
		levels[index].scale.set(levels[index].scale.getX(), 0f);
		glows[index].invisible = true;
	}
	
	@Override
	public void dispose()
	{
		// Clearing the shared reference makes the next getInstance call construct a new bar.
		instance = null;
		super.dispose();
	}
	
	public boolean isCharged(int index)
	{
		// Exact comparison works because addEnergy clamps overflow to exactly 1.
		return this.charge[index] == 1f;
	}
	
	public boolean isSwitchOn(int sw)
	{
		return this.switchOn[sw];
	}
	
	/**
	 * Enables one switch by slot index, ignoring its charge. An index outside 0 to 5 does nothing.
	 */
	public void enableButton(int index)
	{
		switch(index)
		{
		case 0:
			((ButtonNode)violetButton.getChild("CButton")).enable();
			break;
		case 1:
			((ButtonNode)blueButton.getChild("CButton")).enable();
			break;
		case 2:
			((ButtonNode)greenButton.getChild("CButton")).enable();
			break;
		case 3:
			((ButtonNode)yellowButton.getChild("CButton")).enable();
			break;
		case 4:
			((ButtonNode)orangeButton.getChild("CButton")).enable();
			break;
		case 5:
			((ButtonNode)redButton.getChild("CButton")).enable();
			break;
		}
	}
	
	public void slideOut()
	{
		// Tweens x to the world's right bound minus half the bar width over 2.5 seconds, leaving y
		// and z as they are.
		position.tweenTo(Engine.mainWorld.getBoundsRight() - this.getBoundsWidth() / 2f, position.getY(), position.getZ(), 2.5f, Easing.EASEOUT);
	}
}
