/*
 * Rocks its parent back and forth around its starting angle. init tunes the parent's rotation
 * tween and sets the first target. Each reached_target_rotation from the parent flips the step and
 * sets the next target.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;

public final class Wobble extends BoltObject {

	/* Fields */

	public float angleStep = 0.05f;
	private float tweenRate = 2.0f;
	private Easing easing;
	public float direction;
	private float baseAngle;

	/* Constructors */

	public Wobble(final String nameToSet, final Easing easingToSet) {
		super(nameToSet);
		easing = easingToSet;
		direction = 1;
		baseAngle = 0;
	}

	/* Events */

	@Override
	public final void handleMessage(final Event evt) {

		if (evt.source == parent) {

			if (evt.message.equals("reached_target_rotation")) {
				// With direction 1 the step alternates, e.g. 0.05, -0.05, 0.05, so the targets
				// swing around baseAngle; with direction -1 it keeps its sign.
				angleStep *= -direction;
				((DrawableObject)parent).rotation.setAngle(
				    baseAngle + angleStep);
				evt.stop();
			}
		}

		super.handleMessage(evt);
	}

	/* Behavior */

	@Override
	public final void init() {
		if (!initialized) {
			parent.propagatesEvents = true;
			Event.addListener(this, EventType.GAME);
			((DrawableObject)parent).rotation.tween.duration = tweenRate;
			((DrawableObject)parent).rotation.tween.easing = easing;
			baseAngle = ((DrawableObject)parent).rotation.getAngle();
			((DrawableObject)parent).rotation.setAngle(
			    baseAngle + angleStep);
			super.init();
		}
	}
}
