/*
 * A game-board star that shows a colour from VIOLET to RED or is colourless, picks its art set
 * from the colourblind and smile settings, and plays effects when it changes colour or shatters.
 * The first constructor fills a static pool of fragment templates, which stop() later copies into
 * debris. Colour changes go through stepColorDown, stepColorUp, changeColor or setColorless: each
 * sets objectType and slideState, then calls playColorFlash. The flash's triggers emit
 * change_to_color_instantly and done_changing_color, the two game messages handleMessage answers
 * with setColor and the settled flag. In endless mode stop() also feeds the score and time or
 * panic meters and sends beam particles that charge SpecialBar.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BezierCurve;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Spline;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.Tween;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.ValueSet;
import com.dranotec.bolt.Vec3;
import java.util.ArrayList;

public final class Star extends BoardObject {
	/**
	 * Shared by every Star and filled only by the first constructor. It holds blocks of eight
	 * templates in the loop's order VIOLET, BLUE, GREEN, YELLOW, ORANGE, RED, COLORLESS, so entry
	 * 8b+i is fragment i of block b. stop() copies entries and never changes them.
	 */
	public static ArrayList fragments = null;
	private final int resetTime;
	private final float speed;
	/**
	 * CHANGING_COLOR marks a flash in progress. playSound and the done_changing_color handler both
	 * look at it before they reset it to NORMAL.
	 */
	protected SlideState slideState;
	/**
	 * False from the start of a colour change until the flash sends done_changing_color.
	 */
	public boolean colorSettled;
	/**
	 * The pulsing glow drawn behind the star. It stays null on Android, so every use checks for
	 * null first.
	 */
	public DrawableObject shine;
	private int timer;
	
	public Star (ObjectType type) {
		super ("star");
		resetTime = 60;
		speed = 6.25f;
		// Lazy one-time build. Later stars reuse the same 56 templates and skip the asset loads.
		if (fragments == null) {
			// create image pool
			fragments = new ArrayList ();
			ObjectType T;
			// Each pass picks the type for one block of eight. The switch fixes the block order
			// that the base index in stop() depends on.
			for (int j = 0; j < 7; ++j) {
				T = ObjectType.VIOLET;
				switch (j) {
				case 0: T = ObjectType.VIOLET; break;
				case 1: T = ObjectType.BLUE; break;
				case 2: T = ObjectType.GREEN; break;
				case 3: T = ObjectType.YELLOW; break;
				case 4: T = ObjectType.ORANGE; break;
				case 5: T = ObjectType.RED; break;
				case 6: T = ObjectType.COLORLESS; break;
				}
				if (j == 6) j = 15;
				for (int i = 0; i < 8; ++i) {
					DrawableObject obj = DrawableObject.obtain ("part");
					if (T == ObjectType.RED)
						obj.sprite.setAsset (Asset.load ("gfx/stars/fragments/red/fragment" + i));
					else if (T == ObjectType.ORANGE)
						obj.sprite.setAsset (Asset.load ("gfx/stars/fragments/orange/fragment" + i));
					else if (T == ObjectType.YELLOW)
						obj.sprite.setAsset (Asset.load ("gfx/stars/fragments/yellow/fragment" + i));
					else if (T == ObjectType.GREEN)
						obj.sprite.setAsset (Asset.load ("gfx/stars/fragments/green/fragment" + i));
					else if (T == ObjectType.BLUE)
						obj.sprite.setAsset (Asset.load ("gfx/stars/fragments/blue/fragment" + i));
					else if (T == ObjectType.VIOLET)
						obj.sprite.setAsset (Asset.load ("gfx/stars/fragments/violet/fragment" + i));
					else if (T == ObjectType.COLORLESS)
						obj.sprite.setAsset (Asset.load ("gfx/stars/fragments/gray/fragment" + i));
					// Fragment sprites are frozen here. stop() picks a frame only for fragment 7,
					// through stopAtFrame on each copy.
					obj.sprite.currentSprite.stop(); obj.sprite.currentSprite.advanceOnDraw = false;
					// Fragments 0 to 6 of a coloured block get a tint. Colourless ones keep the
					// default colour. Fragment 7 of every block is drawn four times larger instead
					// of being tinted.
					if (i < 7) {
						if (T == ObjectType.RED)
							obj.color.set (1f, 0.8f, 0.8f, 1f);
						if (T == ObjectType.ORANGE)
							obj.color.set (0.9f, 0.9f, 0.6f, 1f);
						if (T == ObjectType.YELLOW)
							obj.color.set (1f, 1f, 0.6f, 1f);
						if (T == ObjectType.GREEN)
							obj.color.set (0.7f, 0.8f, 0.6f, 1f);
						if (T == ObjectType.BLUE)
							obj.color.set (0.8f, 0.8f, 0.9f, 1f);
						if (T == ObjectType.VIOLET)
							obj.color.set (0.9f, 0.7f, 0.9f, 1f);
					} else {
						obj.scale.set (4f, 4f);
					}
					obj.boundsFixed = true;
					obj.registerByName = false;
					obj.drawingSubtree = true;
					fragments.add (obj);
				}
			}
		}
		objectType = type;
		slideState = SlideState.NORMAL;
		cullChildren = false;
		cleared = true;
		boolean cb = false;
		boolean sm = false;
		// Here a mode is on only when the setting is exactly "True".
		if (Engine.settings.getData ("colorblind_mode").equals ("True"))
			cb = true;
		if (Engine.settings.getData ("smile_mode").equals ("True"))
			sm = true;
		// Colourblind wins over smile mode. Whatever the art set, the keys stay
		// "gfx/stars/star_<colour>", so setCurrentSprite, applyTextures and the flash's "_white"
		// path all work the same way in every mode.
		if (!cb) {
		if (!sm) {
		sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_red"));
		sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_orange"));
		sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_yellow"));
		sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_green"));
		sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_blue"));
		sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_violet"));
		sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_colorless"));
		} else {
		sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/sm/red"));
		sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/sm/orange"));
		sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/sm/yellow"));
		sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/sm/green"));
		sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/sm/blue"));
		sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/sm/violet"));
		sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/sm/colorless"));
		}
		} else {
		sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_red_cb"));
		sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_orange_cb"));
		sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_yellow_cb"));
		sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_green_cb"));
		sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_blue_cb"));
		sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_violet_cb"));
		sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_colorless_cb"));
		}
		switch (type) {
		case VIOLET:		sprite.setCurrentSprite ("gfx/stars/star_violet");		break;
		case BLUE:		sprite.setCurrentSprite ("gfx/stars/star_blue");		break;
		case GREEN:		sprite.setCurrentSprite ("gfx/stars/star_green");		break;
		case YELLOW:		sprite.setCurrentSprite ("gfx/stars/star_yellow");		break;
		case ORANGE:		sprite.setCurrentSprite ("gfx/stars/star_orange");		break;
		case RED:		sprite.setCurrentSprite ("gfx/stars/star_red");		break;
		case COLORLESS:		sprite.setCurrentSprite ("gfx/stars/star_colorless");	break;
		}
		setSize (106.2f, 106.2f);
		colorSettled = true;
		// backdrop glow effect
		if (Engine.platformType != Platform.ANDROID) {
			// The glow is built only off Android. Its keys mirror the star's keys, so both can
			// switch together by key name.
			shine = DrawableObject.obtain ("star_shine");
			if (!cb) {
			if (!sm) {
			shine.sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_red_shine"));
			shine.sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_orange_shine"));
			shine.sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_yellow_shine"));
			shine.sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_green_shine"));
			shine.sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_blue_shine"));
			shine.sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_violet_shine"));
			shine.sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_alpha"));
			} else {
			shine.sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/sm/shine"));
			}
			} else {
			shine.sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_alpha"));
			}
			// Starts the glow on the same colour key as the star.
			shine.sprite.setCurrentSprite (sprite.currentSprite.name);
			shine.color.alpha = 0.0f;
			shine.position.set (0f, 0f, 20f); // draw behind block
			// The alpha rises from 0 to 0.8 and back to 0 over 0.55 seconds. The tween starts
			// playing right away and repeats in REVERSE mode until a rollout sets the loop mode to
			// NONE.
			Spline spa = new Spline ();
			spa.addPoint (new ValueSet (new float[] { 1f, 1f, 1f, 0f }));
			spa.addPoint (new ValueSet (new float[] { 1f, 1f, 1f, 0.8f }));
			spa.addPoint (new ValueSet (new float[] { 1f, 1f, 1f, 0f }));
			shine.color.tween.setTrack (spa, 0.55f, Easing.CONSTANT);
			shine.color.tween.play ();
			shine.color.tween.loopMode = LoopMode.REVERSE;
			embed (shine);
		} else shine = null;
		timer = resetTime;
	}

	/**
	 * Embeds a white overlay that fades in over 0.75 seconds and then fades out over 0.75 seconds.
	 * At the peak it makes the star switch to objectType and shows the second sprite, and at the
	 * end it reports done_changing_color and removes itself. Callers must set objectType to the
	 * new colour before calling.
	 */
	private void playColorFlash () {
		Trigger trig;
		DrawableObject flash = DrawableObject.obtain ("flash");
		// Here any setting value other than "False" turns a mode on. In smile mode only the shine
		// asset is set, and no "second" sprite is added.
		if (!Engine.settings.getData ("smile_mode").equals ("False")) {
		flash.sprite.setAsset (Asset.load ("gfx/stars/sm/shine"));
		} else {
		if (Engine.settings.getData ("colorblind_mode").equals ("False")) {
		// Builds the white path from the key, e.g. "gfx/stars/star_blue" gives
		// "gfx/stars/star_blue_white". This is still the old colour, since the sprites have not
		// switched yet. The "second" sprite comes from objectType, which callers set to the new colour
		// before calling.
		if (!sprite.currentSprite.name.equals ("gfx/stars/star_colorless")) {
		flash.sprite.setAsset (Asset.load (sprite.currentSprite.name + "_white"));
		} else {
		flash.sprite.setAsset (Asset.load ("gfx/stars/star_white"));
		}
		// For example, objectType GREEN loads "gfx/stars/star_green_white" as the sprite that
		// show_sprite switches to at the peak.
		if (objectType != ObjectType.COLORLESS) {
		flash.sprite.addSprite ("second", Asset.load ("gfx/stars/star_" + objectType.toString ().toLowerCase () + "_white"));
		} else {
		flash.sprite.addSprite ("second", Asset.load ("gfx/stars/star_white"));
		}
		} else {
		flash.sprite.setAsset (Asset.load ("gfx/stars/star_white"));
		flash.sprite.addSprite ("second", Asset.load ("gfx/stars/star_white"));
		}
		}
		flash.position.set (0f, 0f, 10f);
		flash.color.set (1f, 1f, 1f, 0f);
		// The overlay starts fully transparent, and reaching full white fires the
		// reached_target_color event that the fadeout trigger listens for.
		flash.color.tweenTo (1f, 1f, 1f, 1f, 0.75f, Easing.EASEOUT);
		// Runs at the first colour target. It starts the fade-out, sends the new type in the
		// change_to_color_instantly message that handleMessage passes to setColor, shows the new
		// colour's white art, and arms the kill trigger.
		trig = new Trigger ("fadeout", new Event (flash, EventType.GAME, "reached_target_color"),
				new Event [] {
					new Event (flash, EventType.GAME, "color.tweenTo", new Object [] { 1f, 1f, 1f, 0f, 0.75f, Easing.CONSTANT }),
					new Event (flash, EventType.GAME, "change_to_color_instantly", objectType),
					new Event (flash, EventType.GAME, "show_sprite", "second"),
					new Event (flash, EventType.GAME, "enable_trigger", "kill")
				}, TriggerScope.LOCAL);
		trig.handlePolicy = HandlePolicy.CATCH;
		trig.finishPolicy = FinishPolicy.TOGGLE;
		flash.addTrigger (trig);
		trig = new Trigger ("kill", new Event (flash, EventType.GAME, "reached_target_color"),
				new Event [] {
					new Event (flash, EventType.GAME, "done_changing_color"),
					new Event (flash, EventType.GAME, "kill")
				}, TriggerScope.LOCAL);
		// Kept disabled so the end of the fade-in cannot kill the overlay. Only the fadeout
		// trigger's enable_trigger arms it, so it fires when the fade-out reaches alpha 0.
		trig.enabled = false;
		flash.addTrigger (trig);
		embed (flash);
	}
	/**
	 * Before the inherited behaviour, a star that was in SLIDE_REACTING is removed from the board
	 * at its column and row.
	 */
	@Override
	protected final void playSound () {
		if (slideState == SlideState.SLIDE_REACTING) {
			GameBoard.getInstance().removeAt (column, row);
		}
		// A running colour change keeps CHANGING_COLOR, so only done_changing_color from the flash
		// ends it.
		if (slideState != SlideState.CHANGING_COLOR)
			slideState = SlideState.NORMAL;
		super.playSound ();
	}

	/**
	 * Moves one step toward RED; RED and colourless stars stay as they are. objectType is set before
	 * the flash so the flash can load the new colour's art.
	 */
	public final void stepColorDown () {
		if (objectType == ObjectType.COLORLESS) return;
		if (objectType.getValue () < ObjectType.RED.getValue ()) {
			// colorSettled and slideState stay at these values until the flash's kill trigger
			// sends done_changing_color.
			slideState= SlideState.CHANGING_COLOR;
			objectType = objectType.next ();
			colorSettled = false;
			playColorFlash ();
		}
	}
	/**
	 * The mirror of stepColorDown: it moves one step toward VIOLET with previous(). VIOLET and
	 * colourless stars are left unchanged and get no flash.
	 */
	public final void stepColorUp () {
		if (objectType == ObjectType.COLORLESS) return;
		if (objectType.getValue () > ObjectType.VIOLET.getValue ()) {
			slideState = SlideState.CHANGING_COLOR;
			objectType = objectType.previous ();
			colorSettled = false;
			playColorFlash ();
		}
	}
	/**
	 * This always runs, even on a star that is already colourless, so the flash plays again.
	 */
	public final void setColorless () {
		slideState = SlideState.CHANGING_COLOR;
		objectType = ObjectType.COLORLESS;
		colorSettled = false;
		playColorFlash ();
	}
	@Override
	public final void handleMessage (Event event) {
		if (event.type == EventType.GUI && event.source == this) {
			event.stop ();
			if (event.message.equals ("mouseup")) {
				slideState = SlideState.NORMAL;
			} else if (event.message.equals ("rollover")) {
				if (shine != null && state != ObjectState.FALLING) {
					shine.color.tween.loopMode = LoopMode.REVERSE;
					shine.color.tween.play ();
				}
			} else if (event.message.equals ("rollout")) {
				if (shine != null)
					shine.color.tween.loopMode = LoopMode.NONE;
			} else if (event.message.equals ("mousedown_right")) {
				event.consume ();
			}
		}
		if (event.type == EventType.GAME) {
			// This ends a colour change that one of the colour methods started. It sets slideState
			// back to NORMAL only if no other state replaced CHANGING_COLOR in the meantime.
			if (event.message.equals ("done_changing_color")) {
				colorSettled = true;
				if (slideState == SlideState.CHANGING_COLOR)
					slideState = SlideState.NORMAL;
				event.consume ();
			} else if (event.message.equals ("change_to_color_instantly")) {
				setColor ((ObjectType)event.data);
				event.consume ();
			}
		}
		super.handleMessage (event);
	}
	/**
	 * Switches the sprite at once, with no flash and no change to slideState or colorSettled. The
	 * glow follows the same key.
	 */
	public final void setColor (ObjectType type) {
		// Any type outside VIOLET to RED, other than COLORLESS, is ignored, and objectType and the
		// sprites stay unchanged.
		if ((type.getValue () <= ObjectType.RED.getValue () && type.getValue () >= ObjectType.VIOLET.getValue ())
		         || (type == ObjectType.COLORLESS)) {
		this.objectType = type;
		switch (type) {
		case VIOLET:		sprite.setCurrentSprite ("gfx/stars/star_violet");		break;
		case BLUE:		sprite.setCurrentSprite ("gfx/stars/star_blue");		break;
		case GREEN:		sprite.setCurrentSprite ("gfx/stars/star_green");		break;
		case YELLOW:		sprite.setCurrentSprite ("gfx/stars/star_yellow");		break;
		case ORANGE:		sprite.setCurrentSprite ("gfx/stars/star_orange");		break;
		case RED:		sprite.setCurrentSprite ("gfx/stars/star_red");		break;
		case COLORLESS:		sprite.setCurrentSprite ("gfx/stars/star_colorless");	break;
		}
		if (shine != null)
			shine.sprite.setCurrentSprite (sprite.currentSprite.name);
		}
	}
	/**
	 * Rebuilds both sprite maps for a new art set, with cb taking precedence over sm as in the
	 * constructor. The current key is saved first and selected again afterwards, so the star keeps
	 * its colour.
	 */
	public final void applyTextures (boolean cb, boolean sm) {
		// clear() drops the current sprite, so its key has to be read before the map is rebuilt.
		String pn = sprite.currentSprite.name;
		// color map
		sprite.clear ();
		if (!cb) {
		if (!sm) {
		sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_red"));
		sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_orange"));
		sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_yellow"));
		sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_green"));
		sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_blue"));
		sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_violet"));
		sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_colorless"));
		} else {
		sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/sm/red"));
		sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/sm/orange"));
		sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/sm/yellow"));
		sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/sm/green"));
		sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/sm/blue"));
		sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/sm/violet"));
		sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/sm/colorless"));
		}
		} else {
		sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_red_cb"));
		sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_orange_cb"));
		sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_yellow_cb"));
		sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_green_cb"));
		sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_blue_cb"));
		sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_violet_cb"));
		sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_colorless_cb"));
		}
		sprite.setCurrentSprite (pn);
		if (shine != null) {
			// shine map
			shine.sprite.clear ();
			if (!cb) {
			if (!sm) {
			shine.sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_red_shine"));
			shine.sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_orange_shine"));
			shine.sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_yellow_shine"));
			shine.sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_green_shine"));
			shine.sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_blue_shine"));
			shine.sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_violet_shine"));
			shine.sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_alpha"));
			} else {
			shine.sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/sm/shine"));
			shine.sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/sm/shine"));
			}
			} else {
			shine.sprite.addSprite ("gfx/stars/star_red", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_orange", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_yellow", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_green", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_blue", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_violet", Asset.load ("gfx/stars/star_alpha"));
			shine.sprite.addSprite ("gfx/stars/star_colorless", Asset.load ("gfx/stars/star_alpha"));
			}
			shine.sprite.setCurrentSprite (sprite.currentSprite.name);
			}
	}
	/**
	 * Like the step methods, but it jumps straight to any colour from VIOLET to RED. It plays the
	 * flash even when type equals the current colour.
	 */
	public final void changeColor (ObjectType type) {
		// only real colours here; see setColorless
		if (type == ObjectType.COLORLESS) return;
		if (type.getValue () <= ObjectType.RED.getValue () && type.getValue () >= ObjectType.VIOLET.getValue ()) {
			slideState = SlideState.CHANGING_COLOR;
			objectType = type;
			colorSettled = false;
			playColorFlash ();
		}
	}
	/**
	 * Sends three particles along curved paths from the star to this colour's slot on SpecialBar.
	 * Each arrival sends add_energy with the colour's value. Nothing is sent if the slot is
	 * already charged or the star is colourless.
	 */
	public final void emitBeamParticles (float xdepth) {
		int count = 3;
		SpecialBar bar = SpecialBar.getInstance ();
		float [] p1 = null;
		Asset beam = null;
		// SpecialBar slots are indexed 0 for VIOLET up to 5 for RED, and each slot is used both
		// for the charged check and as the target position.
		if (objectType == ObjectType.RED) {
			if (bar.isCharged (5)) return;
			beam = Asset.load ("gfx/special/beam/red/beam_particle");
			p1 = bar.getGlowPosition (5);
		} else if (objectType == ObjectType.ORANGE) {
			if (bar.isCharged (4)) return;
			beam = Asset.load ("gfx/special/beam/orange/beam_particle");
			p1 = bar.getGlowPosition (4);
		} else if (objectType == ObjectType.YELLOW) {
			if (bar.isCharged (3)) return;
			beam = Asset.load ("gfx/special/beam/yellow/beam_particle");
			p1 = bar.getGlowPosition (3);
		} else if (objectType == ObjectType.GREEN) {
			if (bar.isCharged (2)) return;
			beam = Asset.load ("gfx/special/beam/green/beam_particle");
			p1 = bar.getGlowPosition (2);
		} else if (objectType == ObjectType.BLUE) {
			if (bar.isCharged (1)) return;
			beam = Asset.load ("gfx/special/beam/blue/beam_particle");
			p1 = bar.getGlowPosition (1);
		} else if (objectType == ObjectType.VIOLET) {
			if (bar.isCharged (0)) return;
			beam = Asset.load ("gfx/special/beam/violet/beam_particle");
			p1 = bar.getGlowPosition (0);
		} else {
			return;
		}
		float [] p0 = position.getWorldXY ();
		// One unit in front of the bar's z, used for the whole flight.
		float depth = bar.position.getZ () + 1f;
		for (int i = 0; i < count; ++i) {
			// create a new particle
			if (i > 0) xdepth = 0f;
			DrawableObject part = DrawableObject.obtain ("part");
			part.sprite.setAsset (beam);
			part.position.set (p0 [0], p0 [1], depth);
			part.scale.set (0.75f, 0.75f);
			part.boundsFixed = true;
			part.registerByName = false;
			Engine.activeLayer.add (part);
			// create bezier curve for particle
			BezierCurve bc = new BezierCurve (p0, p1, new float [] { // create midpoint control
					p0 [0] - ((p1 [0] - p0 [0]) * 0.5f) + (MathUtil.randomBalanced () * 450.0f),
					p0 [1] - ((p1 [1] - p0 [1]) * 0.5f) + (MathUtil.randomBalanced () * 450.0f),
				}, p1, 120);
			// The curve's control point is p0 - (p1 - p0) * 0.5 plus random offsets scaled by 450.
			// For p0 (100, 100) and p1 (500, 300) that gives (-100, 0) before the offsets, so the
			// particle first swings away from the bar and then turns toward it. The sampled curve
			// points become the position spline.
			Spline xs = new Spline ();
			for (Vec3 v : bc.points)
				xs.addPoint (new ValueSet (new float [] { v.getX (), v.getY (), depth }));
			part.position.tween = new Tween ();
			// Because Math.random() is in [0, 1), the flight lasts at least 0.7 and under 0.9
			// seconds. The scale tween below reuses this duration so the shrinking ends on
			// arrival.
			part.position.tween.setTrack (xs, 0.7f + (float)(Math.random ()) * 0.2f, Easing.EASEIN);
			// make the image smaller as it nears its destination
			part.scale.tweenTo (0.25f, 0.25f, part.position.tween.duration, Easing.EASEIN);
			// pop, then fade out
			float pop = 1.25f + (float) Math.random () * 0.1f;
			// Fires when the shrink to 0.25 finishes, which is on arrival. It pops the scale to
			// between 1.25 and 1.35, fades the particle out over 0.25 seconds, and arms kill.
			Trigger trig = new Trigger ("expand", new Event (part, EventType.GAME, "reached_target_scale"),
					new Event [] {
						new Event (part, EventType.GAME, "scale.tweenTo", new Object [] { pop, pop, 0.25f, Easing.HERMITE }),
						new Event (part, EventType.GAME, "color.tweenTo", new Object [] { 1f, 1f, 1f, 0f, 0.25f, Easing.CONSTANT }),
						new Event (part, EventType.GAME, "enable_trigger", "kill")
					}, TriggerScope.LOCAL);
			trig.finishPolicy = FinishPolicy.TOGGLE;
			part.addTrigger (trig);
			// Disabled until expand arms it, so it fires on the end of the fade. It credits the
			// bar and then removes the particle.
			trig = new Trigger ("kill", new Event (part, EventType.GAME, "reached_target_color"),
					new Event [] {
						new Event (SpecialBar.getInstance(), EventType.GAME, "add_energy", new Object [] { objectType.getValue (), xdepth }),
						new Event (part, EventType.GAME, "kill")
					}, TriggerScope.TARGET);
			trig.enabled = false;
			part.addTrigger (trig);
			// In non-endless tutorial levels, each particle also listens for a global
			// tutorial_kill so the tutorial can remove particles while they are still flying.
			if (GameController.gameMode != GameMode.ENDLESS)
			if (GameController.currentLevelSet.category == Difficulty.TUTORIAL) {
				part.addTrigger (new Trigger ("tutorial_kill", new Event (null, EventType.GAME, "tutorial_kill"),
						new Event (part, EventType.GAME, "kill"), TriggerScope.LOCAL));
				Event.addListener (part, EventType.GAME);
			}
		}
	}
	/**
	 * Shatter effects. The glass sound starts only if no glass sound is already playing, and
	 * star_shatter plays every time. In endless mode the meters are updated and beam particles
	 * sent, and debris copies from the fragment pool are thrown out.
	 */
	@Override
	public final void stop () {
		if (!SoundInstance.isPlaying ("glass")) {
		if (MathUtil.coinFlip ())
			SoundInstance.play (SoundInstance.create ("glass", Asset.load ("snd/sfx/glass1")));
			else
				SoundInstance.play (SoundInstance.create ("glass", Asset.load ("snd/sfx/glass2")));
		}
		SoundInstance.play (SoundInstance.create ("star_shatter", Asset.load ("snd/sfx/star_shatter")));
		if (GameController.gameMode == GameMode.ENDLESS) {
			ParBoxScreen bs = ParBoxScreen.getInstance ();
			// Chain length capped at 9. For example, a chain of 4 adds 200 to the score target,
			// and any chain of 9 or more adds 450.
			float pt = ActionHistory.currentChainLength ();
			if (pt > 9.0f) pt = 9.0f;
			bs.scoreMeter.setTargetValue (bs.scoreMeter.getTargetValue () + (int)(50.0f * pt));
			// A fully opaque panic meter means time is added, 1.6 for a chain of 4. Otherwise the
			// panic meter goes down by the chain length.
			if (bs.panicMeter.color.alpha == 1.0f) {
				bs.timeMeter.setValue (bs.timeMeter.getValue () + (pt * 0.4f));
			} else {
				bs.panicMeter.setValue (bs.panicMeter.getValue () - (pt * 1.0f));
			}
			ParBoxScreen.getInstance ().meterGrowth = 0.7f;
			// Beam energy scales with the chain: a chain of 4 gives xdepth 0.06.
			if (objectType != ObjectType.COLORLESS)
				emitBeamParticles (pt * 0.015f);
		}
		int particleCount = 20;
		String spec = (String) Engine.settings.getData ("particle_amount");
		// Only the exact value "low" halves the debris to 10 pieces.
		if (spec.equals ("low")) particleCount = 10;
		float [] pos = this.position.getWorldXY ();
		float pos0 = pos [0];
		float pos1 = pos [1];
		DrawableObject host = Engine.activeLayer.getOrCreateLayer (32f);
		// A coloured star of value v uses entries 8v to 8v+7. Colourless uses block 6, entries 48
		// to 55, which the pool loop filled last.
		int base = (objectType != ObjectType.COLORLESS ? (objectType.getValue () * 8) : (6 * 8));
		// Holds every copy but the last, whose trigger later kills them all.
		DrawableObject objs [] = new DrawableObject [particleCount-1];
		for (int i = 0; i < particleCount; ++i) {
			// Pieces 0 to 7 use fragments 0 to 7, and pieces 8 and 9 reuse fragment 7. The pattern
			// repeats from piece 10, so with 20 pieces the large fragment 7 appears six times.
			int idx = (i % 10);
			if (idx > 7) idx = 7;
			DrawableObject obj = (DrawableObject) fragments.get (base + idx);
			// Each piece is a copy, so the velocities and frames set below never touch the shared
			// templates.
			obj = (DrawableObject)obj.createCopy ();
			if (idx == 7) obj.sprite.currentSprite.stopAtFrame (MathUtil.randomInt (0, 11));
			obj.position.set (pos0, pos1, 32f);
			// Sideways speed is a balanced random value scaled by 250. Vertical speed falls
			// between -250 and -750, and the child Y value of 2000 goes on the velocity node.
			float vx = (MathUtil.randomBalanced () * 250f);
			float vy = -250f - ((float) Math.random () * 500f);
			float vry = (MathUtil.randomBalanced () * 100.0f);
			obj.position.velocity.setXY (vx, vy);
			obj.position.velocity.setChildY (2000);
			obj.rotation.velocity.setX (vry);
			host.embed (obj);
			if (i == particleCount-1) {
				// the last fragment's lifetime kills the whole batch
				ValueNode life = new ValueNode ("life", 2.5f, Limit.obtain (0f, 2.5f));
				// life starts at 2.5 and falls with delta -1 until it hits its limit's minimum of
				// 0, which raises life_minimum_value_reached.
				life.setDelta (-1f);
				obj.addChild (life);
				// One kill event for each piece: the first particleCount-1 come from objs, and the
				// last is for this piece itself.
				Event evts [] = new Event [particleCount];
				for (int j = 0; j < particleCount-1; ++j)
					evts[j] = new Event (objs [j], EventType.GAME, "kill");
				evts [particleCount-1] = new Event (obj, EventType.GAME, "kill");
				obj.addTrigger (new Trigger ("kill", new Event (obj, EventType.GAME, "life_minimum_value_reached"),
					evts, TriggerScope.TARGET));
			} else {
				objs [i] = obj;
			}
		}
	}
}
