/*
 * Lets the player pick one colored star, fires an acid projectile at it from the cursor, and on
 * impact turns that star colorless with a splash animation, sound and particles. applyEffect
 * embeds a single-cell targeter. start aims the cursor at the chosen cell. step waits until the
 * cursor is aimed and then launches the projectile. The projectile's trigger sends "hit_square"
 * back to this power, and handleMessage alters the star and ends the power. The projectile field
 * is never cleared after firing, so each instance fires at most once.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

import java.util.ArrayList;

/**
 * Removes color from a target star, leaving a colorless star.
 */
public final class Desaturate extends SpecialPower {
	// Acid projectile, once fired.
	private DrawableObject projectile;

	/**
	 * Sets default values.
	 */
	public Desaturate() {
		maxShots = 1;
		shotsLeft = 1;

		// A null projectile is the "not yet fired" test in step; once set it blocks any further
		// shot.
		projectile = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		// The embedded \n characters split the description across lines.
		return "Acid eats away at a target star,\nturning it colorless. (Colorless stars\ncan be matched with any color.)";
	}

	/**
	 * Return the name of this power.
	 * 
	 * @return Power name.
	 */
	@Override
	public String getKey() {
		return "Desaturate";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPowerId() {
		return "green";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLabel() {
		return "Target a star.";
	}

	/**
	 * Preload assets.
	 */
	@Override
	public void onActivate() {
		// Missile assets.
		Asset.queue("snd/sfx/slime");
		// These bullet frames and the slime sound are what step loads when firing; the splash
		// frames and sploosh sound below are what handleMessage loads on impact.
		Asset.queue("gfx/special/acidBulletA/frame0000");
		Asset.queue("gfx/special/acidBulletA/frame0001");
		Asset.queue("gfx/special/acidBulletA/frame0002");
		Asset.queue("gfx/special/acidBulletA/frame0003");
		Asset.queue("gfx/special/acidBulletA/frame0004");
		Asset.queue("gfx/special/acidBulletA/frame0005");

		// Splash assets.
		Asset.queue("gfx/special/acidSingle/frame0000");
		Asset.queue("gfx/special/acidSingle/frame0001");
		Asset.queue("gfx/special/acidSingle/frame0002");
		Asset.queue("gfx/special/acidSingle/frame0003");
		Asset.queue("gfx/special/acidSingle/frame0004");
		Asset.queue("gfx/special/acidSingle/frame0005");
		Asset.queue("gfx/special/acidSingle/frame0006");
		Asset.queue("gfx/special/acidSingle/frame0007");
		Asset.queue("gfx/special/acidSingle/frame0008");
		Asset.queue("gfx/special/acidSingle/frame0009");
		Asset.queue("gfx/special/acidSingle/frame0010");
		Asset.queue("gfx/special/acidSingle/frame0011");
		Asset.queue("gfx/special/acidSingle/frame0012");
		Asset.queue("gfx/special/acidSingle/frame0013");
		Asset.queue("gfx/special/acidSingle/frame0014");
		Asset.queue("gfx/special/acidSingle/frame0015");
		Asset.queue("gfx/special/acidSingle/frame0016");
		Asset.queue("gfx/special/acidSingle/frame0017");
		Asset.queue("gfx/special/acidSingle/frame0018");
		Asset.queue("gfx/special/acidSingle/frame0019");
		Asset.queue("gfx/special/acidSingle/frame0020");

		// Sound asset.
		Asset.queue("snd/sfx/sploosh");
	}

	/**
	 * Determines if the board holds a colored star to target.
	 * 
	 * @return {@code true} if a colored star exists.
	 */
	@Override
	public boolean isReady() {
		// Scans every cell and returns true if any holds one of the six colored types; colorless
		// or other objects don't count, so a board with none of these returns false.
		boolean valid = false;

		final GameBoard board = GameBoard.getInstance();
		for (int x = 0; x < GameBoard.columns; ++x) {
			for (int y = 0; y < GameBoard.rows; ++y) {
				final BoardObject obj = board.getObjectAt(x, y);
				if (obj != null) {
					final ObjectType t = obj.getType();
					if ((t == ObjectType.RED) || (t == ObjectType.ORANGE) ||
							(t == ObjectType.YELLOW) || (t == ObjectType.GREEN) ||
							(t == ObjectType.BLUE) || (t == ObjectType.VIOLET)) {
						valid = true;
						// This break leaves only the row loop, so the remaining columns are still
						// scanned; valid cannot go back to false, so the result is unchanged.
						break;
					}
				}
			}
		}

		return valid;
	}

	/**
	 * Return the types of objects that can be targeted.
	 * 
	 * @return Array of fully enabled types.
	 */
	@Override
	public ObjectType[] getTargetTypes() {
		// These are the same six types isReady checks.
		return new ObjectType[] {
			ObjectType.RED,
			ObjectType.ORANGE,
			ObjectType.YELLOW,
			ObjectType.GREEN,
			ObjectType.BLUE,
			ObjectType.VIOLET,
		};
	}

	/**
	 * Begin targeting a single star.
	 */
	@Override
	public void applyEffect() {
		// The targeter is linked back to this power through spell before being embedded.
		target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
		target.spell = this;
		embed(target);
	}

	@Override
	public void deactivate() {
		// The impact handler calls super.deactivate directly, so this override is not on that
		// path.
		super.deactivate();
	}

	/**
	 * Update the special bar, then expire.
	 */
	@Override
	public void expire() {
		// The special bar is reset before the base expiry runs.
		SpecialBar.getInstance().resetEnergy(2);
		super.expire();
	}

	/**
	 * Aim the cursor at the targeted star.
	 */
	@Override
	public void start(final int column, final int row) {
		// The base start runs first; aimAt then turns the cursor, and step waits on isAimed before
		// it fires.
		super.start(column, row);
		final Cursor c = Cursor.getInstance();
		c.aimAt(column, row);
	}

	/**
	 * Handle collision messages.
	 * 
	 * @param event Event reference.
	 */
	@Override
	public void handleMessage(final Event event) {
		// Only events sourced from this power are handled here; the projectile's trigger sends
		// "hit_square" with this power as its source.
		if (event.source == this) {
			if (event.message.equals("hit_square")) {
				final GameBoard board = GameBoard.getInstance();

				// originX and originY are read again here instead of being stored on the
				// projectile, so the impact always lands on the cell passed to start.
				final BoardObject obj = board.getObjectAt(originX, originY);
				final float[] tiledXY =
					board.getCellPosition(originX, originY);
				// The splash sprite is placed at the cell center, while the particle emitter below
				// uses the cell position from getCellPosition.
				final float[] centerXY =
					GameBoard.cellCenter(originX, originY);

				// Reduce star to colorless.
				if (obj != null) {
					// Only a Star loses its color, but any non-null object still marks the board
					// as changed.
					if (obj instanceof Star) {
						((Star)obj).setColorless();
					}

					// Changes done.
					board.boardChanged = true;
				}

				SoundInstance.play(SoundInstance.create("sploosh",
						Asset.load("snd/sfx/sploosh")));
				
				final DrawableObject acid =
					DrawableObject.obtain("acid_single");
				acid.sprite.setAsset(Asset.load("gfx/special/acidSingle"));
				acid.position.set(centerXY[0], centerXY[1], 99);
				// When the splash animation stops, the board is told to drop the sprite from its
				// extras and the sprite is killed.
				acid.addTrigger(new Trigger("kill",
					new Event(acid, EventType.GAME, "animation_stop"),
					new Event[] {
						new Event(board, EventType.GAME, "remove_extra", acid),
						new Event(acid, EventType.GAME, "kill"),
					},
					TriggerScope.TARGET));

				board.embed(acid);
				// Tracking the sprite in extraObjects is what the "remove_extra" event in the
				// trigger above refers to.
				board.extraObjects.add(acid);

				// Particle system.
				final ParticleGroup psys = new ParticleGroup("acid_splash_psys");
				Engine.activeLayer.add(psys);

				final ArrayList<DrawableObject> particles =
					new ArrayList<DrawableObject>();
				// Particle representations.
				final DrawableObject part1 =
					DrawableObject.obtain("acid_part");
				part1.position.set(0, 0, 30);
				part1.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
				part1.rotation.randomStart = true;
				part1.scale.set(0.3f, 0.3f);
				// Each particle starts at 0.3 scale and shrinks to zero.
				part1.scale.tweenTo(0f, 0f, 1f, Easing.CONSTANT);
				part1.removeWhenCulled = true;
				part1.cullable = true;
				part1.boundsFixed = true;
				particles.add(part1);

				// Emitter.
				final ParticleEmitter gen =
					new ParticleEmitter("gen", particles);
				gen.lifeTimer.setValue(0.0f);
				gen.holdEmission = true;

				// Particle volume.
				gen.emitRate = 40.0f;
				// With a low particle setting the rate halves, from 40 to 20.
				if (Engine.settings.getData("particle_amount").equals("low")) {
					gen.emitRate /= 2.0f;
				}

				gen.lifeBase = 9999.0f;

				// For the splash the emit vector points along +x at 1000 with a spread of 1, so
				// droplets fan out widely; the 2700 downward drift pulls them back.
				gen.emitPosition.setXY(1000.0f, 0f);
				gen.emitPosition.damping = 1.0f;
				gen.spreadAngle = 1f;
				gen.spreadJitter = 0.25f;

				// Position after initializing emit position.
				gen.position.set(tiledXY[0], tiledXY[1]);

				// Add to system.
				psys.addObject(gen);

				// Add gravity to particle system.
				psys.addObject(
						new Drift("gravity", Velocity.obtainXY(0f, 2700f)));

				// Finish the power.
				super.deactivate();
			}
		}

		// "hit_square" is not consumed here, so it also reaches the superclass handler.
		if (!event.isConsumed()) {
			super.handleMessage(event);
		}
	}

	/**
	 * Fire the acid projectile once the cursor is aimed.
	 */
	@Override
	public void step(final float delta) {
		// The base step runs first; firing only happens while the power is active.
		super.step(delta);
		if (powerActive) {
			final Cursor cursor = Cursor.getInstance();

			if (cursor.isAimed()) {
				if (projectile == null) {
					// Play shot sound.
					SoundInstance.play(SoundInstance.create("slime",
							Asset.load("snd/sfx/slime")));

					final float[] cursorXY = cursor.getPosition();
					final float angle = cursor.getAngle();
					final float[] tiledXY =
						GameBoard.getInstance().getCellPosition(originX, originY);
					// Proximity is the straight-line distance from the cursor to the target cell.
					// It becomes the projectile's starting hp and the hp floor's upper bound.
					final float proximity =
						MathUtil.distance(cursorXY[0], cursorXY[1],
								tiledXY[0], tiledXY[1]);
	
					// Create a projectile.
					projectile =
						DrawableObject.obtain("projectile");
					projectile.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
					// Shifting the origin by 0.4 of the sprite width moves the sprite's pivot
					// along its length.
					projectile.origin.translate(projectile.sprite.getWidth()*0.4f, 0);
					projectile.position.set(cursorXY[0], cursorXY[1], 32);
					projectile.rotation.setAngle(angle);
					// The projectile moves at 900 units per second along the cursor angle.
					projectile.position.velocity.setXY(900f*(float)Math.cos(angle),
							(float)Math.sin(angle)*900.0f);
	
					// Attach HP value.
					final ValueNode hpValue =
						new ValueNode("hp", proximity,
								Limit.obtain(0f, proximity));
					// hp falls at the same 900 per second as the projectile's speed, so it reaches
					// zero once the projectile has covered the proximity distance. For example, a
					// target 450 away gives hp 450, which is used up after 0.5 s.
					hpValue.setDelta(-900.0f);
					projectile.addChild(hpValue);
	
					// When hp reaches its minimum, this TARGET-scoped trigger sends "hit_square"
					// to this power, which handleMessage turns into the impact.
					projectile.addTrigger(new Trigger("hit_square",
							new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
							new Event(this, EventType.GAME, "hit_square"),
							TriggerScope.TARGET));
	
					// The same hp event kills the projectile through a LOCAL-scoped trigger.
					projectile.addTrigger(new Trigger("kill",
							new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
							new Event(projectile, EventType.GAME, "kill"),
							TriggerScope.LOCAL));
	
					// Add to scene.
					Engine.activeLayer.add(projectile);

					// Particle system.
					final ParticleGroup psys = new ParticleGroup("acid_splash_psys");
					// A second particle burst is fired at the muzzle, built the same way as the
					// impact splash.
					Engine.activeLayer.add(psys);

					final ArrayList<DrawableObject> particles =
						new ArrayList<DrawableObject>();
					// Particle representations.
					final DrawableObject part1 =
						DrawableObject.obtain("acid_part");
					part1.position.set(0, 0, 30);
					part1.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
					part1.rotation.randomStart = true;
					part1.scale.set(0.3f, 0.3f);
					part1.scale.tweenTo(0f, 0f, 1f, Easing.CONSTANT);
					part1.removeWhenCulled = true;
					part1.cullable = true;
					part1.boundsFixed = true;
					particles.add(part1);

					// Emitter.
					final ParticleEmitter gen =
						new ParticleEmitter("gen", particles);
					gen.lifeTimer.setValue(0.0f);
					gen.holdEmission = true;

					// Particle volume.
					gen.emitRate = 40.0f;
					// With a low particle setting the rate again halves, from 40 to 20.
					if (Engine.settings.getData("particle_amount").equals("low")) {
						gen.emitRate /= 2.0f;
					}

					gen.lifeBase = 9999.0f;
					// The emit vector has length 1500 along the cursor angle. An angle of 0 gives
					// (1500, 0), and an angle of π/2 gives (0, 1500), so the spray follows the
					// shot.
					gen.emitPosition.setXY(1500f*(float)Math.cos(cursor.getAngle()), 1500f*(float)Math.sin(cursor.getAngle()));
					gen.emitPosition.damping = 1.0f;
					// The 0.125 spread is much narrower than the splash's 1, keeping the muzzle
					// spray close to the firing line.
					gen.spreadAngle = 0.125f;
					gen.spreadJitter = 0.25f;

					// Position after initializing emit position.
					gen.position.set(cursorXY[0], cursorXY[1]);

					// Add to system.
					psys.addObject(gen);

					// Add gravity to particle system.
					psys.addObject(
							new Drift("gravity", Velocity.obtainXY(0f, 2700f)));

					// Cursor feedback.
					cursor.recoil(8.0f);
				}
			}
		}
	}
}
