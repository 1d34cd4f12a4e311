/*
 * Builds a board piece that cannot be dragged, drawn as a scaled hourglass icon with a sparkle
 * effect. Pressing it removes it from its board cell. Any message it leaves unconsumed goes on to
 * the base handler, and stopping it does nothing.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;

public final class HourglassPiece extends BoardObject {
	
	public HourglassPiece() {
		// Constructor
		super("hourglass");
		
		objectType = ObjectType.HOURGLASS;
		
		// Add graphic
		DrawableObject icon = DrawableObject.obtain("temp_gfx");
		icon.sprite.setAsset(Asset.load("gfx/stars/hourGlass"));
		icon.scale.set(0.23f, 0.23f);
		embed(icon);
		
		// Add sparkle effect
		Sparkle sparkle = new Sparkle(4, 1, 0);
		sparkle.sparkleScale = 0.25f;
		// The spread equals the icon's drawn width (sprite width times the same 0.23 scale), so
		// the sparkles cover the visible icon.
		sparkle.spreadX = sparkle.spreadY = icon.sprite.getWidth() * 0.23f;
		addChild(sparkle);
		
		// Behavior
		behavior.draggable = false;
		
		// Dimensions
		setSize(118, 118);
	}
	
	@Override
	public final void handleMessage(Event message) {
		// Handle touch input
		if (message.type == EventType.GUI && message.source == this && message.message.equals("press")) {
			// Instantly destroy the piece
			GameBoard.getInstance().removeAt(column, row);
		}
		
		if (!message.isConsumed()) {
			super.handleMessage(message);
		}
	}
	
	@Override
	public final void stop() {
		// Does nothing for the hourglass
	}
}
