/*
 * Wraps a libGDX BitmapFont so text can be measured with GlyphLayout and drawn into the shared
 * Engine sprite batch, with a colour set on each draw call.
 */
package com.dranotec.bolt;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/**
 * Renders text using a bitmap font.
 *
 */
public final class FontRenderer {
	private BitmapFont font;
	private float lineHeight;

	
	
	public FontRenderer(BitmapFont font) {
		this.font = font;
		GlyphLayout tb = new GlyphLayout(font, "X");
		// Line height is the layout height of a single "X" and is fixed when the renderer is
		// built.
		lineHeight = tb.height;
		font.setUseIntegerPositions(true);
	}
	
	public final float getLineHeight() {
		return lineHeight;
	}
	
	public final float getTextWidth(String text) {
		GlyphLayout tb = new GlyphLayout(font, text);
		return tb.width;
	}
	
	public final void drawText(String text, float x, float y, float[] color) {
		
		// The colour array must have at least four entries, read as red, green, blue and alpha.
		font.setColor(color[0], color[1], color[2], color[3]);
		font.draw(Engine.spriteBatch, text, x, y);
	}
	
	public final float getTextHeight(String text) {
		GlyphLayout tb = new GlyphLayout(font, text);
		return tb.height;
	}
}
