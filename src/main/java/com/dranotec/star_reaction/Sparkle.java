/*
 * Emits small sparkle sprites around its parent. While the sparkle timer runs, step turns
 * spawnRate times elapsed time into whole spawns; each spawn is a shrinking sprite embedded in the
 * parent that kills itself. The constructor's repeat value picks what handleMessage does when the
 * timer finishes: a pause on the repeat timer, an instant restart, or a stop. An optional delay
 * postpones the first run.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.TimerNode;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;

public final class Sparkle extends BoltObject {

	/* Fields */

	public float sparkleScale = 1.0f;
	/**
	 * Seconds counted down in step before the first run; at 0 the run starts in init instead.
	 */
	public float delay = 0.0f;

	private float spawnRate;
	private float repeatInterval;
	private float repeatCount;
	private TimerNode sparkleTimer;
	private TimerNode repeatTimer;
	private float spawnAccumulator;
	/**
	 * -1 means the parent sprite's size is used as the spread.
	 */
	public float spreadX;
	public float spreadY;

	private boolean singleShot;
	private boolean infinite;

	/* Constructors */

	public Sparkle(final float rate,
	               final float interval,
	               final float repeat) {
		super("CSparkle");

		spawnRate = rate;

		// Sparkle interval
		repeatInterval = interval;

		// Pause before the sparkle runs again
		// 0f restarts the sparkle right away
		// -1f stops after the first run
		repeatCount = repeat;

		// Create timers
		sparkleTimer = new TimerNode("sparkle");
		addChild(sparkleTimer);
		// A positive value sparkles for interval, pauses for repeat on the repeat timer, then
		// starts again. Other negative values set neither flag and create no repeat timer.
		if (repeatCount > 0) {
			repeatTimer = new TimerNode("repeat");
			addChild(repeatTimer);
		}
		else if (repeatCount == 0) {
			singleShot = true;
		}
		else if (repeatCount == -1) {
			infinite = true;
		}

		spawnAccumulator = 0;

		spreadX = -1;
		spreadY = -1;
	}

	/* Events */

	@Override
	public final void handleMessage(final Event evt) {

		if (evt.type == EventType.GAME &&
		    evt.source == this) {

			if (evt.message.equals("sparkle_timer_finish")) {
				evt.consume();
				if (singleShot) {
					sparkleTimer.restart();
				}
				else if (infinite) {
					// Returning here also skips the superclass, though the event is already
					// consumed.
					return;
				}
				else {
					// Start repeat timer
					repeatTimer.startTimer(repeatCount);
				}
			}
			else if (evt.message.equals("repeat_timer_finish")) {
				// Start sparkle timer
				sparkleTimer.startTimer(repeatInterval);
				evt.consume();
			}
		}
		if (!evt.isConsumed()) super.handleMessage(evt);
	}

	/* Behavior */

	@Override
	public final void init() {
		if (!initialized) {

			if (delay == 0)
				sparkleTimer.startTimer(repeatInterval);

			super.init();
		}
	}

	@Override
	public final void step(final float timeDelta) {
		if (delay > 0) {
			delay -= timeDelta;
			if (delay <= 0) {
				sparkleTimer.startTimer(repeatInterval);
			}
		}

		if (sparkleTimer.isRunning()) {

			/*
			 * Spawn new sparkles as the accumulator allows and embed
			 * them in the parent.
			 */
			spawnAccumulator += spawnRate * timeDelta;
			// Fractions carry over: rate 30 with delta 0.05 adds 1.5, giving one sparkle with 0.5
			// left, then two on the next such step.
			while (spawnAccumulator >= 1) {
				spawnAccumulator--;

				// The horizontal offset uses spreadY or the parent sprite's width, and the
				// vertical offset uses spreadX or its height. Positions are relative to the parent
				// because the sprite is embedded in it.
				float columnOffset =
				    spreadY != -1 ?
				(spreadY * MathUtil.randomBalanced() / 2) :
				(((DrawableObject)parent).sprite.getWidth() *
				    MathUtil.randomBalanced() / 2);
				float rowOffset =
				    spreadX != -1 ?
				(spreadX * MathUtil.randomBalanced() / 2) :
				(((DrawableObject)parent).sprite.getHeight() *
				    MathUtil.randomBalanced() / 2);
				DrawableObject sparkleNode =
				    DrawableObject.obtain("sparkle");
				sparkleNode.sprite.setAsset(
				    Asset.load("gfx/ui/medal_sparkle"));
				sparkleNode.position.set(
				    columnOffset, rowOffset, 99);
				sparkleNode.scale.set(
				    sparkleScale, sparkleScale);
				sparkleNode.scale.tweenTo(
				    0, 0, 0.2f, Easing.CONSTANT);

				sparkleNode.addTrigger(new Trigger("kill",
				    new Event(sparkleNode, EventType.GAME,
				              "reached_target_scale"),
				    new Event(sparkleNode, EventType.GAME,
				              "kill"),
				    TriggerScope.LOCAL));
				((DrawableObject)parent).embed(sparkleNode);
			}
		}

		super.step(timeDelta);
	}
}
