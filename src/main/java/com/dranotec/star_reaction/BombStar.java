/*
 * A bomb piece counts down on a life timer, shows the time on four digit sprites, and pulses a
 * flash and shakes as time runs low. A quick double press lifts it off the board onto the active
 * layer, zooms it in and opens a BombPuzzle inside. The defuse sequence is a chain of GAME events
 * the bomb sends to itself, each started by a trigger when a tween finishes: show_inside,
 * load_inside_gfx, embiggen, resume_countdown, then on defuse or timeout begin_show_outside,
 * show_outside, unload_inside_gfx, moveback and finally defuse_explode or bomb_explode. The flags
 * armed, defused, exploding and countdownFrozen steer which branches handleMessage and step take.
 * In endless mode the timer drains on its own from 60; otherwise markFinished steps it down.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.LogLevel;
import com.dranotec.bolt.Logger;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Spline;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.ValueSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class BombStar extends BoardObject
{
	/**
	 * Set only by the defuse message; it stops the digit, flash and shake updates in step, and
	 * makes moveback pick defuse_explode over bomb_explode.
	 */
	private boolean defused;
	/**
	 * Board-local position captured when the bomb is armed; moveback glides back to it after the
	 * bomb is re-embedded in the board.
	 */
	private float returnX;
	private float returnY;
	private boolean countdownFrozen;
	/**
	 * Latched true in step once the timer reaches zero and never cleared here; from then on step
	 * jitters the origin every frame and stops counting down to the next shake.
	 */
	public boolean timeUp;
	/**
	 * Only read here: while true, step skips the shake countdown.
	 */
	public boolean stalled;
	/**
	 * Seconds between shake pulses, shortened in bands as the timer runs low; shakeCountdown holds
	 * the seconds left until the next pulse.
	 */
	private float shakeInterval;
	private float shakeCountdown;
	/**
	 * Endless only: the timer value at which the next digit pop-off fires. It starts at duration -
	 * 10 and drops by 10 after each pop.
	 */
	private int digitThreshold;

	private Asset bombTexture;
	private Asset flashTexture;
	/**
	 * Layout offsets for the digits and flash, chosen per bomb type; load_inside_gfx and
	 * unload_inside_gfx move the digits and flash away from these values and back again.
	 */
	private int digitStartX;
	private int digitY;
	private int flashOffsetY;
	/**
	 * Grid size handed to the BombPuzzle: 3, 5 or 7 by bomb type.
	 */
	private int puzzleSize;

	/**
	 * Set by the double press and never cleared in this class; most of the defuse-sequence
	 * branches require it.
	 */
	private boolean armed;
	/**
	 * True from the double press until resume_countdown, and again from defuse onward.
	 */
	private boolean defusing;
	/**
	 * Null on Android, so every use checks for null first.
	 */
	private DrawableObject shineNode;
	/**
	 * Time of the last single press, or -1 after a double press has been used up.
	 */
	private float lastPressTime;
	private boolean exploding;

	private DrawableObject insideNode;
	private DrawableObject flashNode;
	/**
	 * Named bomb_life; handleMessage treats a bomb_life_minimum_value_reached event from this bomb
	 * as the timer running out.
	 */
	private ValueNode lifeTimer;
	private float pulseRate;
	private float pulsePhase;
	/**
	 * Four digit sprites, left to right, stored in a raw list and cast back to DrawableObject on
	 * each use.
	 */
	private ArrayList digitNodes;
	/**
	 * Taken from the defuse event's data in endless mode; it widens defuse_explode and adds a
	 * CHAIN history entry.
	 */
	private boolean perfectDefuse;

	public BombStar(ObjectType type)
	{
		super("bomb");

		objectType = type;

		// Used only if the type matches none of the cases below; otherwise endless mode gives 60
		// and the other modes give 6, 5 or 4 by bomb type.
		float duration = 30.0f;
		boolean endless = GameController.gameMode == GameMode.ENDLESS;

		cleared = !endless;
		countdownFrozen = false;

		shakeInterval = 10.0f;
		shakeCountdown = 10.0f;

		Asset alphaTex = null;

		switch (type)
		{
			case BOMB1:
				bombTexture = Asset.load("gfx/stars/bomb1");
				// The alpha texture is only loaded where shineNode will exist, because shineNode
				// is its sole user.
				if (Engine.platformType != Platform.ANDROID)
				{
					alphaTex = Asset.load("gfx/stars/bomb1_alpha");
				}

				digitStartX = -24;
				digitY = -22;
				flashOffsetY = -5;
				puzzleSize = 3;

				duration = endless ? 60.0f : 6.0f;
				break;
			case BOMB2:
				bombTexture = Asset.load("gfx/stars/bomb2");
				if (Engine.platformType != Platform.ANDROID)
				{
					alphaTex = Asset.load("gfx/stars/bomb2_alpha");
				}

				digitStartX = -24;
				digitY = -18;
				flashOffsetY = 0;
				puzzleSize = 5;

				duration = endless ? 60.0f : 5.0f;
				break;
			case BOMB3:
				bombTexture = Asset.load("gfx/stars/bomb3");
				if (Engine.platformType != Platform.ANDROID)
				{
					alphaTex = Asset.load("gfx/stars/bomb3_alpha");
				}

				digitStartX = -24;
				digitY = -16;
				flashOffsetY = 0;
				puzzleSize = 7;

				duration = endless ? 60.0f : 4.0f;
				break;
		}

		if (endless)
		{
			// With a duration of 60 this gives 50, so the first pop-off fires when the timer
			// passes 50.
			digitThreshold = (int)duration - 10;
		}

		sprite.addSprite("default", bombTexture);
		flashTexture = Asset.load("gfx/stars/bomb_flash");

		// Starts hidden at scale 0.1 and holds the border and, later, the puzzle. After embiggen
		// scales the bomb by 9.8958, it shows at about 0.1 × 9.8958 ≈ 0.99.
		insideNode = DrawableObject.obtain("inside");
		insideNode.sprite.addSprite("inside", Asset.load("gfx/stars/bomb_inside"));
		insideNode.invisible = true;
		insideNode.position.set(0.0f, 0.0f, 1.0f);
		insideNode.scale.set(0.1f, 0.1f);
		embed(insideNode);

		DrawableObject borderNode = DrawableObject.obtain("inside_border");
		borderNode.sprite.setAsset(Asset.load("gfx/stars/bomb_border"));
		borderNode.position.set(0.0f, 0.0f, 999.0f);
		insideNode.embed(borderNode);

		flashNode = DrawableObject.obtain("flash");
		flashNode.sprite.setAsset(flashTexture);
		// Starts fully transparent; step drives its alpha while the countdown runs.
		flashNode.position.set(0.0f, flashOffsetY, 100.0f);
		flashNode.color.alpha = 0.0f;
		embed(flashNode);

		// The timer is clamped to [0, duration]. Only endless mode gives it a negative delta to
		// drain it continuously; in the other modes markFinished decrements it.
		lifeTimer = new ValueNode("bomb_life", duration, Limit.obtain(0.0f, duration));
		if (endless)
		{
			lifeTimer.setDelta(-1.0f);
		}

		addChild(lifeTimer);

		pulseRate = 0.0f;
		pulsePhase = 0.0f;

		digitNodes = new ArrayList();
		// Digits sit 16 units apart starting at digitStartX, which gives x = -24, -8, 8, 24. They
		// show red and are updated by updateDigits.
		for (int i = 0; i < 4; i++)
		{
			DrawableObject digitNode = DrawableObject.obtain("digit" + i);
			digitNode.sprite.addSprite("0", Asset.load("gfx/ui/digital_numbers/0"));
			digitNode.sprite.addSprite("1", Asset.load("gfx/ui/digital_numbers/1"));
			digitNode.sprite.addSprite("2", Asset.load("gfx/ui/digital_numbers/2"));
			digitNode.sprite.addSprite("3", Asset.load("gfx/ui/digital_numbers/3"));
			digitNode.sprite.addSprite("4", Asset.load("gfx/ui/digital_numbers/4"));
			digitNode.sprite.addSprite("5", Asset.load("gfx/ui/digital_numbers/5"));
			digitNode.sprite.addSprite("6", Asset.load("gfx/ui/digital_numbers/6"));
			digitNode.sprite.addSprite("7", Asset.load("gfx/ui/digital_numbers/7"));
			digitNode.sprite.addSprite("8", Asset.load("gfx/ui/digital_numbers/8"));
			digitNode.sprite.addSprite("9", Asset.load("gfx/ui/digital_numbers/9"));
			digitNode.sprite.setCurrentSprite("0");
			digitNode.color.set(1.0f, 0.0f, 0.0f, 1.0f);
			digitNode.scale.set(0.17f, 0.17f);
			digitNode.position.set(digitStartX + i * 16, digitY, 2.0f);
			digitNodes.add(digitNode);
			embed(digitNode);
		}

		timeUp = false;
		stalled = false;

		armed = false;
		defusing = false;
		lastPressTime = -1.0f;
		exploding = false;
		perfectDefuse = false;

		// skip this part for Android so we don't have to load another texture
		//   into memory
		if (Engine.platformType != Platform.ANDROID)
		{
			shineNode = DrawableObject.obtain("bomb_shine");
			shineNode.sprite.setAsset(alphaTex);
			shineNode.color.alpha = 0.0f;
			shineNode.position.set(0.0f, 0.0f, 20.0f);

			// clear -> white -> clear
			Spline shineSpline = new Spline();
			shineSpline.addPoint(new ValueSet(new float[] {1.0f, 1.0f, 1.0f, 0.0f}));
			shineSpline.addPoint(new ValueSet(new float[] {1.0f, 1.0f, 1.0f, 1.0f}));
			shineSpline.addPoint(new ValueSet(new float[] {1.0f, 1.0f, 1.0f, 0.0f}));
			//~ Feed it to the gradient
			shineNode.color.tween.setTrack(shineSpline, 0.55f, Easing.CONSTANT);
			shineNode.color.tween.reset();
			shineNode.color.tween.loopMode = LoopMode.REVERSE;
			embed(shineNode);
		}
		else
		{
			shineNode = null;
		}
	}

	/**
	 * Renders the remaining time as whole hundredths, right-aligned in the four digits with
	 * leading zeros. For example, 4.237 rounds to 424, the offset is 1, and the digits read 0 4 2
	 * 4; a value of 60 gives 6000.
	 */
	private void updateDigits()
	{
		String text = "" + Math.round(lifeTimer.getValue() * 100.0f);
		int digitOffset = digitNodes.size() - text.length();
		for (int i = 0; i < digitNodes.size(); i++)
		{
			if (i >= digitOffset)
			{
				((DrawableObject)digitNodes.get(i)).sprite.setCurrentSprite("" + text.charAt(i - digitOffset));
			}
			else
			{
				((DrawableObject)digitNodes.get(i)).sprite.setCurrentSprite("0");
			}
		}
	}

	/**
	 * Pops a copy of the digits off the bomb onto the active layer, where it grows and fades. In
	 * endless mode the timer is briefly set to the threshold so the copy shows an even multiple of
	 * ten (5000 for 50) rather than the value just below it, then restored.
	 */
	private void spawnDigitEffect()
	{
		float oldVal = lifeTimer.getValue();

		if (GameController.gameMode == GameMode.ENDLESS)
		{
			lifeTimer.setValue(digitThreshold);
		}

		updateDigits();

		// The copy is placed in world coordinates, because it lives on the active layer and not
		// under the bomb.
		float[] pos = position.getWorldXY();

		DrawableObject digitsNode = DrawableObject.obtain("digit_effect");

		digitsNode.scale.set(0.17f, 0.17f);
		digitsNode.position.set(pos[0], pos[1] + digitY, 35.0f);

		for (int i = 0; i < digitNodes.size(); i++)
		{
			DrawableObject original = (DrawableObject)digitNodes.get(i);
			DrawableObject digitNode = (DrawableObject)original.createCopy();
			// the copies sit inside a parent scaled by 0.17, so undo that scale on their spacing
			digitNode.position.set(digitNode.position.getX() * (1.0f / 0.17f), 0.0f);
			digitNode.scale.set(1.0f, 1.0f);
			// The current sprite's name is the digit character, so this loads the matching
			// plain-number texture for the copy.
			digitNode.sprite.addSprite("this_one", Asset.load("gfx/ui/digital_numbers_basic/" + digitNode.sprite.currentSprite.name));
			digitNode.sprite.setCurrentSprite("this_one");
			digitsNode.embed(digitNode);
		}

		// Over 1.5 seconds the copy grows from 0.17 to 0.8 and fades to clear; the fade finishing
		// kills it.
		digitsNode.scale.tweenTo(0.8f, 0.8f, 1.5f, Easing.ELASTICOUT);
		digitsNode.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 1.5f, Easing.EASEIN);

		digitsNode.addTrigger(new Trigger("kill",
			new Event(digitsNode, EventType.GAME, "reached_target_color"),
			new Event(digitsNode, EventType.GAME, "kill"), TriggerScope.LOCAL));

		Engine.activeLayer.add(digitsNode);

		if (GameController.gameMode == GameMode.ENDLESS)
		{
			lifeTimer.setValue(oldVal);
			updateDigits();
		}
	}

	public final boolean isArmed()
	{
		return armed;
	}

	public final boolean isDefusing()
	{
		return defusing;
	}

	public final boolean isExploding()
	{
		return exploding;
	}

	/**
	 * True while the countdown is live: the life timer runs and the bomb is neither defused nor
	 * frozen.
	 */
	public final boolean isTicking()
	{
		return lifeTimer.active && !defused && !countdownFrozen;
	}

	/**
	 * Logs a step of the defuse sequence at VERBOSE level.
	 */
	private void logPhase(String phase)
	{
		Logger.log(LogLevel.VERBOSE, "bomb " + name + ": " + phase);
	}

	@Override
	public final void handleMessage(Event event)
	{
		if (event.type == EventType.GAME)
		{
			// The puzzle is embedded only by load_inside_gfx, so start and stop are meant to
			// arrive after that step.
			if (event.message.equals("start") || event.message.equals("stop"))
			{
				BombPuzzle bombPuzzle = (BombPuzzle)insideNode.findEmbedded("bombpuzzle");
				bombPuzzle.handleMessage(event);
			}

			if (event.message.equals("give_up_pressed"))
			{
				// Giving up only acts on an armed bomb: it fades the bomb, stops it stepping and
				// drops its pending triggers, so the rest of the chain never fires. It also fades
				// and kills the dark background and removes its button.
				if (armed)
				{
					//~ Make our star go away
					color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT);
					steppable = false;
					clearTriggers();

					//~ Make the background go away too
					{
						DrawableObject bg = Engine.activeLayer.get("bomb_bg");
						if (bg != null)
						{
							bg.color.tweenTo(0.0f, 0.0f, 0.0f, 0.0f, 0.25f, Easing.CONSTANT);
							bg.removeChildByName("CButton");
							bg.addTrigger(new Trigger("kill",
								new Event(bg, EventType.GAME, "reached_target_color"),
								new Event(bg, EventType.GAME, "kill"), TriggerScope.LOCAL));
						}
					}

					// give up, kill everything
					event.consume();
				}
			}
			else if (event.message.equals("freeze"))
			{
				// Freezing stops the countdown. Through countdownFrozen it also stops the digit, flash and
				// shake updates in step, further presses, and the step-down in markFinished.
				countdownFrozen = true;

				lifeTimer.active = false;

				// put a block of ice in front of us
				DrawableObject ice = DrawableObject.obtain("ice");
				ice.sprite.setAsset(Asset.load("gfx/special/iceblock"));
				ice.color.alpha = 0.75f;
				ice.position.set(0.0f, 0.0f, 999.0f);
				embed(ice);
			}

			// This is a separate if, not an else. An armed bomb disables its puzzle on any
			// bomb_explosion, on skip_tutorial, or on its own begin_show_outside while exploding.
			// For that last event, the begin_show_outside branch below also runs in the same call.
			if (event.type == EventType.GAME && armed
				&& (event.message.equals("bomb_explosion")
					|| (event.source == this && exploding && event.message.equals("begin_show_outside"))
					|| event.message.equals("skip_tutorial")))
			{
				// messages from bomb life lose to puzzle execution

				// kill the puzzle
				BombPuzzle bombPuzzle = (BombPuzzle)insideNode.findEmbedded("bombpuzzle");
				bombPuzzle.disableCurrent();
				event.stop();

				//~ Stop the bomb when the tutorial is skipped
				if (event.message.equals("skip_tutorial"))
				{
					steppable = false;
					clearTriggers();

					//~ Make the background go away too
					{
						DrawableObject bg = Engine.activeLayer.get("bomb_bg");
						if (bg != null)
						{
							bg.color.tweenTo(0.0f, 0.0f, 0.0f, 0.0f, 0.25f, Easing.CONSTANT);
							bg.removeChildByName("CButton");
							bg.addTrigger(new Trigger("kill",
								new Event(bg, EventType.GAME, "reached_target_color"),
								new Event(bg, EventType.GAME, "kill"), TriggerScope.LOCAL));
						}
					}

					event.consume();
				}
			}

			if (event.source == this)
			{
				// An unarmed bomb broadcasts its explosion at once. An armed bomb first zooms back
				// out; because exploding is now set, the nested begin_show_outside also shuts down
				// the puzzle in the block above.
				if (event.message.equals("bomb_life_minimum_value_reached"))
				{
					exploding = true;
					if (!armed)
					{
						// just explode and call it good
						Event.dispatch(new Event(this,
							EventType.GAME, "bomb_explosion"));
					}
					else
					{
						// show the outside, then do the explosion
						handleMessage(new Event(this, EventType.GAME,
							"begin_show_outside"));
					}
					event.consume();
				}
				else if (event.message.equals("show_inside"))
				{
					logPhase("show_inside");

					DrawableObject outsideNode = DrawableObject.obtain("outside");
					outsideNode.sprite.setAsset(Asset.load(bombTexture.getName() + "_outside"));
					outsideNode.position.set(0.0f, 0.0f, 1000.0f);
					outsideNode.scale.tweenTo(1.5f, 1.5f, 0.5f, Easing.EASEOUT);
					Trigger moveFade = new Trigger("move_and_fade",
						new Event(outsideNode, EventType.GAME, "reached_target_scale"),
						new Event[] {
							new Event(outsideNode, EventType.GAME, "location.tweenTo",
								new Object[] {
									Float.valueOf(-200.0f),
									Float.valueOf(-200.0f),
									Float.valueOf(1000.0f),
									Float.valueOf(0.5f),
									Easing.EASEOUT}),
							new Event(outsideNode, EventType.GAME, "color.tweenTo",
								new Object[] {
									Float.valueOf(0.0f),
									Float.valueOf(0.0f),
									Float.valueOf(0.0f),
									Float.valueOf(0.0f),
									Float.valueOf(0.5f),
									Easing.EASEOUT})
						},
						TriggerScope.LOCAL);
					moveFade.finishPolicy = FinishPolicy.KILL;
					outsideNode.addTrigger(moveFade);
					embed(outsideNode);
					addTrigger(new Trigger("load_inside_gfx",
						new Event(outsideNode, EventType.GAME, "reached_target_scale"),
						new Event(this, EventType.GAME, "load_inside_gfx"),
						TriggerScope.LOCAL));
					addTrigger(new Trigger("embiggen",
						new Event(outsideNode, EventType.GAME, "reached_target_color"),
						new Event(this, EventType.GAME, "embiggen"),
						TriggerScope.LOCAL));
					event.consume();
				}
				else if (event.message.equals("begin_show_outside"))
				{
					//~ Fade out the darkened background
					DrawableObject bombBg = Engine.activeLayer.get("bomb_bg");
					bombBg.color.tweenTo(0.0f, 0.0f, 0.0f, 0.0f, 0.5f, Easing.EASEOUT);
					bombBg.addTrigger(new Trigger("kill",
						new Event(bombBg, EventType.GAME, "reached_target_color"),
						new Event(bombBg, EventType.GAME, "kill"),
						TriggerScope.LOCAL));
					// The bomb shrinks from the zoom back to scale 1; reaching it starts
					// show_outside.
					scale.tweenTo(1.0f, 1.0f, 0.5f, Easing.CONSTANT);
					addTrigger(new Trigger("show_outside",
						new Event(this, EventType.GAME, "reached_target_scale"),
						new Event(this, EventType.GAME, "show_outside"),
						TriggerScope.LOCAL));

					// The par screen is removed and re-added at depth 0, undoing the depth 99 that
					// embiggen gave it. Disposal is turned off only for the removal, so the screen
					// object survives it.
					ParBoxScreen parScreen = ParBoxScreen.getInstance();
					parScreen.disposeOnRemove = false;
					Engine.activeLayer.remove(parScreen);
					Engine.activeLayer.refresh();
					parScreen.position.tweenTo(parScreen.position.getX(), parScreen.position.getY(), 0.0f, 0.0f, Easing.CONSTANT);
					Engine.activeLayer.add(parScreen);
					Engine.activeLayer.refresh();
					parScreen.disposeOnRemove = true;

					event.consume();
				}
				else if (event.message.equals("show_outside"))
				{
					logPhase("show_outside");

					// The shell slides back from (-200, -200) and fades in. Once its colour
					// settles it shrinks from 1.5 to 1, and reaching that scale unloads the inside
					// graphics.
					DrawableObject outsideNode = findEmbedded("outside");
					outsideNode.position.tweenTo(0.0f, 0.0f, 1000.0f, 0.5f, Easing.EASEOUT);
					outsideNode.color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, Easing.EASEOUT);
					Trigger scaleDown = new Trigger("scaledown",
						new Event(outsideNode, EventType.GAME, "reached_target_color"),
						new Event(outsideNode, EventType.GAME, "scale.tweenTo",
							new Object[] {
								Float.valueOf(1.0f),
								Float.valueOf(1.0f),
								Float.valueOf(0.5f),
								Easing.EASEOUT}), TriggerScope.LOCAL);
					scaleDown.finishPolicy = FinishPolicy.KILL;
					outsideNode.addTrigger(scaleDown);
					addTrigger(new Trigger("unload_inside_gfx",
						new Event(outsideNode, EventType.GAME, "reached_target_scale"),
						new Event(this, EventType.GAME, "unload_inside_gfx"),
						TriggerScope.LOCAL));

					event.consume();
				}
				else if (event.message.equals("load_inside_gfx"))
				{
					logPhase("load_inside_gfx");
					// A null current sprite hides the bomb's own face while the inside is shown.
					sprite.setCurrentSprite((String)null);
					insideNode.invisible = false;
					for (Iterator iter = digitNodes.iterator(); iter.hasNext();)
					{
						DrawableObject dnode = (DrawableObject)iter.next();
						dnode.color.alpha = 0.5f;
						dnode.position.set(dnode.position.getX(), -21.0f);
					}

					flashNode.position.set(0.0f, -5.0f);

					// Each trip inside embeds a new puzzle sized by bomb type; resume_countdown
					// starts it.
					BombPuzzle bombPuzzle = new BombPuzzle(puzzleSize);
					insideNode.embed(bombPuzzle);
					event.consume();
				}
				else if (event.message.equals("unload_inside_gfx"))
				{
					logPhase("unload_inside_gfx");
					removeEmbedded("outside");

					// On a defuse the digits are hidden for the trip home. On a timeout, exploding
					// is set, so they stay visible.
					if (!exploding)
					{
						for (Iterator iter = digitNodes.iterator(); iter.hasNext();)
						{
							((DrawableObject)iter.next()).invisible = true;
						}
					}

					sprite.setCurrentSprite("default");
					insideNode.invisible = true;
					for (Iterator iter = digitNodes.iterator(); iter.hasNext();)
					{
						DrawableObject dnode = (DrawableObject)iter.next();
						dnode.color.alpha = 1.0f;
						dnode.position.set(dnode.position.getX(), digitY);
					}

					flashNode.position.set(0.0f, flashOffsetY);

					handleMessage(new Event(this, EventType.GAME, "moveback"));
					event.consume();
				}
				else if (event.message.equals("moveback"))
				{
					// Disposal is switched off so the removal from the active layer does not
					// dispose the bomb before it is embedded back into the board.
					disposeOnRemove = false;
					Engine.activeLayer.remove(this);
					Engine.activeLayer.refresh();

					final GameBoard gameBoard = GameBoard.getInstance();
					gameBoard.embed((DrawableObject)this);

					// bring us back to the board and do our thing
					position.tweenTo(
						gameBoard.getBoundsWidth() / 2.0f,
						gameBoard.getBoundsHeight() / 2.0f,
						//~ So that we're above the darkened board
						300.0f,
						0.0f,
						Easing.CONSTANT);
					// The zero-duration tween above jumps the bomb to the board centre at once;
					// this second tween then glides it over 1 second to the board-local spot saved
					// when it was armed.
					position.tweenTo(returnX, returnY, position.getZ(),
						1.0f, Easing.EASEOUT);

					if (defused)
					{
						addTrigger(new Trigger("defuse_explode",
							new Event(this, EventType.GAME, "reached_target_location"),
							new Event(this, EventType.GAME, "defuse_explode"),
							TriggerScope.LOCAL));
					}
					else
					{
						addTrigger(new Trigger("bomb_explode",
							new Event(this, EventType.GAME, "reached_target_location"),
							new Event(this, EventType.GAME, "bomb_explode"),
							TriggerScope.LOCAL));
					}
					// A bomb in the board's centre cell is already home after the jump, so the
					// glide is cancelled and sends no arrival: arrive at once instead.
					if (position.tween == null || !position.tween.isRunning())
					{
						handleMessage(new Event(this, EventType.GAME, "reached_target_location"));
					}
					event.consume();
				}
				else if (event.message.equals("embiggen"))
				{
					// A 1920×1080 black pixel at depth 98 fades to 0.75 alpha behind the bomb and
					// carries a default button. The bomb is zoomed to 9.8958 at depth 99, and
					// reaching that scale resumes the countdown.
					logPhase("embiggen");

					DrawableObject gameBoardBg = DrawableObject.obtain("bomb_bg");
					gameBoardBg.sprite.setAsset(Asset.load("gfx/pixel"));
					gameBoardBg.color.set(0.0f, 0.0f, 0.0f, 0.0f);
					gameBoardBg.color.tweenTo(0.0f, 0.0f, 0.0f, 0.75f, 0.5f, Easing.EASEOUT);
					gameBoardBg.scale.set(1920.0f, 1080.0f);
					gameBoardBg.position.set(0.0f, 0.0f, 98.0f);
					gameBoardBg.addChild(ButtonNode.createDefault());
					Engine.activeLayer.add(gameBoardBg);

					scale.tweenTo(9.8958f, 9.8958f, 0.5f, Easing.EASEOUT);
					addTrigger(new Trigger("resume_countdown",
						new Event(this, EventType.GAME, "reached_target_scale"),
						new Event(this, EventType.GAME, "resume_countdown"),
						TriggerScope.LOCAL));

					// The par screen is moved to depth 99, the same as the bomb, so it stays above
					// the dark background; begin_show_outside puts it back at 0.
					ParBoxScreen parScreen = ParBoxScreen.getInstance();
					parScreen.disposeOnRemove = false;
					Engine.activeLayer.remove(parScreen);
					Engine.activeLayer.refresh();
					parScreen.position.tweenTo(parScreen.position.getX(), parScreen.position.getY(), 99.0f, 0.0f, Easing.CONSTANT);
					Engine.activeLayer.add(parScreen);
					Engine.activeLayer.refresh();
					parScreen.disposeOnRemove = true;

					event.consume();
				}
				else if (event.message.equals("resume_countdown"))
				{
					logPhase("resume_countdown");

					//~ Unless we're told not to count down, let's get started...
					if (!hasTag("tutorial_freeze"))
					{
						// The timer was stopped at the double press; a tutorial_freeze tag keeps
						// it stopped while the puzzle runs.
						lifeTimer.active = true;
					}

					insideNode.findEmbedded("bombpuzzle").handleMessage(new Event(null, EventType.GAME, "start"));

					defusing = false;

					//~ Re-show the tutorial screen, if necessary
					final GameBoard gameBoard = GameBoard.getInstance();
					if (gameBoard.activeTutorial != null)
					{
						gameBoard.advanceTutorial();
					}

					event.consume();
				}
				else if (event.message.equals("defuse"))
				{
					// A zero delta stops the endless drain. Because exploding is still false, the
					// nested begin_show_outside zooms out without reaching the puzzle-kill block.
					defused = true;
					lifeTimer.setDelta(0.0f);
					handleMessage(new Event(this, EventType.GAME, "begin_show_outside"));
					defusing = true;

					if (GameController.gameMode == GameMode.ENDLESS)
					{
						//~ Remember whether we defused perfectly
						perfectDefuse = ((Boolean)event.data).booleanValue();
						if (perfectDefuse)
						{
							//~ Show PERFECT DEFUSE
							DrawableObject perfectNode = DrawableObject.obtain("perfect_defuse");
							perfectNode.sprite.setAsset(Asset.load("gfx/ui/perfect_defuse"));
							perfectNode.position.set(
								position.getX(),
								Engine.mainWorld.getBoundsHeight() + perfectNode.sprite.getHeight());
							perfectNode.scale.set(0.0f, 0.0f);
							// The banner grows over 2 seconds. That first scale arrival shrinks it
							// again and enables the kill trigger, which starts disabled so only
							// the second arrival, at scale 0, removes it.
							perfectNode.scale.tweenTo(1.0f, 1.0f, 2.0f, Easing.ELASTICOUT);

							Trigger scaleDownTrigger = new Trigger(
								"scaledown",
								new Event(perfectNode, EventType.GAME, "reached_target_scale"),
								new Event[] {
									new Event(perfectNode, EventType.GAME, "scale.tweenTo",
										new Object[] {
											Float.valueOf(0.0f),
											Float.valueOf(0.0f),
											Float.valueOf(0.5f),
											Easing.CONSTANT}),
									new Event(perfectNode, EventType.GAME, "enable_trigger", "kill")},
								TriggerScope.LOCAL);
							scaleDownTrigger.handlePolicy = HandlePolicy.CATCH;
							scaleDownTrigger.finishPolicy = FinishPolicy.TOGGLE;
							perfectNode.addTrigger(scaleDownTrigger);

							Trigger killTrigger = new Trigger(
								"kill",
								new Event(perfectNode, EventType.GAME, "reached_target_scale"),
								new Event(perfectNode, EventType.GAME, "kill"),
								TriggerScope.LOCAL);
							killTrigger.enabled = false;
							perfectNode.addTrigger(killTrigger);
							Engine.activeLayer.add(perfectNode);
						}
					}

					event.consume();
				}
				else if (event.message.equals("defuse_explode"))
				{
					logPhase("defuse_explode");
					// A zero-duration tween drops the bomb to depth -5 before it is removed.
					position.tweenTo(position.getX(), position.getY(), -5.0f, 0.0f, Easing.CONSTANT);

					// kill surrounding stars
					GameBoard gameBoard = GameBoard.getInstance();

					if (GameController.gameMode != GameMode.ENDLESS)
					{
						// Outside endless mode, a defuse clears the 8 neighbouring cells and
						// counts as a move.
						for (int i = column - 1; i <= column + 1; i++)
						{
							for (int j = row - 1; j <= row + 1; j++)
							{
								if (i != column || j != row)
								{
									gameBoard.removeAt(i, j);
								}
							}
						}

						gameBoard.moves++;
						gameBoard.queueMove(new ActionHistory(ActionType.BOMB_EXPLODE_NORMAL));
					}
					else
					{
						// a perfect defuse recolors nearby stars with one random color;
						//   the smallest bomb only reaches its own row and column
						if (perfectDefuse)
						{
							// One colour is picked at random between the VIOLET and RED values,
							// and every star in reach gets that same colour.
							ObjectType randomColor = ObjectType.values()[MathUtil.randomInt(
								ObjectType.VIOLET.getValue(), ObjectType.RED.getValue())];
							boolean diag = objectType.getValue() - ObjectType.BOMB.getValue() == 1;
							// The offset from BOMB sets the reach: offset 1 gives radius 1 limited
							// by diag to a plus of 5 cells, offset 2 gives a full 3×3 square, and
							// offset 3 gives a full 5×5 square.
							int bombType = objectType.getValue() - ObjectType.BOMB.getValue();
							if (bombType == 2)
							{
								bombType = 1;
							}
							if (bombType == 3)
							{
								bombType = 2;
							}
							for (int i = column - bombType; i <= column + bombType; i++)
							{
								for (int j = row - bombType; j <=  row + bombType; j++)
								{
									if (!diag || i == column || j == row)
									{
										BoardObject obj = gameBoard.getObjectAt(i, j);
										if (obj != null)
										{
											if (obj instanceof Star)
											{
												Star tmp = (Star)obj;
												tmp.changeColor(randomColor);
											}
											else if (obj instanceof RockStar)
											{
												// Rock stars in reach are removed instead of
												// recoloured.
												gameBoard.removeAt(i, j);
											}
										}
									}
								}
							}
						}
					}

					// Clears the tutorial flag set when the bomb was armed, and resumes the
					// pieces.
					gameBoard.inTutorial = false;
					gameBoard.resumePieces();

					// kill ourself
					gameBoard.removeAt(column, row);
					ActionHistory.push(new ActionHistory(ActionType.BOMB_DEFUSE));
					if (GameController.gameMode == GameMode.ENDLESS && perfectDefuse)
					{
						ActionHistory.push(new ActionHistory(ActionType.CHAIN));
					}
					event.consume();
				}
				else if (event.message.equals("bomb_explode"))
				{
					// Dropping the triggers keeps any still-pending step of the chain from firing
					// after the explosion.
					clearTriggers();
					position.tweenTo(position.getX(), position.getY(), -5.0f, 0.0f, Easing.CONSTANT);
					exploding = true;
					Event.dispatch(new Event(this,
						EventType.GAME, "bomb_explosion"));
					event.consume();
				}
			}
		}
		else if (event.type == EventType.GUI)
		{
			// A frozen bomb ignores presses, rollover and rollout.
			if (!countdownFrozen)
			{
				if (event.source == this && event.message.equals("press") && !armed)
				{
					// Two presses within 0.25 seconds arm the bomb. For example, a press at 10.0
					// records the time, and a press at 10.2 gives 0.2 < 0.25 and arms it; any
					// slower press just records a new time.
					if (Engine.elapsedTime - lastPressTime < 0.25f)
					{
						final GameBoard gameBoard = GameBoard.getInstance();
						if (gameBoard.activeTutorial != null)
						{
							// In a tutorial, a no_defuse tag swallows the double press without
							// arming the bomb.
							if (hasTag("no_defuse"))
							{
								event.consume();
								return;
							}
						}

						removeChildByName("CSparkle");
						lastPressTime = -1.0f;

						//~ We no longer need to shine
						if (shineNode != null)
						{
							shineNode.invisible = true;
						}

						//~ Time to defuse this bomb
						defusing = true;
						//~ We're now armed
						armed = true;

						behavior.draggable = false;

						//~ Make sure the lifetimer stops while the bomb is
						//    brought up for defusing
						lifeTimer.active = false;

						//~ Lock the board down while the bomb is being defused
						gameBoard.pauseSwaps();
						gameBoard.inTutorial = true;
						gameBoard.freezeNonBombs();

						returnX = position.getX();
						returnY = position.getY();

						// Any running glide is stopped and dropped so it cannot pull the bomb
						// while it is lifted.
						if (position.tween != null)
						{
							position.tween.stop();
						}
						position.tween = null;
						if (position.tween != null)
						{
							position.tween.stop();
						}
						position.tween = null;
						// Off the board, its board-local limits and the spring home to its cell
						// would hold the bomb away from the board's centre.
						position.xLimit = position.yLimit = null;
						springStrength = 0;

						// bring bomb to the top
						float[] pos = position.getWorldXY();
						position.tweenTo(pos[0], pos[1], 99.0f, 0.0f, Easing.CONSTANT);
						disposeOnRemove = false;
						((DrawableObject)parent).unembed(this);
						Engine.activeLayer.add(this);
						// A 0.5-second glide to the board's position; arriving there starts
						// show_inside.
						position.tweenTo(
							gameBoard.position.getX(),
							gameBoard.position.getY(),
							99.0f, 0.5f, Easing.EASEOUT);
						addTrigger(new Trigger("show_inside",
							new Event(this, EventType.GAME, "reached_target_location"),
							new Event(this, EventType.GAME, "show_inside"),
							TriggerScope.LOCAL));
					}
					else
					{
						lastPressTime = Engine.elapsedTime;
					}
				}

				//~ Make the shine glow a little, if appropriate
				if (event.source == this && event.message.equals("rollover"))
				{
					if (shineNode != null)
					{
						shineNode.color.tween.loopMode = LoopMode.REVERSE;
						shineNode.color.tween.play();
					}
				}
				else if (event.source == this && event.message.equals("rollout"))
				{
					//~ When we leave, make sure we don't get any glowier
					if (shineNode != null)
					{
						// wait till loop cycle finishes and then stop
						shineNode.color.tween.loopMode = LoopMode.NONE;
					}
				}
			}
		}

		// Consumed events stop here; all others fall through to BoardObject.
		if (event.isConsumed())
		{
			return;
		}

		super.handleMessage(event);
	}

	@Override
	public final void init()
	{
		// The initialized guard keeps repeated init calls from adding this bomb as a GAME listener
		// more than once.
		if (!initialized)
		{
			super.init();

			Event.addListener(this, EventType.GAME);
		}
	}

	@Override
	public final void step(float dt)
	{
		super.step(dt);

		// Digits, flash pulse, digit pop-offs and shakes run only while the bomb is neither
		// defused nor frozen.
		if (!defused && !countdownFrozen)
		{
			updateDigits();

			float remaining = lifeTimer.getValue();

			// The pulse speeds up as time runs out: below 1 it uses 0.70, below 10 it uses 0.37,
			// below 15 it uses 0.21, below 20 it uses 0.11, and otherwise there is no pulse.
			// Outside endless mode the timer starts at 6 or less, so the pulse always runs.
			if (remaining < 1.0f)
			{
				if (pulseRate != 0.70f)
				{
					pulseRate = 0.70f;
				}
			}
			else if (remaining < 10.0f)
			{
				if (pulseRate != 0.37f)
				{
					pulseRate = 0.37f;
				}
			}
			else if (remaining < 15.0f)
			{
				if (pulseRate != 0.21f)
				{
					pulseRate = 0.21f;
				}
			}
			else if (remaining < 20.0f)
			{
				pulseRate = 0.11f;
			}
			else
			{
				pulseRate = 0.0f;
			}

			if (pulseRate != 0.0f)
			{
				// For example, at rate 0.37 the phase advances 18.5 radians a second, and alpha
				// swings between 0 and 0.5. When the rate is 0, alpha keeps its last value.
				pulsePhase += pulseRate * dt * 50.0f;
				flashNode.color.alpha = 0.5f * ((float)Math.sin(pulsePhase) * 0.5f + 0.5f);
			}

			// in endless mode, show the digits popping off every ten seconds
			if (GameController.gameMode == GameMode.ENDLESS  && !armed
				&& remaining <= digitThreshold)
			{
				spawnDigitEffect();
				digitThreshold -= 10;
			}

			if (!timeUp && !GameBoard.editMode && !stalled)
			{
				shakeCountdown -= dt;

				// The first shake comes 10 seconds in. After that the later ifs overwrite the
				// earlier ones, so the lowest matching band wins: for example, an endless bomb at
				// 25 shakes every 2.5 seconds. Above the top band the interval stays at 10.
				if (shakeCountdown <= 0.0f)
				{
					if (GameController.gameMode == GameMode.ENDLESS)
					{
						if (remaining <= 40.0f)
						{
							shakeInterval = 5.0f;
						}
						if (remaining <= 30.0f)
						{
							shakeInterval = 2.5f;
						}
						if (remaining <= 20.0f)
						{
							shakeInterval = 1.0f;
						}
						if (remaining <= 10.0f)
						{
							shakeInterval = 0.5f;
						}
					}
					else
					{
						if (remaining <= 4.0f)
						{
							shakeInterval = 5.0f;
						}
						if (remaining <= 3.0f)
						{
							shakeInterval = 2.5f;
						}
						if (remaining <= 2.0f)
						{
							shakeInterval = 1.0f;
						}
						if (remaining <= 1.0f)
						{
							shakeInterval = 0.5f;
						}
					}
					shakeCountdown = shakeInterval;

					float scaleIntensity = 8.0f;
					// While armed and zoomed to 9.8958, the intensity drops to 8 / 9.8958 ≈ 0.81.
					if (armed)
					{
						//~ If we're armed, then make our intensity scale with us
						scaleIntensity /= scale.getX();
					}
					// Only one shake runs at a time. Each one lives 0.25 seconds on its own timer
					// and then kills itself.
					removeChildByName("timeshake");
					ScalePulse pulser = new ScalePulse("timeshake", scaleIntensity);

					ValueNode pulseTimer = new ValueNode("hp", 0.25f, Limit.obtain(0.0f, 0.25f));
					pulseTimer.setDelta(-1.0f);
					pulser.addChild(pulseTimer);
					pulser.addTrigger(new Trigger("kill",
						new Event(pulser, EventType.GAME, "hp_minimum_value_reached"),
						new Event(pulser, EventType.GAME, "kill"), TriggerScope.LOCAL));
					addChild(pulser);

					// play timer sound
					SoundInstance.play(SoundInstance.create("timer", Asset.load("snd/sfx/timer")));
				}
			}
		}
		else
		{
			// The isSettled check starts the fade once instead of restarting it every frame.
			if (flashNode.color.alpha != 0.0f && flashNode.color.isSettled())
			{
				// hide the flash when the bomb is defused or frozen
				flashNode.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.5f, Easing.CONSTANT);
			}
		}

		if (lifeTimer.getValue() <= 0.0f)
		{
			timeUp = true;
		}

		if (timeUp)
		{
			// Each frame the origin gets a new random offset scaled by 8 on both axes, which
			// shakes the bomb once time is up.
			origin.set(MathUtil.randomBalanced() * 8.0f, MathUtil.randomBalanced() * 8.0f, 0.0f);
		}
	}

	@Override
	public final void markFinished()
	{
		super.markFinished();

		// Outside endless mode, each finished move costs the bomb a tick and pops the digits. A
		// frozen bomb keeps its time.
		if (GameController.gameMode != GameMode.ENDLESS && !countdownFrozen)
		{
			lifeTimer.decrement();

			spawnDigitEffect();
		}
	}

	@Override
	public final void stop()
	{
		// play bomb sound
		SoundInstance.play(SoundInstance.create("explosion", Asset.load("snd/sfx/explosion1")));

		// The explosion goes on the active layer at the bomb's world position, one depth unit
		// above the parent, with a random rotation. It kills itself when its animation stops.
		float[] pos = position.getWorldXY();
		DrawableObject explodeNode = DrawableObject.obtain("explosion");
		explodeNode.sprite.setAsset(Asset.load("gfx/special/explosion"));
		explodeNode.position.set(pos[0], pos[1], ((DrawableObject)parent).position.getWorldDepth() + 1.0f);
		explodeNode.rotation.setAngle(MathUtil.randomBalanced() * (float)Math.PI);
		explodeNode.addTrigger(new Trigger("kill",
			new Event(explodeNode, EventType.GAME, "animation_stop"),
			new Event(explodeNode, EventType.GAME, "kill"), TriggerScope.LOCAL));
		Engine.activeLayer.add(explodeNode);

		if (GameController.gameMode == GameMode.ENDLESS)
		{
			// In endless mode, time left on the clock counts as a defuse: the score target rises
			// by the bomb's offset from BOMB times 3000 (6000 for offset 2), and the board is told
			// bomb_defused_ plus that offset.
			if (lifeTimer.getValue() > 0.0f)
			{
				//~ Defused
				int level = objectType.getValue() - ObjectType.BOMB.getValue();
				ParBoxScreen.getInstance().scoreMeter.setTargetValue(
					level * 3000 + ParBoxScreen.getInstance().scoreMeter.getTargetValue());

				GameBoard.getInstance().handleMessage(new Event(this, EventType.GAME, "bomb_defused_" + level));
			}
		}
	}
}
