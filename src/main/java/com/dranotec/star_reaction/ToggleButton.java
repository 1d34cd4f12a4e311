package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.BoundingBoxNode;
import com.dranotec.bolt.ButtonNode;
import com.dranotec.bolt.Copyable;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.GameError;
import com.dranotec.bolt.Platform;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TagDataReader;
import com.dranotec.bolt.TextLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ToggleButton extends DrawableObject
{
	/**
	 * Shared by every ToggleButton: the button whose press animation is running. While it is set,
	 * presses on any button are swallowed. It is cleared when the animation ends, on an immediate
	 * toggle, by clearActive, on dispose, or when the active button reaches a target location
	 * while invisible.
	 */
	private static ToggleButton 
		activeButton = null;

	private ButtonStyle 
		currentState;

	/**
	 * -1 means not yet captured. setLabel records the text's first x scale here, so each relabel
	 * starts fitting from the authored size.
	 */
	private float
		textBaseScale = -1;

	/**
	 * Styles are keyed by ButtonStyle.name, so adding a style with an existing name replaces it.
	 */
	private HashMap 
		states = new HashMap();

	public boolean
		toggleable,			// Is this button a toggle button?
		toggleState,		// Used for toggle buttons.
		locked,				// Buttons can be locked so that the can't be pressed again, etc.
		refreshing;			// This is used for the refreshing state only.  You normally shouldn't set this.

	public List 
		linkedButtons;

	private boolean
		animating;

	public boolean
		resetOnPress;

	public int
		animationStyle;

	/**
	 * Registers the four built-in styles, each with its own copy of a preset colour so the styles
	 * never share one. currentState stays null until setState runs; init selects "default".
	 */
	public ToggleButton(String buttonName)
	{
		super(buttonName);

		ButtonStyle state;

		// Add the default state.
		state = new ButtonStyle(
			"default",
			(BoltColor)(BoxPresets.smallBlob.createCopy()),
			"TEXT",
			"snd/sfx/on",
			"snd/sfx/off");
		states.put(state.name, state);

		// Add the on state.
		state = new ButtonStyle(
			"on",
			(BoltColor)(BoxPresets.largeBlob.createCopy()),
			"On",
			"snd/sfx/on",
			"snd/sfx/off");
		states.put(state.name, state);

		// Add the off state.
		state = new ButtonStyle(
			"off",
			(BoltColor)(BoxPresets.smallBlob.createCopy()),
			"Off",
			"snd/sfx/on",
			"snd/sfx/off");
		states.put(state.name, state);

		// Add the disabled state.
		state = new ButtonStyle(
			"disabled",
			(BoltColor)(BoxPresets.cube.createCopy()),
			"Disabled",
			null,
			"snd/sfx/off");
		states.put(state.name, state);

		// We're not a toggle button by default.
		toggleable = false;
		
		// Initialize our state to the "on" position.
		toggleState = true;

		// Linked buttons aren't linked by default.
		// This is only useful for toggle buttons.
		linkedButtons = new ArrayList();

		// We don't automatically start out locked.
		locked = false;

		// We're not refreshing at this point in time.
		refreshing = false;

		// We're not animating yet.
		animating = false;

		// With resetOnPress, toggle waits until the scale animation finishes. Otherwise it runs as
		// soon as the press arrives.
		resetOnPress = true;

		// 0 to 3 pick the press animation in handleMessage. Any other value queues no animation
		// but still marks the button as animating.
		animationStyle = 0;

		setBackgroundColor((BoltColor)(BoxPresets.smallBlob.createCopy()));
	}

	@Override
	public void handleMessage(Event event)
	{
		// Only events sourced from this button are handled here. Anything left unconsumed falls
		// through to the superclass at the end.
		if(event.source == this)
		{
			if(event.message.equals("rollover"))
			{
				// Fade in the hover overlay.
				if(Engine.platformType != Platform.ANDROID)
				{
					findEmbedded("button_over").color.setWithTween(1, 1, 1, .35f);

					if
					(
						currentState.rolloverSound != null &&
						!locked &&
						!refreshing &&
						!animating
					)
					{
						SoundInstance sound = SoundInstance.create("sfx_rollover", Asset.load(currentState.rolloverSound));
						sound.pitch = .5f;
						SoundInstance.play(sound);
					}
				}

				// Locked buttons still redispatch the event, but already consumed, so the
				// superclass handler below skips it.
				if(locked) event.consume();

				Event.dispatch(event);
			}
			else if(event.message.equals("rollout"))
			{
				if(Engine.platformType != Platform.ANDROID) findEmbedded("button_over").color.setWithTween(1, 1, 1, 0);

				if(locked) event.consume();

				Event.dispatch(event);
			}
			else if(event.message.equals("press") && !event.isDispatched())
			{
				// Some button, possibly this one, is mid-press. Only one press animation may run
				// at a time.
				if(activeButton != null)
				{
					event.consume();
					return;
				}

				if(!animating)
				{
					if(!locked)
					{
						// Each style snaps to a start pose with zero duration, then eases back
						// over 0.6s. The reached_target_scale branch below ends the press.
						if(animationStyle == 0)
						{
							// Scale out the button.
							scale.tweenTo(.5f, 1, 0, Easing.CONSTANT);
							scale.tweenTo(1, 1, .6f, Easing.ELASTICOUT);

							// Nudge the button down, then spring back.
							origin.tweenTo(0, getBoundsHeight() / 3, 0, 0, Easing.CONSTANT);
							origin.tweenTo(0, 0, 0, .6f, Easing.ELASTICOUT);
						}
						else if(animationStyle == 1)
						{
							// Make the text invisible while we're scaling, if the press waits for the scale.
							findEmbedded("text").hidden = resetOnPress;

							scale.tweenTo(1, 1, .6f, Easing.CONSTANT);

							// A tenth of the width: on a 200 px wide button the text starts 20 px
							// to the right.
							findEmbedded("text").origin.tweenTo(getBoundsWidth() / 10, 0, 0, 0, Easing.CONSTANT);
							findEmbedded("text").origin.tweenTo(0, 0, 0, .6f, Easing.ELASTICOUT);
						}
						else if(animationStyle == 2)
						{
							scale.tweenTo(1, 1, .6f, Easing.CONSTANT);

							DrawableObject arrow = findEmbedded("arrow");
							arrow.origin.tweenTo(0, -arrow.getBoundsHeight(), 0, 0, Easing.CONSTANT);
							arrow.origin.tweenTo(0, 0, 0, .6f, Easing.ELASTICOUT);
						}
						else if(animationStyle == 3)
						{
							scale.tweenTo(1, 1, .6f, Easing.CONSTANT);

							DrawableObject arrow = findEmbedded("arrow");
							arrow.origin.tweenTo(0, arrow.getBoundsHeight(), 0, 0, Easing.CONSTANT);
							arrow.origin.tweenTo(0, 0, 0, .6f, Easing.ELASTICOUT);
						}

						// This is set even when animationStyle matched none of the branches.
						animating = true;
						activeButton = this;
					}

					if
					(
						currentState.pressSound != null &&
						!locked &&
						!refreshing
					)
					{
						SoundInstance.play(SoundInstance.create("sfx_press", Asset.load(currentState.pressSound)));
					}
					
					// Locked buttons never start an animation, and buttons without resetOnPress
					// don't wait for one, so both are released and toggled right away.
					if(!resetOnPress || locked) {
						animating = false;
						activeButton = null;
						
						toggle();
					}
				}

				// The incoming press is always consumed. Listeners learn of it through the new
				// "press" event that toggle dispatches.
				event.consume();
			}
			else if(event.message.equals("reached_target_scale"))
			{
				// Scale back if we're animating.
				if(animating)
				{
					// Only a press this button started may toggle it. Unrelated scale tweens are
					// ignored.
					animating = false;

					DrawableObject text = findEmbedded("text");
					if(text != null) text.hidden = false;

					if(resetOnPress) {
						activeButton = null;
						
						// Mark this button as being toggled.
						toggle();
					}

					event.consume();
				}
			}
			else if(event.message.equals("reached_target_location"))
			{
				// A button that turns invisible mid-press releases the shared lock here.
				if
				(
					activeButton == this &&
					invisible				
				)
				{
					activeButton = null;
				}
			}
		}

		if(!event.isConsumed()) super.handleMessage(event);
	}

	/**
	 * Flips on/off for toggleable buttons and highlights this one among its linked buttons, radio
	 * style. It resets the others to the small-blob colour before highlighting itself, so this
	 * button ends highlighted even if it is in the list. Then it dispatches a fresh "press"
	 * sourced from this button.
	 */
	private void toggle() {
		// Handle the toggle in the button stuff.
		if(toggleable) {
			toggleState = !toggleState;

			if(toggleState)
				setState("on");
			else
				setState("off");
		}

		// Do we have any linked buttons?
		if(linkedButtons.size() > 0) {
			// Set everything back to the default style.
			for(ToggleButton button : (List<ToggleButton>)linkedButtons)
				button.setBackgroundColor((BoltColor)(BoxPresets.smallBlob.createCopy()));

			// Only set this to ON.
			setBackgroundColor((BoltColor)(BoxPresets.largeBlob.createCopy()));
		}

		// Repeat the press event.
		Event.dispatch(new Event(this, EventType.GUI, "press"));
	}

	/**
	 * This only tints the "button_bg" child and does nothing when that child is absent. color must
	 * not be null.
	 */
	public final void setBackgroundColor(BoltColor color)
	{
		DrawableObject background = findEmbedded("button_bg");
		if(background != null) background.color.set(color.red, color.green, color.blue, color.alpha);
	}

	/**
	 * Unknown names are ignored. "on" and "off" also sync toggleState. "disabled" disables the
	 * CButton child, and every other style re-enables it, so a "CButton" child must exist.
	 */
	public final void setState(String newState)
	{
		ButtonStyle style = (ButtonStyle)(states.get(newState));
		if(style != null)
		{
			String s = style.name;
			
			if(s.equals("on"))
				toggleState = true;
			else if(s.equals("off"))
				toggleState = false;
			
			if(style.name.equals("disabled"))
			{
				ButtonNode button = (ButtonNode)(getChild("CButton"));
				button.disable();
			}
			else
			{
				ButtonNode button = (ButtonNode)(getChild("CButton"));
				button.enable();
			}

			// Set the background color of the button.
			setBackgroundColor(style.color);

			setLabel(style.label);

			// Tint the label with the style's text colour.
			DrawableObject text = findEmbedded("text");
			if(text != null) text.color.set(style.textColor.red, style.textColor.green, style.textColor.blue, style.textColor.alpha);

			// Set our state to the key.
			currentState = style;
		}
	}

	/**
	 * The new style is selected only when currentState is no longer a value in the map: before any
	 * state was set (null), or after the current style was replaced by name.
	 */
	public final void addState(ButtonStyle newState)
	{
		states.put(newState.name, newState);

		if(!states.containsValue(currentState))
		{
			setState(newState.name);
		}
	}

	/**
	 * Builds a style from the given parts and adds it as addState(ButtonStyle) does.
	 */
	public final void addState(String name, BoltColor color, String text, String pressSound, String rolloverSound)
	{
		addState(new ButtonStyle(name, color, text, pressSound, rolloverSound));
	}

	/**
	 * The "text" child that shows the label; null when the button has none.
	 */
	public final TextLabel getLabelNode()
	{
		return (TextLabel)findEmbedded("text");
	}

	public final ButtonStyle getState(String key)
	{
		return (ButtonStyle)(states.get(key));
	}

	/**
	 * This rewrites the text on every style, but the visible label changes only on the next
	 * setState.
	 */
	public final void setAllLabels(String label)
	{
		Iterator iter = states.entrySet().iterator();
		while(iter.hasNext())
		{
			ButtonStyle step = (ButtonStyle)(((Map.Entry)(iter.next())).getValue());

			step.label = label;
		}
	}

	public final ButtonStyle getCurrentState() { return currentState; }

	public final void clearActive()
	{
		if(activeButton == this) activeButton = null;
	}
	
	public static ToggleButton fromString(String data) {
		return deserialize(data, null);
	}
	
	/**
	 * Fills base, or a new "button" when base is null. A wrong root tag posts a data_cast_fail
	 * error event, yet parsing still continues.
	 */
	public static ToggleButton deserialize(String data, ToggleButton base) {
		TagDataReader rdr = new TagDataReader(data);
		
		if(!rdr.getRootTag().equals("<SRButton>")) {
			GameError err = GameError.fromKey("data_cast_fail");
			err.addDetail(rdr.getRootTag() + " =/= <SRButton>");
			Event.post(EventType.ERROR, "data_cast_fail", err);
		}
		
		// Create a new button.
		if(base == null) base = new ToggleButton("button");
		
		String key;
		while(rdr.hasNext()) {
			key = rdr.next();
			
			if(key.equals("is_toggleable")) {
				base.toggleable = rdr.nextBoolean();
			} else if(key.equals("toggle_state")) {
				base.toggleState = rdr.nextBoolean();
			}
			else if(key.equals("base")) {
				DrawableObject.fromData(rdr.next(), base);
			}
			else if(key.equals("deserialize_action")) {
				base.addAction("<SRButton>", rdr.next());
			}
		}
		
		return base;
	}

	/**
	 * Only superclass state is copied. The target's styles, toggle flags and linkedButtons keep
	 * their own values, which are defaults for a new button.
	 */
	@Override
	public Copyable copyInto(Copyable target)
	{
		Copyable copy;
		if(target == null) copy = new ToggleButton(new String(name));
		else copy = target;

		ToggleButton button = (ToggleButton)copy;
		super.copyInto(copy);

		return button;
	}

	@Override
	public final void dispose()
	{
		if(activeButton == this) activeButton = null;

		super.dispose();
	}

	
	/**
	 * The text shrinks in steps of 0.01 until its width is at most 90% of the background graphic.
	 * With width proportional to scale, a label 250 px wide at scale 1 on a 200 px background
	 * stops at 0.72. A "button_bg" child is required whenever "text" exists.
	 */
	public void setLabel(String label) {
		// Set our label.
		TextLabel txt = (TextLabel)findEmbedded("text");
		if(txt != null) {
			txt.hidden = false;
			txt.setContents(label);
			
			DrawableObject background = findEmbedded("button_bg");
			
			// The first call captures the authored scale, so later, shorter labels can grow back
			// to it.
			if(textBaseScale == -1) textBaseScale = txt.scale.getX();
			txt.scale.set(textBaseScale, textBaseScale);
			// Shrink the text until it fits inside the background.
			while(txt.getBoundsWidth() > background.sprite.getWidth() * .9f)
				txt.scale.add(-.01f, -.01f);
		}
	}
	
	@Override
	public Copyable createCopy() {
		Copyable temp = new ToggleButton(name);
		return copyInto(temp);
	}

	@Override
	public void init() {
		// This runs once. The state and size are set before super.init. refreshing stays true
		// during super.init, which mutes the rollover and press sounds for any events raised
		// meanwhile.
		if(!initialized) {
			// Hack. Make the CButton not throw global events.
			((ButtonNode)getChild("CButton")).throwGlobalEvents = false;
			
			setState("default");
			
			// Set the mouse over to a non-zero value.
			findEmbedded("button_over").color.tween.duration = .15f;
			
			setSize(findEmbedded("button_border").sprite.getWidth(), findEmbedded("button_border").sprite.getHeight());
			
			refreshing = true;
			super.init();
			refreshing = false;
			
			// Apparently state defaults to hidden...
			findEmbedded("button_bg").hidden = false;
			findEmbedded("button_border").hidden = false;
			findEmbedded("button_shine").hidden = false;
			
			// Fix for android hidden.
			if(Engine.platformType == Platform.ANDROID) findEmbedded("button_over").hidden = false;
			
			((BoundingBoxNode)getChild("button_bounding_box")).getShape().hidden = false;
		}
	}

}
