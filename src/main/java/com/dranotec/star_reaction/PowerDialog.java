/*
 * Builds and drives the dialog that shows a special power's icon, name and description with Cancel
 * and Activate buttons, plus decorative gears that shed sparks when they turn. open() and close()
 * set the dialog's own open flag and enable or disable the buttons' CButton nodes, while init()
 * starts it closed, hidden and listening for GUI events. handleMessage() sends button presses to
 * SpecialBar and hides the dialog when its reached_target_location event arrives while it is
 * closed. pulseGears() tweens the gear rotations, and step() turns the main gear's per-frame
 * rotation change into the spawn rate of both spark emitters.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.HorizontalAlign;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.VerticalAlign;

public final class PowerDialog extends DrawableObject
{
	private DrawableObject background;
	
	/**
	 * Main gear angle seen on the previous step(), so step() can compute a per-frame angle change.
	 */
	private float lastGearAngle;
	private DrawableObject gear;
	private DrawableObject leftGearSpoke;
	private DrawableObject rightGearSpoke;
	private DrawableObject rightGearSpokeTip;
	private GunSparks upperSparkles;
	private GunSparks lowerSparkles;
	
	private DrawableObject icon;
	private TextLabel nameText;
	private TextLabel descriptionText;
	
	private ToggleButton cancelButton;
	private ToggleButton activateButton;
	
	/**
	 * Open flag of the dialog; it shadows the inherited active field, which the code reaches as
	 * super.active to stop the object itself.
	 */
	private boolean active;
	
	public PowerDialog()
	{
		super("power_dialog");
		background = DrawableObject.obtain("bg");
		background.sprite.setAsset(Asset.load("gfx/ui/power_dialog_bg"));
		// Distinct Z values (-1 here, -2 for the gears, -0.5 for the spark holder) separate the
		// depth of the layers.
		background.position.set(0.0f, 0.0f, -1.0f);
		background.addChild(ButtonNode.createDefault());
		embed(background);
		
		// The dialog takes its size from the background art, and the later positions are measured
		// from these bounds.
		setSize(background.sprite.getWidth(), background.sprite.getHeight());
		
		lastGearAngle = 0.0f;
		gear = DrawableObject.obtain("gear1");
		gear.sprite.setAsset(Asset.load("gfx/ui/gun/gun_gear"));
		gear.color.set(0.25f, 0.25f, 0.25f, 1.0f);
		gear.position.set(325,-140,-2);
		embed(gear);
		
		leftGearSpoke = (DrawableObject)(gear.createCopy());
		// Mirrors the copy across the X axis: a copy at the gear's (325,-140) ends at (325,140).
		leftGearSpoke.position.set(leftGearSpoke.position.getX(), -leftGearSpoke.position.getY(), leftGearSpoke.position.getZ());
		embed(leftGearSpoke);
		
		rightGearSpoke = (DrawableObject)(gear.createCopy());
		// Moves this copy from the gear's (325,-140) to (465,-170).
		rightGearSpoke.position.translate(140,-30);
		embed(rightGearSpoke);
		
		rightGearSpokeTip = (DrawableObject)(rightGearSpoke.createCopy());
		// Mirrored again, the tip sits at (465,170), opposite the right spoke.
		rightGearSpokeTip.position.set(rightGearSpokeTip.position.getX(), -rightGearSpokeTip.position.getY(), rightGearSpokeTip.position.getZ());
		embed(rightGearSpokeTip);
		
		DrawableObject sparksObj = DrawableObject.obtain("sparks_obj");
		sparksObj.position.set(0,0,-0.5f);
		embed(sparksObj);
		
		// Each emitter sits midway between a gear pair, here (395,-155) between (325,-140) and
		// (465,-170). The lower emitter gets the same argument with the opposite sign and sits at
		// (395,155).
		upperSparkles = new GunSparks(2.0943952f);
		upperSparkles.position.set(
			(gear.position.getX() + rightGearSpoke.position.getX())/2.0f,
			(gear.position.getY() + rightGearSpoke.position.getY())/2.0f,
			-2);
		embed(upperSparkles);
		
		lowerSparkles = new GunSparks(-2.0943952f);
		lowerSparkles.position.set(
			(leftGearSpoke.position.getX() + rightGearSpokeTip.position.getX())/2.0f,
			(leftGearSpoke.position.getY() + rightGearSpokeTip.position.getY())/2.0f,
			-2);
		embed(lowerSparkles);
		
		upperSparkles.attachTo(upperSparkles);
		lowerSparkles.attachTo(lowerSparkles);
		
		icon = DrawableObject.obtain("icon");
		// Offsets are taken from the -W/2, -H/2 corner of the bounds: 131 along X and 129 along Y.
		icon.position.set(
			((-getBoundsWidth()/2.0f) + 72.0f + 59.0f),
			((-getBoundsHeight()/2.0f) + 72.0f + 57.0f));
		embed(icon);
		
		nameText = new TextLabel("power_name_text", Asset.load("fnt/xolonium"));
		nameText.setAlign(HorizontalAlign.CENTER, VerticalAlign.CENTER);
		// The name uses the icon's Y, so both sit on one row.
		nameText.position.set(
			((-getBoundsWidth()/2.0f) + 552.5f),
			icon.position.getY());
		nameText.scale.set(0.75f, 0.75f);
		embed(nameText);
		
		descriptionText = new TextLabel("power_description_text", Asset.load("fnt/xolonium"));
		descriptionText.setAlign(HorizontalAlign.CENTER, VerticalAlign.CENTER);
		descriptionText.position.set(
			((-getBoundsWidth()/2.0f) + 475.0f),
			((-getBoundsHeight()/2.0f) + 333.0f));
		descriptionText.scale.set(0.5f, 0.5f);
		descriptionText.verticalSpacing += 20;
		embed(descriptionText);
		
		cancelButton = new ToggleButton("cancel_btn");
		cancelButton.link(Asset.load("dat/button"));
		// Keeps the button inside the bounds: its centre is half its width plus 40 in from the -X
		// edge, and half its height plus 35 in from the +Y edge.
		cancelButton.position.set(
			-(getBoundsWidth()/2.0f) + (cancelButton.getBoundsWidth()/2.0f) + 40.0f,
			(getBoundsHeight()/2.0f) - (cancelButton.getBoundsHeight()/2.0f) - 35.0f);
		cancelButton.addState(new ButtonStyle(
			"default",
			(BoltColor)(BoxPresets.wideBox.createCopy()),
			"Cancel",
			"snd/sfx/on",
			"snd/sfx/off"));
		
		cancelButton.resetOnPress = false;
		embed(cancelButton);
		
		activateButton = new ToggleButton("activate_btn");
		activateButton.link(Asset.load("dat/button"));
		// Activate sits 490 along X from Cancel, on the same row.
		activateButton.position.set(
			cancelButton.position.getX() + 490.0f,
			cancelButton.position.getY());
		
		ButtonStyle defaultStyle = new ButtonStyle(
			"default",
			(BoltColor)(BoxPresets.tallBox.createCopy()),
			"Activate",
			"snd/sfx/on",
			"snd/sfx/off");
		
		// Locked styles have a cube box colour and null sounds. setState() in
		// refreshActivateButton() and unlockActivateButton() looks them up by these names.
		ButtonStyle lockedStyle = new ButtonStyle(
			"locked",
			(BoltColor)(BoxPresets.cube.createCopy()),
			"No targets!",
			null,
			null);
		
		ButtonStyle tutorialLockedStyle = new ButtonStyle(
			"tutorial_locked",
			(BoltColor)(BoxPresets.cube.createCopy()),
			"Activate",
			null,
			null);
		
		activateButton.addState(defaultStyle);
		activateButton.addState(lockedStyle);
		activateButton.addState(tutorialLockedStyle);
		
		activateButton.resetOnPress = false;
		embed(activateButton);
		
		// The dialog starts closed, and init() also calls close() to disable both buttons.
		active = false;
	}
	
	/**
	 * Marks the dialog open. Outside a tutorial, Cancel's CButton node is enabled and gets the
	 * wide box colour. During a tutorial it only gets the cube colour, so it keeps its earlier
	 * state, which after init() or close() is disabled. Activate's node is enabled in both cases,
	 * which undoes the disable done by refreshActivateButton().
	 */
	public final void open()
	{
		active = true;
		
		if (GameBoard.getInstance().activeTutorial == null)
		{
			ButtonNode i;
			
			i = (ButtonNode)(cancelButton.getChild("CButton"));
			i.enable();
			cancelButton.setBackgroundColor((BoltColor)(BoxPresets.wideBox.createCopy()));
		}
		else
		{
			cancelButton.setBackgroundColor((BoltColor)(BoxPresets.cube.createCopy()));
		}
		
		ButtonNode i;
		
		i = (ButtonNode)(activateButton.getChild("CButton"));
		i.enable();
	}
	
	/**
	 * Clears the open flag and disables both buttons' CButton nodes without hiding anything.
	 * handleMessage() hides the dialog later, when reached_target_location arrives while it is
	 * closed.
	 */
	public final void close()
	{
		active = false;
		
		ButtonNode i;
		
		i = (ButtonNode)(cancelButton.getChild("CButton"));
		i.disable();
		
		i = (ButtonNode)(activateButton.getChild("CButton"));
		i.disable();
	}
	
	public final boolean isOpen()
	{
		return active;
	}
	
	/**
	 * Tweens each gear by 3 with exponential ease-out, the two spokes turning against the main
	 * gear and the tip. step() reads the main gear's change, so sparks are densest early in the
	 * tween and thin out as it eases.
	 */
	public final void pulseGears()
	{
		gear.rotation.tweenBy(3.0f, Easing.EXPOOUT);
		leftGearSpoke.rotation.tweenBy(-3.0f, Easing.EXPOOUT);
		rightGearSpoke.rotation.tweenBy(-3.0f, Easing.EXPOOUT);
		rightGearSpokeTip.rotation.tweenBy(3.0f, Easing.EXPOOUT);
	}
	
	@Override
	public final void handleMessage(Event e)
	{
		// Presses are passed to SpecialBar: Cancel releases everything, and Activate activates the
		// power.
		if (e.source == cancelButton)
		{
			if (e.message.equals("press"))
			{
				SpecialBar.getInstance().releaseAll();
			}
		}
		else if (e.source == activateButton)
		{
			if (e.message.equals("press"))
			{
				SpecialBar.getInstance().activatePower();
			}
		}
		else
		{
			// Only while closed: when this dialog's own reached_target_location event arrives, the
			// dialog is hidden and stopped through the inherited active field. The event is then
			// consumed, so the parent never handles it.
			if (e.source == this)
			{
				if (!active)
				{
					if (e.message.equals("reached_target_location"))
					{
						invisible = true;
						super.active = false;
						e.consume();
					}
				}
			}
		}
		
		// Any event not consumed above goes on to the inherited handling.
		if (!e.isConsumed())
		{
			super.handleMessage(e);
		}
	}
	
	@Override
	public final void init()
	{
		// The initialized check means repeated init() calls register the GUI listener only once.
		if (!initialized)
		{
			super.init();
			
			// The dialog starts closed with both buttons disabled, and it stays invisible and
			// inactive until something reveals it.
			close();
			invisible = true;
			super.active = false;
			
			Event.addListener(this, EventType.GUI);
		}
	}
	
	@Override
	public final void step(float realDeltaTime)
	{
		final int maxSparksPerFrame = 10;
		
		int sparks;
		float angleDelta;
		float gearSpeed;
		
		// Emit sparks in proportion to how fast the gears are turning.
		angleDelta = gear.rotation.getAngle() - lastGearAngle;
		// Storing the angle every frame makes angleDelta a change per frame rather than a running
		// total.
		lastGearAngle = gear.rotation.getAngle();
		// Example: a change of 0.01 gives gearSpeed 0.045 and 11 sparks, capped to 10. A change of
		// 0.002 gives 0.009, which is under the 0.01 threshold below, so the emitters reset
		// instead.
		gearSpeed = angleDelta * 4.5f;
		
		sparks = (int)(Math.abs(gearSpeed) * 250.0f);
		if (sparks > maxSparksPerFrame)
		{
			sparks = maxSparksPerFrame;
		}
		
		// On the low particle setting both emitters are reset every frame, so no sparks are drawn.
		if (!Engine.settings.getData("particle_amount").equals("low"))
		{
			upperSparkles.setSpawnRate(sparks);
			lowerSparkles.setSpawnRate(sparks);
			
			// Below 0.01 the gears count as still, and the emitters reset instead of rendering.
			if (Math.abs(gearSpeed) > 0.01f)
			{
				upperSparkles.render();
				lowerSparkles.render();
			}
			else
			{
				upperSparkles.reset();
				lowerSparkles.reset();
			}
		}
		else
		{
			upperSparkles.reset();
			lowerSparkles.reset();
		}
		
		super.step(realDeltaTime);
	}
	
	public final void setIcon(String assetPath)
	{
		// Clears the previous sprite before the new asset loads.
		icon.sprite.clear();
		icon.sprite.setAsset(Asset.load(assetPath));
	}
	
	/**
	 * Each call resets the scale to 0.75, so a short name is not left small after a long one. It
	 * then shrinks the label in 0.01 steps until it is at most 594 wide.
	 */
	public final void setNameText(String t)
	{
		nameText.scale.set(0.75f, 0.75f);
		nameText.setContents(t);
		while (nameText.getBoundsWidth() > 594)
		{
			nameText.scale.add(-0.01f, -0.01f);
		}
	}
	
	/**
	 * Outside a tutorial this sets the 'No targets!' style; during one it sets tutorial_locked,
	 * which keeps the 'Activate' text. Either way the CButton node is disabled until open()
	 * enables it again.
	 */
	public final void refreshActivateButton()
	{
		if (GameBoard.getInstance().activeTutorial == null)
		{
			activateButton.setState("locked");
		}
		else
		{
			activateButton.setState("tutorial_locked");
		}
		
		ButtonNode i;
		i = (ButtonNode)(activateButton.getChild("CButton"));
		i.disable();
	}
	
	/**
	 * Starts at 0.5 and shrinks in 0.01 steps, first until the height is at most 128 and then
	 * until the width is at most 850. The width pass can only lower the height further.
	 */
	public final void setDescriptionText(String t)
	{
		descriptionText.scale.set(0.5f, 0.5f);
		descriptionText.setContents(t);
		while (descriptionText.getBoundsHeight() > 128)
		{
			descriptionText.scale.add(-0.01f, -0.01f);
		}
		while (descriptionText.getBoundsWidth() > 850)
		{
			descriptionText.scale.add(-0.01f, -0.01f);
		}
	}
	
	public final void unlockActivateButton()
	{
		// indexOf matches both "locked" and "tutorial_locked" and returns either one to default.
		// Only the style changes; the CButton node keeps its enabled state.
		if (activateButton.getCurrentState().name.indexOf("locked") != -1)
		{
			activateButton.setState("default");
		}
	}
}
