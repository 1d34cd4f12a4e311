/*
 * Wipes between two scenes with 25 slanted bars that fade in one after another, each starting once
 * the previous one reaches advanceThreshold, with step moving the shared barIndex cursor along.
 * When the last bar is opaque the transition finishes and either the title card is embedded or the
 * bars fade back out in the same order. A GUI press from start_btn also starts that fade-out, and
 * releaseScenes runs once the last bar is transparent.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Scene;
import com.dranotec.bolt.Transition;
import java.util.ArrayList;

/**
 * The slant bar wipe animation transition class.
 */
public final class SlantBarAnimator extends Transition {

	/**
	 * Slant speed.
	 */
	public float	slantSpeed;
	/**
	 * Alpha threshold before advancing to the next piece of the animation.
	 */
	public float	advanceThreshold;
	/**
	 * Bars in wipe order with bar 0 leftmost; step checks the last entry to detect the end of each
	 * phase.
	 */
	protected ArrayList	bars;
	protected boolean	animatingIn;

	private TitleCard	titleCard;

	/** Index of the next bar to animate. */
	private int			barIndex;

	/**
	 * Creates the slant bar wipe between two scenes.
	 */
	public SlantBarAnimator(
			final Scene outbound,
			final Scene inbound,
			final TitleCard titleCard) {
		super(outbound, inbound);

		this.slantSpeed = 3.05f;
		this.advanceThreshold = 0.05f;
		this.titleCard = titleCard;
		this.animatingIn = true;
		this.barIndex = 0;
		this.bars = new ArrayList();

		for (int iter = 0; iter < 25; ++iter) {

			DrawableObject newBar = DrawableObject.obtain("slant_bar" + iter);

			newBar.sprite.setAsset(Asset.load("gfx/ui/slant_bar"));
			newBar.sprite.addSprite("bigger", Asset.load("gfx/ui/slant_bar2"));
			// Bars sit 120 apart, from x = -1440 for bar 0 to x = 1440 for bar 24, so bar 12 lands
			// at 0.
			newBar.position.set(-1440 + (iter * 120), 0.0f);
			newBar.color.alpha = 0;
			newBar.color.alphaSpeed = this.slantSpeed;
			// Bars start transparent and inactive; only bar 0 is switched on after the loop, and
			// step activates the rest one by one.
			newBar.active = false;
			this.embed(newBar);
			this.bars.add(newBar);
		}
		((DrawableObject) this.bars.get(0)).active = true;
	}

	/**
	 * Starts fading the bars back out, beginning with the first one.
	 */
	private void beginReverse() {
		// Restarts the cursor at bar 0 and reverses only that bar's fade; step reverses each later
		// bar as the cursor reaches it.
		this.animatingIn = false;
		this.barIndex = 0;

		((DrawableObject) this.bars.get(0)).color.alphaSpeed =
		        -this.slantSpeed;
	}

	//--------------------------------------------------------------------------

	@Override
	public void handleMessage(Event event) {
		if ((event.type == EventType.GUI) && event.message.equals("press")) {

			if (event.source.name.equals("start_btn")) {
				this.beginReverse();
				event.consume();
			} else if (event.source.name.equals("help_btn")) {
				GameController.showTutorial();
				event.consume();
			}
		}

		if (!event.isConsumed())
			super.handleMessage(event);
	}

	//--------------------------------------------------------------------------

	@Override
	public void init() {
		// The initialized guard keeps the GUI listener from being registered twice.
		if (!this.initialized) {
			super.init();

			Event.addListener(this, EventType.GUI);
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public void step(float elapsed) {
		super.step(elapsed);

		// Only a bar at exactly full alpha shows the bigger sprite; any other alpha switches it
		// back to default.
		for (DrawableObject bar : ((ArrayList<DrawableObject>) this.bars)) {
			if (bar.color.alpha == 1.0f) {
				bar.sprite.setCurrentSprite("bigger");
			} else {
				bar.sprite.setCurrentSprite("default");
			}
		}

		if (this.animatingIn) {

			if (this.barIndex < this.bars.size()) {
				// With the default threshold of 0.05, the next bar starts as soon as the current
				// one is 5% opaque, so many bars fade at the same time.
				if (((DrawableObject) this.bars.get(this.barIndex)).color.alpha >=
				        this.advanceThreshold) {
					++(this.barIndex);
					if (this.barIndex < this.bars.size()) {
						((DrawableObject) this.bars.get(this.barIndex)).active = true;
					}
				}
			}

			// The finished check makes this branch run once, since the last bar stays opaque while
			// the title card is shown.
			if (((DrawableObject) this.bars.get(this.bars.size() - 1)).color.alpha >= 1.0f &&
			        !this.finished) {
				//Finish the transition, then show the title card if there is one;
				//otherwise fade the bars back out
				this.finish();

				if (this.titleCard == null) {
					this.beginReverse();
				} else {
					this.embed(this.titleCard);
				}
			}

		} else {

			if (this.barIndex < this.bars.size()) {
				// Mirror of the fade-in rule: the next bar starts fading out once the current one
				// drops to 0.95 alpha or below.
				if (((DrawableObject) this.bars.get(this.barIndex)).color.alpha <=
				        (1.0f - this.advanceThreshold)) {
					++(this.barIndex);
					if (this.barIndex < this.bars.size()) {
						((DrawableObject) this.bars.get(this.barIndex)).active = true;
						((DrawableObject) this.bars.get(this.barIndex)).color.alphaSpeed =
						        -this.slantSpeed;
					}
				}
			}

			if (((DrawableObject) this.bars.get(this.bars.size() - 1)).color.alpha <= 0.0f) {
				this.releaseScenes();
			}

		}
	}
}
