/*
 * Drives a timed bomb blast on its parent. init starts the stage1 timer, and while it runs, step
 * keeps spawning short-lived explosion sprites with a sound at random points over the parent. When
 * that timer reports its finish back to this object as a GAME event, handleMessage adds a
 * full-width flash. The flash's triggers kill the parent, fade the flash out and then post
 * gameover_bomb. The spawn accumulator is the only state carried from step to step.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TimerNode;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;

public final class BombExplosion extends BoltObject {

	/* Fields */

	private float threshold = 2;
	private float stage1Duration = 5.5f;
	private float stage2Duration = 5.0f;
	private TimerNode stage1 = new TimerNode("stage1");
	private TimerNode stage2;
	/**
	 * Sum of the per-step elapsed-to-duration ratios of stage1, so it grows faster as the timer
	 * runs and explosions come closer together.
	 */
	private float spawnAccumulator;

	/* Constructors */

	public BombExplosion() {
		super("CBombExplosion");
		addChild(stage1);
		stage2 = new TimerNode("stage2");
		addChild(stage2);
		spawnAccumulator = 0;
	}

	/* Events */

	@Override
	public final void handleMessage(Event evt) {

		if (evt.type == EventType.GAME &&
		    evt.source == this) {

			if (evt.message.equals("stage1_timer_finish")) {

				// Color flash
				DrawableObject flash = DrawableObject.obtain("flash");
				flash.sprite.setAsset(Asset.load("gfx/pixel"));
				flash.position.set(0, 0, 9999);
				flash.scale.set(1920, 0);
				// The flash stays 1920 wide and grows from zero height to 5000 over 1 time unit,
				// drawn at depth 9999.
				flash.scale.tweenTo(1920, 5000, 1, Easing.EASEIN);
				// The kill goes to the parent when the flash reaches full scale; the fade trigger
				// fires on that same event.
				flash.addTrigger(new Trigger("kill",
				    new Event(flash, EventType.GAME,
				              "reached_target_scale"),
				    new Event(parent, EventType.GAME,
				              "kill"),
				    TriggerScope.TARGET));
				flash.addTrigger(new Trigger("fade",
				    new Event(flash, EventType.GAME,
				              "reached_target_scale"),
				    new Event(flash, EventType.GAME,
				              "color.tweenTo",
				              new Object[] { 1f, 1f, 1f, 0f, 1f, Easing.CONSTANT }),
				    TriggerScope.LOCAL));
				// Posted globally only once the fade to alpha 0 has completed.
				flash.addTrigger(new Trigger("gameover",
				    new Event(flash, EventType.GAME,
				              "reached_target_color"),
				    new Event(flash, EventType.GAME,
				              "gameover_bomb"),
				    TriggerScope.GLOBAL));
				Engine.activeLayer.add(flash);

				// Consumed so the superclass never sees this message.
				evt.consume();
			}
		}

		if (!evt.isConsumed()) super.handleMessage(evt);
	}

	/* Behavior */

	@Override
	public final void init() {
		if (!initialized) {
			stage1.startTimer(stage1Duration);
			super.init();
		}
	}

	@Override
	public final void step(final float timeDelta) {

		if (stage1.isRunning()) {

			// Calculate timer value and compare to threshold
			spawnAccumulator += stage1.getTimerElapsed() / stage1.getDuration();
			// Example: with stage1 halfway, each step adds 0.5, so threshold 2 is passed about
			// every fourth step; subtracting instead of zeroing keeps the remainder.
			if (spawnAccumulator >= threshold) {
				// Reset timer accumulators
				spawnAccumulator -= threshold;

				// Play explosion sound
				SoundInstance explosion = SoundInstance.create("explosion",
				    Asset.load("snd/sfx/explosion1"));
				SoundInstance.play(explosion);

				// Get current parent offset for random child positioning
				float[] parentPos = ((DrawableObject)parent).position.getWorldXY();

				// Generate child coordinates
				final float x = parentPos[0] +
				    ((DrawableObject)parent).getBoundsWidth()  * MathUtil.randomBalanced() / 2;
				final float y = parentPos[1] +
				    ((DrawableObject)parent).getBoundsHeight() * MathUtil.randomBalanced() / 2;

				DrawableObject explosion2 =DrawableObject.obtain("explosion");
				explosion2.sprite.setAsset(Asset.load(
				    "gfx/special/explosion"));
				// Placed one depth unit past the parent's world depth, offset from its world
				// position by randomBalanced times half its bounds on each axis.
				explosion2.position.set(x, y,
				    ((DrawableObject)parent).position.getWorldDepth() + 1);
				explosion2.rotation.setAngle(MathUtil.randomBalanced() *
				    3.1415927f);
				explosion2.rotation.velocity.setX(MathUtil.randomBalanced());
				// Scale is 0.75 plus a quarter of randomBalanced; scale and alpha then both tween
				// to 0 over 0.75.
				float scale = MathUtil.randomBalanced() * 0.25f + 0.75f;
				explosion2.scale.set(scale, scale);
				explosion2.scale.tweenTo(0, 0, 0.75f, Easing.CONSTANT);
				explosion2.color.tweenTo(1, 1, 1, 0, 0.75f, Easing.CONSTANT);

				// A local trigger removes the sprite once its animation stops.
				explosion2.addTrigger(new Trigger("kill",
				    new Event(explosion2, EventType.GAME,
				              "animation_stop"),
				    new Event(explosion2, EventType.GAME,
				              "kill"),
				    TriggerScope.LOCAL));
				Engine.activeLayer.add(explosion2);
			}
		}
		super.step(timeDelta);
	}
}
