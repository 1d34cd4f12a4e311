package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.MathUtil;

public final class ScalePulse extends BoltObject {

	private float pulseScale;

	public ScalePulse(final String nameToSet,
	                  final float factor) {
		super(nameToSet);
		pulseScale = factor;
	}

	/* Events */

	@Override
	public final void handleMessage(final Event evt) {
		super.handleMessage(evt);
	}

	/**
	 * Each step sets a fresh random offset per axis, pulseScale times randomBalanced(), so the
	 * parent jitters every frame.
	 */
	@Override
	public final void step(final float timeDelta) {
		((DrawableObject)parent).origin.set(
		    pulseScale * MathUtil.randomBalanced(),
		    pulseScale * MathUtil.randomBalanced());
		super.step(timeDelta);
	}

	@Override
	public final void dispose() {

		// The offset is reset to 0 only while still attached to a parent.
		if (parent != null)
			((DrawableObject)parent).origin.set(0, 0);
		super.dispose();
	}

	public final void resetScale() {
		((DrawableObject)parent).origin.set(0, 0);
	}
}
