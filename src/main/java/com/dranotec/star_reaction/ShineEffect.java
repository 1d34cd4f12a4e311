package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;

/**
 * Shine overlay that restarts its animation every 1.5 units of step time. Each restart flips
 * between a normal phase (frame delay 60) and a bright phase (frame delay 120).
 */
public final class ShineEffect extends DrawableObject {
	/** Private properties. */
	private float interval;
	private float elapsed;
	private boolean brightPhase;
	private boolean loopPending;
	
	public ShineEffect(String asset) {
		super("shine");
	
		// Set values and link animation.
		this.interval = 1.50f;
		this.sprite.setAsset(Asset.load("gfx/ui/" + asset + "_shine"));
		this.elapsed = 0;
		this.brightPhase = false;
		this.loopPending = false;
		this.color.alpha = 0.85f;
	}
	
	/** Hides the shine after an animation loop; the bright phase lets its first loop pass. */
	@Override
	public void handleMessage(Event event) {
		// Animation has finished.
		if (event.source == this && event.message.equals("animation_loop")) {
			// In the bright phase, let the first loop pass.
			if (this.brightPhase && !this.loopPending) {
				this.loopPending = true;
			// Otherwise reset the animation and hide the object.
			} else {
				this.sprite.currentSprite.playAnimation(0);
				this.invisible = true;
			}
		}
	}
	
	/** Step interval timer. */
	@Override
	public void step(float elapsedTime) {
		super.step(elapsedTime);
		
		// The timer advances only while the animation has not finished.
		if (!this.sprite.currentSprite.isFinished()) {
			// Increment timer.
			this.elapsed += elapsedTime;
			
			// If interval has passed, begin animation.
			if (this.elapsed >= this.interval) {
				this.elapsed = 0;
				// The first flip sets brightPhase to true, so the first shine is the bright one.
				this.brightPhase = !this.brightPhase;
				this.loopPending = false;
				if (!this.brightPhase) {
					this.sprite.currentSprite.playSpeed = 1.0f;
				} else {
					this.sprite.currentSprite.playSpeed = 0.5f;
				}
				
				// Start the animation.
				this.sprite.currentSprite.play();
				
				// Show object.
				this.invisible = false;
			}
		}
	}
}
