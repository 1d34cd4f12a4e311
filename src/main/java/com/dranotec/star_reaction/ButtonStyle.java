package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltColor;

/**
 * One named look of a ToggleButton: background colour, label and text colour, and the sounds
 * played on press and rollover. ToggleButton keeps its styles keyed by name.
 */
public class ButtonStyle
{
	public String
		name,				// Key of the style in ToggleButton's map ("default", "on", "off", "disabled", ...).
		label,				// Text shown on the button.
		pressSound,			// Asset name played on press, or null for silence.
		rolloverSound;		// Asset name played on rollover, or null for silence.

	public BoltColor
		color,				// Background colour of the button.
		textColor;			// Colour of the label text.

	/**
	 * Graphic of the style; null when the button keeps the one it was linked with.
	 */
	public Asset
		graphic;

	public ButtonStyle(String name, BoltColor color, String text, String pressSound, String rolloverSound)
	{
		this.name = name;
		this.color = color;
		this.label = text;
		this.pressSound = pressSound;
		this.rolloverSound = rolloverSound;

		textColor = new BoltColor(1, 1, 1, 1);
		graphic = null;
	}

	/**
	 * Re-initialises the name, colour and label; the sounds are kept.
	 */
	public void setLabel(String name, BoltColor color, String text)
	{
		this.name = name;
		this.color = color;
		this.label = text;
	}
}
