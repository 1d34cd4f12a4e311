/*
 * Implements a column-targeting power that fires a rapid volley of projectiles into the chosen
 * column and then raises a stack of steam segments over it. Once the cursor is aimed, step fires
 * up to nine projectiles 0.2 seconds apart. Each projectile carries an hp node that runs out
 * exactly when it has covered the distance to its target cell, and that sends "hit_square" back to
 * handleMessage. The first hit marks and animates the column, step then removes objects as they
 * slide past fixed heights, and the ninth hit shifts the column down by four rows and deactivates
 * the power. The projectiles list is shared by step, which adds and animates projectiles, and
 * handleMessage, which drops each one as it lands.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

import java.util.ArrayList;
import java.util.Iterator;

public final class GeyserSpell extends SpecialPower {
	/**
	 * Created and started on the first shot in step, then faded out on the ninth hit; it stays
	 * null until the cursor has been aimed at least once.
	 */
	private SoundInstance geyserSound;
	private ArrayList projectiles;
	/**
	 * Countdown in seconds to the next flip of both direction signs below; it is shared by every
	 * projectile in flight.
	 */
	private float pulseTimer;
	/**
	 * Starts at -1 while glowDirection starts at +1, so the two direction signs always stay
	 * opposite and the two effects bob as mirror images.
	 */
	private float pulseDirection;
	private float glowDirection;
	/**
	 * Counts projectile arrivals: the first arrival triggers the column setup, and the ninth,
	 * which matches the nine-shot cap in step, finishes the power.
	 */
	private int hitCount;
	private int shotCount;
	/**
	 * Seconds until the next shot may fire; it is only counted down on frames when no shot is
	 * fired.
	 */
	private float fireCooldown;
	private boolean ready;
	private boolean soundStarted;
	
	public GeyserSpell() {
		maxShots = 1;
		shotsLeft = 1;
		projectiles = new ArrayList();
		pulseTimer = 0.0f;
		pulseDirection = -1.0f;
		glowDirection = 1.0f;
		hitCount = 0;
		shotCount = 0;
		fireCooldown = 0.0f;
		ready = false;
		soundStarted = false;
	}
	
	@Override
	public final String getName() {
		return "Powerful steam rises in a target\n" +
				"column, destroying the four\n" +
				"topmost objects.";
	}

	@Override
	public final String getLabel() {
		return "Target a column.";
	}
	
	@Override
	public final void onActivate() {
		Asset.queue("gfx/special/iceProjectile/frame0000");
		Asset.queue("gfx/special/iceProjectile/frame0001");
		Asset.queue("gfx/special/iceProjectile/frame0002");
		Asset.queue("gfx/special/iceProjectile/frame0003");
		Asset.queue("gfx/special/iceProjectile/frame0004");
		Asset.queue("gfx/special/iceProjectile/frame0005");
		// Queues geyser frames 0 to 29, and the "0" prefix keeps two digits after "frame00", so i
		// = 7 gives "frame0007" and i = 12 gives "frame0012".
		for (int i = 0; i <= 29; i++) {
			String prefix = "";
			if (i < 10) {
				prefix = "0";
			}
			Asset.queue("gfx/special/geyser/frame00" + prefix + i);
		}
	}
	
	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public final ObjectType[] getTargetTypes() {
		return new ObjectType[]{ObjectType.NONEMPTY};
	}	
	
	@Override
	public final void applyEffect() {
		// The targeter picks a whole column in free mode and holds a link back to this spell so
		// the chosen cell reaches start.
		target = new Targeter(TargetShape.COLUMN, TargetMode.FREE);
		target.spell = this;
		embed(target);
	}
	
	@Override
	public final void deactivate() {
		super.deactivate();
	}
	
	@Override
	public final void expire() {
		// Resets the special-bar energy at indices 5 and 1 before the base class expiry runs.
		SpecialBar.getInstance().resetEnergy(5);
		SpecialBar.getInstance().resetEnergy(1);
		super.expire();
	}
	
	@Override
	public final void start(int row, int column) {
		super.start(row, column);
		// Points the cursor using the start row and the last board row index.
		Cursor.getInstance().aimAt(row, GameBoard.rows - 1);
	}
	
	@Override
	public final void handleMessage(Event message) {
		if (message.source == this) {
			if (message.message.equals("hit_square")) {
				// The payload is the projectile attached to the trigger in step, so removing it
				// stops the pulse loop from animating a projectile that has already landed.
				DrawableObject projectile = (DrawableObject)message.data;
				projectiles.remove(projectile);

				GameBoard gameboard = GameBoard.getInstance();
				gameboard.getCellPosition(originX, GameBoard.rows - 1);
				float[] center = GameBoard.cellCenter(originX, GameBoard.rows - 1);
				// Setup runs only once, on the first arrival; later arrivals just count toward
				// nine.
				if (hitCount == 0) {
					int bluesCounted = 0;
					for (int i = 0; i < GameBoard.rows; i++) {
						BoardObject object = gameboard.getObjectAt(originX, i);
						if (object != null) {
							// Only the first four occupied cells, scanning from row 0, are flagged
							// for destruction, but bluesCounted keeps counting every occupied cell
							// because the slide distance below uses the full count.
							if (bluesCounted < 4) {
								object.setData("red_blue_destroy", Boolean.valueOf(true));
							}
							bluesCounted++;
						}
					}
					// Stacks rows - 3 segments; with 12 rows, for example, i runs from 0 to 8 and
					// gives nine segments.
					for (int i = 0; i <= GameBoard.rows - 4; i++) {
						DrawableObject geyserObject = DrawableObject.obtain("geyser");
						geyserObject.sprite.setAsset(Asset.load("gfx/special/geyser"));
						
						// Each segment sits one sprite half-height below the bounds height and 118
						// units further down per index, with a z that falls from -2 so later
						// segments draw behind earlier ones.
						float y = gameboard.getBoundsHeight() - geyserObject.sprite.getHeight() / 2 - i * 118;
						geyserObject.position.set(center[0], y, -2 - i);
						Trigger killTrigger = new Trigger("kill", new Event(geyserObject, EventType.GAME, "animation_stop"), new Event[]{
								new Event(gameboard, EventType.GAME, "remove_extra", geyserObject),
								new Event(geyserObject, EventType.GAME, "kill")
						}, TriggerScope.TARGET);
						geyserObject.addTrigger(killTrigger);
						gameboard.embed(geyserObject);
						gameboard.extraObjects.add(geyserObject);
						// Opacity falls with the index: with 12 rows, i = 0 gives 12/12 × 0.75 =
						// 0.75 and i = 8 gives 4/12 × 0.75 = 0.25.
						float alpha = (float)(GameBoard.rows - i) / GameBoard.rows;
						geyserObject.color.set(1.0f, 1.0f, 1.0f, alpha * 0.75f);
						
						// Alternate segments fade towards blue (mirrored) or red.
						if (i % 2 == 0) {
							geyserObject.color.tweenTo(30.0f, 30.0f, 255.0f, 0.0f, 12.0f, Easing.CONSTANT);
							geyserObject.scale.set(-1.0f, 1.0f);
						} else {
							geyserObject.color.tweenTo(255.0f, 30.0f, 30.0f, 0.0f, 12.0f, Easing.CONSTANT);
						}
					}
					for (int i = 0; i < GameBoard.rows; i++) {
						BoardObject object = gameboard.getObjectAt(originX, i);
						if (object != null) {
							object.setEffect();
							// Every occupied cell slides by (12 - bluesCounted) × -118 over one
							// second; with five occupied cells that is 7 × -118 = -826.
							object.position.tweenBy((-bluesCounted + 12) * -118, 1.0f, Easing.CONSTANT);
						}
					}
				}
				hitCount++;
				if (hitCount == 9) {
					// Shift the column's remaining objects four rows toward row 0.
					for (int i = 0; i < GameBoard.rows; i++) {
						BoardObject object = gameboard.getObjectAt(originX, i);
						if (object != null) {
							// The old cell is cleared before the new placement, and because the
							// scan goes upward, each destination row i - 4 has already been
							// visited, so a moved object is not moved twice.
							gameboard.placeObject(null, object.column, object.row);
							gameboard.placeObject(object, originX, i - 4);
						}
					}
					// Flags the board so the new layout is processed; setRest then runs on the
					// objects at their new rows.
					gameboard.boardChanged = true;
					
					for (int i = 0; i < GameBoard.rows; i++) {
						BoardObject object = gameboard.getObjectAt(originX, i);
						if (object != null) {
							object.setRest();
						}
					}
					// geyserSound is non-null here because reaching nine hits needs at least one
					// shot, and the first shot creates it.
					geyserSound.fadeTo(0.0f, 0.5f, Easing.CONSTANT);
					super.deactivate();
				}
				message.consume();
			}
		}
		if (!message.isConsumed()) {
			super.handleMessage(message);
		}
	}
	
	@Override
	public final void step(float delta) {
		super.step(delta);
		if (powerActive) {
			Cursor cursor = Cursor.getInstance();
			if (cursor.isAimed()) {
				// When a shot fires, the cooldown is set back to 0.2 and no time is subtracted on
				// that frame; once all nine shots are out, the else branch only keeps lowering the
				// cooldown.
				if (fireCooldown <= 0.0f && shotCount < 9) {
					if (!soundStarted) {
						geyserSound = SoundInstance.create("geyser", Asset.load("snd/sfx/geyser"));
						SoundInstance.play(geyserSound);
						soundStarted = true;
					}
					fireCooldown = 0.2f;
					
					float[] cursorPosition = cursor.getPosition();
					// Despite its name, targetX holds the cursor angle in radians and sets both
					// the projectile's heading and its velocity direction.
					float targetX = cursor.getAngle();
					float[] destination = GameBoard.getInstance().getCellPosition(originX, 7);
					// The straight-line distance from the cursor to the cell at row 7 of the
					// target column becomes the projectile's range.
					float distance = MathUtil.distance(cursorPosition[0], cursorPosition[1], destination[0], destination[1]);
					
					DrawableObject projectile = DrawableObject.obtain("projectile");
					projectile.position.set(cursorPosition[0], cursorPosition[1], 32.0f);
					projectile.rotation.setAngle(targetX);
					projectile.position.velocity.setXY((float)Math.cos(targetX) * 1600.0f, (float)Math.sin(targetX) * 1600.0f);
					// The hp starts at the distance and drains 1600 per second, the same as the
					// speed, so it reaches 0 after distance / 1600 seconds; a distance of 800
					// lands after 0.5 seconds.
					ValueNode hp = new ValueNode("hp", distance, Limit.obtain(0.0f, distance));
					hp.setDelta(-1600.0f);
					// Reaching the hp minimum sends "hit_square" to this spell with the projectile
					// as data, while the local trigger below kills the projectile itself.
					Trigger hpTrig = new Trigger("hit_square", new Event(projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square", projectile), TriggerScope.TARGET);
					projectile.addChild(hp);
					projectile.addTrigger(hpTrig);
					projectile.addTrigger(new Trigger("kill", new Event(projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(projectile, EventType.GAME, "kill"), TriggerScope.LOCAL));
					Engine.activeLayer.add(projectile);
					
					DrawableObject effect1 = DrawableObject.obtain("effect1");
					// The two effects ride on the projectile at z -1 and +1, so one draws behind
					// it and one in front.
					effect1.position.set(0.0f, 0.0f, -1.0f);
					projectile.embed(effect1);
					DrawableObject effect2 = DrawableObject.obtain("effect2");
					effect2.position.set(0.0f, 0.0f, 1.0f);
					projectile.embed(effect2);

					projectiles.add(projectile);
					shotCount++;
				} else {
					fireCooldown -= delta;
				}
			}
			
			// After the first hit, each frame checks the column's sliding objects: an object below
			// Y 88.5 removes the object one row below it, and a flagged object at or below Y 59
			// removes itself.
			if (hitCount > 0) {
				GameBoard gameboard = GameBoard.getInstance();
				for (int i = 0; i < GameBoard.rows; i++) {
					BoardObject object = gameboard.getObjectAt(originX, i);
					if (object != null) {
						if (object.position.getY() < 88.5f) {
							gameboard.removeAt(originX, object.row - 1);
						}
						if (object.hasData("red_blue_destroy") &&
								object.position.getY() <= 59.0f) {
							gameboard.removeAt(originX, object.row);
						}
					}
				}
			}
		}
		
		// This loop runs even when the power is inactive, so projectiles still in flight keep
		// animating after deactivation.
		Iterator projectileIter = projectiles.iterator();
		while (projectileIter.hasNext()) {
			DrawableObject projectile = (DrawableObject)projectileIter.next();
			
			// The sine gives a value from -1 to 1 that drives each effect's vertical offset of up
			// to 25 units, with sign set by the direction fields.
			float pulse = (float)Math.sin(projectile.getElapsed() * 35.0f);
			pulseTimer -= delta;
			if (pulseTimer <= 0.0f) {
				pulseTimer += 0.028571429f;
				pulseDirection *= -1.0f;
				glowDirection *= -1.0f;
			}
			DrawableObject effect1 = projectile.findEmbedded("effect1");
			effect1.position.set(effect1.position.getX(), 25.0f * pulse * pulseDirection);
			DrawableObject effect2 = projectile.findEmbedded("effect2");
			effect2.position.set(effect2.position.getX(), pulse * 25.0f * glowDirection);
			
			for (int i = 1; i <= 2; i++) {
				DrawableObject effect = null;
				if (i == 1) {
					effect = effect1;
				} else {
					effect = effect2;
				}
				float[] pos = effect.position.getWorldXY();
				float z = effect.position.getZ();
				// Each effect spawns four particles per frame, or two when particle_amount is
				// "low", so one projectile adds 8 or 4 particles per frame.
				int particleCount = 4;
				if (Engine.settings.getData("particle_amount").equals("low")) {
					particleCount = 2;
				}
				for (int j = 0; j < particleCount; j++) {
					DrawableObject particle = DrawableObject.obtain(
							"ice_particle" + j
					);
					particle.position.set(
							pos[0] + MathUtil.randomBalanced() * 20.0f,
							pos[1] + MathUtil.randomBalanced() * 20.0f,
							z + 32.0f
					);
					particle.position.velocity.setChildY(50.0f);
					particle.position.velocity.damping = 0.85f;
					projectile.rotation.copyInto(particle.rotation);
					particle.sprite.setAsset(Asset.load(
							"gfx/special/iceProjectile"
					));
					particle.scale.set(0.0f, 0.0f);
					// Particles grow from zero to full size in 0.1 seconds while fading over one
					// second toward blue for the first effect or red for the second.
					particle.scale.tweenTo(1.0f, 1.0f, 0.1f, Easing.CONSTANT);
					particle.color.set(1.0f, 1.0f, 1.0f, 1.0f);
					if (i == 1) {
						particle.color.tweenTo(30.0f, 30.0f, 255.0f, 0.0f, 1.0f, Easing.CONSTANT);
					} else {
						particle.color.tweenTo(255.0f, 30.0f, 30.0f, 0.0f, 1.0f, Easing.CONSTANT);
					}
					// The kill trigger fires when the colour tween finishes, so each particle
					// lives about one second.
					particle.addTrigger(new Trigger("kill", new Event(particle, EventType.GAME, "reached_target_color"), new Event(particle, EventType.GAME, "kill"), TriggerScope.TARGET));
					particle.boundsFixed = true;
					particle.registerByName = false;
					Engine.activeLayer.add(particle);
				}
			}
		}
	}
	
	@Override
	public final String getKey() {
		return "Geyser";
	}

	@Override
	public final String getPowerId() {
		return "red_blue";
	}
}
