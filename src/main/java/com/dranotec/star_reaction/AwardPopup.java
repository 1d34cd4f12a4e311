package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.HorizontalAlign;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TextLabel;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.VerticalAlign;

/** Displays a popup when an award is earned. */
public final class AwardPopup extends DrawableObject {
	/** Shared properties. */
	public static boolean showing;
	/**
	 * Queue shared by all popups, created by the first constructor. Together with showing, it lets
	 * only one popup be on screen at a time.
	 */
	private static Queue<AwardPopup> pending;
	
	/** Private properties. */
	private final float displayTime;
	private TextLabel titleText;
	private TextLabel descriptionText;
	private boolean finished;
	private boolean started;
	private float timer;
	private ArrayList<DrawableObject> particles;
	
	public AwardPopup(String name) {
		super(name);
		
		// Set values.
		this.displayTime = 2.6f;
		
		// Initialize shared objects.
		if (AwardPopup.pending == null) {
			AwardPopup.pending = new LinkedList<AwardPopup>();
		}
		
		// Setup background.
		this.sprite.setAsset(Asset.load("gfx/ui/award2"));
		
		// Setup check mark effect.
		ShineEffect shine = new ShineEffect("check");
		shine.position.set(-320, -55, 1.0f);
		shine.scale.set(0.28f, 0.28f);
		this.embed(shine);
		
		// Setup title text.
		this.titleText = new TextLabel("text", Asset.load("fnt/xolonium"));
		this.titleText.position.set(70, -27);
		this.titleText.scale.set(0.5f, 0.5f);
		this.embed(this.titleText);
		
		// Setup description text.
		this.descriptionText = new TextLabel("description_text", Asset.load("fnt/xolonium"));
		this.descriptionText.position.set(70, 80);
		this.descriptionText.scale.set(0.5f, 0.5f);
		this.descriptionText.setAlign(HorizontalAlign.CENTER, VerticalAlign.CENTER);
		this.descriptionText.verticalSpacing += 12.0f;
		this.embed(this.descriptionText);
		
		// Set placeholder text.
		this.titleText.setContents("TEXT");
		this.descriptionText.setContents("TEXT");
		
		// Finished should only be true after the display time.
		this.finished = false;
		this.started = false;
		
		// Delay before the next award may show.
		this.timer = 1.30f;
		
		// Clear particle list.
		this.particles = new ArrayList<DrawableObject>();
	}
	
	public static void warmUp() {
	}
	
	private void showAward() {
		// Activate timer and prevent others from popping up.
		this.started = true;
		AwardPopup.showing = true;
		
		// Slide up to display area.
		this.position.tweenTo(0, 0, 9998.5f, 1.3f, Easing.EXPOOUT);
		
		// Add a trigger that causes the object to be removed when offscreen.
		this.addTrigger(new Trigger(
			"hide",
			new Event(this, EventType.GAME, "reached_target_location"),
			new Event(this, EventType.GAME, "location.tweenTo", new Object[] {0.0f, -this.position.getY(), 9998.5f, 1.3f, Easing.EXPOIN}),
			TriggerScope.LOCAL)
		);
		
		// Create particles.
		int count = 60;
		// 60 stars, or 30 when the particle amount is low.
		if (Engine.settings.getData("particle_amount").equals("low")) {
			count = 30;
		}
		DrawableObject parent = Engine.activeLayer.getOrCreateLayer(9998.6f);
		for (int i = 0; i < count; i++) {
			DrawableObject star = DrawableObject.obtain("particle" + i);
			star.sprite.setAsset(Asset.load("gfx/ui/award_star"));
			// x is spread across the sprite width, y around the popup's lower edge by up to 40.
			star.position.set(MathUtil.randomBalanced() * this.sprite.getWidth() / 2.0f, this.position.getY() - (this.sprite.getHeight() / 2) + MathUtil.randomBalanced() * 40, 9998.6f);
			// The vertical speed lies between -700 and -800, since Math.random is in [0, 1), and
			// gravity 750 pulls it back.
			star.position.velocity.setXY(MathUtil.randomBalanced() * 175, -700 - (float)Math.random() * 100);
			star.position.velocity.setGravity(750);
			star.rotation.velocity.setX(MathUtil.randomBalanced() * 9);
			star.boundsFixed = true;
			star.active = false;
			star.drawingSubtree = true;
			parent.embed(star);
			particles.add(star);
		}
		
		// Play chime.
		SoundInstance s = SoundInstance.create("award_get", Asset.load("snd/sfx/award_get"));
		s.setVolume(0.6f);
		SoundInstance.play(s);
	}
	
	/** Responds to events. */
	@Override
	public void handleMessage(Event event) {
		// Target location reached, and object is offscreen.
		if (event.type == EventType.GAME && event.source == this && event.message.equals("reached_target_location")) {
			// reached_target_location also fires after the slide-in, which ends at y 0. Only the
			// slide-out ends below 0 and removes the popup.
			if (this.position.getY() < 0) {
				// Remove all particles.
				for (DrawableObject particle : particles) {
					Engine.activeLayer.remove(particle);
				}
				
				this.remove();
				event.consume();
			}
		}
		
		// Once the popup has removed itself, the parent does not see the event.
		if (!event.isConsumed()) {
			super.handleMessage(event);
		}
	}
	
	/** Initializes the object. */
	@Override
	public void init() {
		if (!this.initialized) {
			super.init();
			
			// Place offscreen.
			this.position.tweenTo(0, Engine.mainWorld.getBoundsHeight() / 2.0f + (this.sprite.getHeight() / 2), 9998.5f, 0, Easing.CONSTANT);
			
			// If no award is showing on screen, show this one immediately.
			if (!AwardPopup.showing) {
				this.showAward();
				
			// Otherwise add to awaiting pool.
			} else {
				AwardPopup.pending.add(this);
			}
			
			// Listen to events.
			Event.addListener(this, EventType.GAME);
		}
	}
	
	/** Counts down until the next award may show. */
	@Override
	public void step(float elapsedTime) {
		super.step(elapsedTime);
		
		// Determine when done. Don't process otherwise.
		if (this.started) {
			// Reached display end.
			if (!this.finished && this.timer <= 0) {
				this.finished = true;
				
				AwardPopup.showing = false;
				
				// Display next, if available.
				if (AwardPopup.pending.size() > 0) {
					AwardPopup next = AwardPopup.pending.poll();
					next.showAward();
				}
				
			// Decrement timer.
			} else {
				this.timer -= elapsedTime;
			}
		}
	}
	
	/** Sets the title text. */
	public void setTitle(String text) {
		this.titleText.setContents(text);
		
		// Shrinks in 0.01 steps until the width is at most 550.
		while (this.titleText.getBoundsWidth() > 550) {
			this.titleText.scale.add(-0.01f, -0.01f);
		}
	}
	
	/** Sets the description text. */
	public void setDescription(String text) {
		this.descriptionText.setContents(text);
		
		// Same as the title, with a 630 limit.
		while (this.descriptionText.getBoundsWidth() > 630) {
			this.descriptionText.scale.add(-0.01f, -0.01f);
		}
	}
}
