/*
 * Draws one board cell of a targeter as four copies of one edge sprite sharing an origin, each
 * shown only if its side's flag is set. With all flags false it switches to the edgeless asset and
 * shows all four pieces. Targeter places the tile relative to itself and reads the two offsets.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;

public final class TargeterGraphic extends DrawableObject {
	public int colOffset;
	public int rowOffset;

	/** Creates a new instance of TargeterGraphic */
	public TargeterGraphic(boolean top, boolean bottom, boolean left, boolean right) {
		super("targeter_graphic");

		colOffset = 0;
		rowOffset = 0;
		position.relative = true;

		String resourceName = "gfx/ui/targeter";
		boolean edgeless = false;
		if (top == false && bottom == false && left == false && right == false) {
			// targeter with no edges at all for filling inner area of irregular shapes
			resourceName = "gfx/ui/targeter_no_edge";
			edgeless = true;
		}

		DrawableObject t = DrawableObject.obtain("top");
		t.sprite.setAsset(Asset.load(resourceName));
		t.origin.set(0, 7);
		t.invisible = !top;
		if (edgeless) t.invisible = false;
		embed(t);

		DrawableObject b = DrawableObject.obtain("bottom");
		b.sprite.setAsset(Asset.load(resourceName));
		b.origin.set(0, 7);
		// Rotations of π, 3π/2 and π/2 turn the top piece into the bottom, left and right pieces.
		b.rotation.setAngle(3.1415927f);
		b.invisible = !bottom;
		if (edgeless) b.invisible = false;
		embed(b);

		DrawableObject l = DrawableObject.obtain("left");
		l.sprite.setAsset(Asset.load(resourceName));
		l.origin.set(0, 7);
		l.rotation.setAngle(4.712389f);
		l.invisible = !left;
		if (edgeless) l.invisible = false;
		embed(l);

		DrawableObject r = DrawableObject.obtain("right");
		r.sprite.setAsset(Asset.load(resourceName));
		r.origin.set(0, 7);
		r.rotation.setAngle(1.5707964f);
		r.invisible = !right;
		if (edgeless) r.invisible = false;
		embed(r);
	}
}
