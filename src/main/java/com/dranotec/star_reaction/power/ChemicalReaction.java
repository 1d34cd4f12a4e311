package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.bolt.a.Drift;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.Cursor;

import java.util.ArrayList;

/**
 * ChemicalReaction is a SpecialPower
 */
public final class ChemicalReaction extends SpecialPower {

	/* Fields */
	private DrawableObject projectile;
	private float pulseTimer;
	private float effect1Sign;
	private float effect2Sign;

	/**
	 * Constructor
	 */
	public ChemicalReaction() {
		super();
		this.maxShots = 1;
		this.shotsLeft = 1;
		this.projectile = null;
		this.pulseTimer = 0.0f;
		// The signs start opposite and are always flipped together, so the two effect objects stay
		// mirrored about the projectile.
		this.effect1Sign = -1.0f;
		this.effect2Sign = 1.0f;
	}

	/**
	 * Return the description of this SpecialPower
	 *
	 * @return the description of this SpecialPower
	 */
	@Override
	public final String getName() {
		return "Volatile acid and stable base mix\n"
				+ "together, causing a powerful explosion\n"
				+ "in a target area.";
	}

	/**
	 * Return the label of this SpecialPower
	 *
	 * @return the label of this SpecialPower
	 */
	@Override
	public final String getLabel() {
		return "Target an area.";
	}

	/**
	 * Queue the assets used by this SpecialPower
	 */
	@Override
	public final void onActivate() {
		Asset.queue("snd/sfx/slime");
		Asset.queue("gfx/special/acidBulletA/frame0000");
		Asset.queue("gfx/special/acidBulletA/frame0001");
		Asset.queue("gfx/special/acidBulletA/frame0002");
		Asset.queue("gfx/special/acidBulletA/frame0003");
		Asset.queue("gfx/special/acidBulletA/frame0004");
		Asset.queue("gfx/special/acidBulletA/frame0005");
		Asset.queue("gfx/special/iceProjectile/frame0000");
		Asset.queue("gfx/special/iceProjectile/frame0001");
		Asset.queue("gfx/special/iceProjectile/frame0002");
		Asset.queue("gfx/special/iceProjectile/frame0003");
		Asset.queue("gfx/special/iceProjectile/frame0004");
		Asset.queue("gfx/special/iceProjectile/frame0005");
		Asset.queue("snd/sfx/explosion1");
		// Explosion frames run from 0 to 13, zero-padded to four digits. For example, 5 gives
		// frame0005 and 12 gives frame0012.
		for (int a = 0; a <= 13; a++) {
			String frame = "";
			if (a < 10) {
				frame = "0";
			}
			Asset.queue(
					"gfx/special/explosion/frame00"
					+ frame
					+ a);
		}
	}

	/**
	 * Check if this SpecialPower is ready to be activated
	 *
	 * @return true if the SpecialPower can be activated
	 */
	@Override
	public final boolean isReady() {
		// The power can only be used when the board holds at least one colour tile or rock.
		return (GameBoard.getInstance().countColorTiles() > 0
				|| GameBoard.getInstance().countRocks() > 0);
	}

	/**
	 * Return an array with the types which will be considered by this
	 * SpecialPower
	 *
	 * @return an array with the types which will be considered by this
	 *         SpecialPower
	 */
	@Override
	public final ObjectType[] getTargetTypes() {
		// Only non-empty cells are valid targets.
		return new ObjectType[] {ObjectType.NONEMPTY};
	}

	/**
	 * Set up the targeter of the SpecialPower
	 */
	@Override
	public final void applyEffect() {
		this.target = new Targeter(
				TargetShape.SQUARE3,
				TargetMode.FREE);
		this.target.spell = this;
		embed(this.target);
	}

	/**
	 * STOP the SpecialPower immediately
	 */
	@Override
	public final void deactivate() {
		super.deactivate();
	}

	/**
	 * End the SpecialPower
	 */
	@Override
	public final void expire() {
		// Both energy bars are reset before the base class expires the power.
		SpecialBar.getInstance().resetEnergy(2);
		SpecialBar.getInstance().resetEnergy(1);
		super.expire();
	}

	/**
	 * Start the SpecialPower
	 *
	 * @param x
	 *   		x position of the target
	 * @param y
	 * 			y position of the target
	 */
	@Override
	public final void start(
			final int x,
			final int y) {
		super.start(x, y);
		// The cursor is aimed at the target here because step() later launches along the cursor's
		// angle.
		Cursor.getInstance().aimAt(x, y);
	}

	/**
	 * Handle a message
	 *
	 * @param e The Event to handle
	 */
	@Override
	public final void handleMessage(
			final Event e) {
		// Only events this power sent to itself are handled here. Anything left unconsumed still
		// reaches the base class below.
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				// Get the board
				final GameBoard board = GameBoard.getInstance();

				// Get the object
				board.getObjectAt(
						this.originX,
						this.originY);

				// Get the object position
				final float objectPos[] = board.getCellPosition(
						this.originX,
						this.originY);

				// This clears the 3x3 block centred on the origin cell, matching the SQUARE3
				// targeter shape.
				for (int a = this.originX - 1; a <= this.originX + 1; a++) {
					for (int b = this.originY - 1; b <= this.originY + 1; b++) {
						// Remove the object
						board.removeAt(a, b);
					}
				}
				// The changed flag is set only after all nine removals are done.
				board.boardChanged = true;

				// Play the sound
				SoundInstance.play(SoundInstance.create(
						"explosion",
						Asset.load("snd/sfx/explosion1")));

				// Create explosion object
				final DrawableObject d =
						DrawableObject.obtain("explosion");
				// The explosion removes itself when its animation stops, through the trigger
				// below.
				d.sprite.setAsset(Asset.load("gfx/special/explosion"));
				d.color.set(0.2f, 1.0f, 1.0f, 1.0f);
				d.position.set(
						objectPos[0],
						objectPos[1],
						34.0f);
				d.rotation.setAngle(MathUtil.randomBalanced() * (float) Math.PI);
				d.rotation.velocity.setX(0.5f);
				d.scale.set(
						0.8f,
						0.8f);
				d.addTrigger(new Trigger(
						"kill",
						new Event(d, EventType.GAME,
								"animation_stop"),
						new Event(d, EventType.GAME,
								"kill"),
						TriggerScope.LOCAL));
				Engine.activeLayer.add(d);

				// Create particle emitter
				final ParticleGroup e1 =
						new ParticleGroup("chemical_reaction_hit_psys");
				Engine.activeLayer.add(e1);

				// Create the acid particle archetype
				final ArrayList<DrawableObject> archetypes =
						new ArrayList<DrawableObject>();
				final DrawableObject acid2 =
						DrawableObject.obtain("acid_part");
				acid2.position.set(0.0f, 0.0f, 30.0f);
				acid2.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
				acid2.rotation.randomStart = true;
				acid2.scale.set(0.3f, 0.3f);
				acid2.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
				acid2.color.set(0.1f, 0.9f, 1.0f, 1.0f);
				acid2.removeWhenCulled = true;
				acid2.cullable = true;
				acid2.boundsFixed = true;
				archetypes.add(acid2);

				// Create the particle emitter
				final ParticleEmitter pe = new ParticleEmitter(
						"gen",
						archetypes);
				pe.lifeTimer.setValue(0.0f);
				pe.holdEmission = true;
				pe.emitRate = 40.0f;
				// The low particle setting halves the emission rate, from 40 to 20.
				if (Engine.settings.getData("particle_amount").equals(
						"low")) {
					pe.emitRate /= 2.0f;
				}
				pe.lifeBase = 9.0f;
				pe.emitPosition.setXY(1000.0f, 0.0f);
				pe.emitPosition.damping = 1.0f;
				pe.spreadAngle = 1.0f;
				pe.spreadJitter = 0.25f;
				pe.position.set(objectPos[0], objectPos[1]);
				e1.addObject(pe);

				// Add a Drift to the ParticleGroup
				e1.addObject(new Drift(
						"gravity",
						Velocity.obtainXY(0.0f, 2700.0f)));

				// Deactivate the SpecialPower
				super.deactivate();
			}
		}
		if (!e.isConsumed()) {
			super.handleMessage(e);
		}
	}

	/**
	 * Step the SpecialPower
	 *
	 * @param delta Time step
	 */
	@Override
	public final void step(final float delta) {
		super.step(delta);

		// If SpecialPower is active
		if (this.powerActive) {
			// Find the cursor
			final Cursor cursor = Cursor.getInstance();
			if (cursor.isAimed()) {
				// Check if projectile needs to be created
				if (this.projectile == null) {
					// Play sound
					SoundInstance.play(SoundInstance.create(
							"slime",
							Asset.load("snd/sfx/slime")));

					// Create a projectile
					float cursorPos[] = cursor.getPosition();
					// The launch point is the cursor position, and the velocity follows the cursor
					// angle. The flight length comes from the target cell, so the aim and the
					// target must agree for the hit to land on that cell.
					float angle = cursor.getAngle();
					float objectPos[] = GameBoard.getInstance()
							.getCellPosition(
									this.originX,
									this.originY);
					float distance = MathUtil.distance(
							cursorPos[0],
							cursorPos[1],
							objectPos[0],
							objectPos[1]);
					this.projectile = DrawableObject.obtain("projectile");
					this.projectile.position.set(
							cursorPos[0],
							cursorPos[1],
							32.0f);
					this.projectile.rotation.setAngle(angle);
					this.projectile.position.velocity.setXY(
							700.0f * (float) Math.cos(angle),
							700.0f * (float) Math.sin(angle));
					final ValueNode controller = new ValueNode(
							"hp",
							distance,
							Limit.obtain(0.0f, distance));
					// The hp node starts at the distance from the cursor to the target cell and
					// drains at 700 per second, the same speed the projectile flies. It therefore
					// empties just as the projectile has covered that distance. For example, 350
					// units empties in 0.5 s.
					controller.setDelta(-700.0f);
					this.projectile.addChild(controller);
					// The hp-minimum event fires two triggers: this one tells the power to
					// detonate, and the next one removes the projectile itself.
					this.projectile.addTrigger(new Trigger(
							"hit_square",
							new Event(this.projectile, EventType.GAME,
									"hp_minimum_value_reached"),
							new Event(this, EventType.GAME,
									"hit_square"),
							TriggerScope.TARGET));
					this.projectile.addTrigger(new Trigger(
							"kill",
							new Event(this.projectile, EventType.GAME,
									"hp_minimum_value_reached"),
							new Event(this.projectile, EventType.GAME,
									"kill"),
							TriggerScope.LOCAL));
					Engine.activeLayer.add(this.projectile);

					// Create the acid
					final DrawableObject acid =
							DrawableObject.obtain("acid");
					acid.sprite.setAsset(
							Asset.load(
									"gfx/special/acidBulletA"));
					// The acid sprite is shifted along the projectile's local x by 40% of its own
					// width.
					acid.origin.translate(
							acid.sprite.getWidth() * 0.4f,
							0.0f);
					acid.color.set(0.1f, 0.9f, 1.0f, 1.0f);
					this.projectile.embed(acid);

					// Create the first effect object
					final DrawableObject effect1 = DrawableObject.obtain("effect1");
					effect1.position.set(0.0f, 0.0f, -1.0f);
					this.projectile.embed(effect1);

					// Create the second effect object
					final DrawableObject effect2 = DrawableObject.obtain("effect2");
					effect2.position.set(0.0f, 0.0f, 1.0f);
					this.projectile.embed(effect2);

					// Create particle emitter
					final ParticleGroup e =
							new ParticleGroup("chemical_reaction_fire_psys");
					Engine.activeLayer.add(e);

					// Create the acid particle archetype
					final ArrayList<DrawableObject> archetypes =
							new ArrayList<DrawableObject>();
					final DrawableObject acid2 =
							DrawableObject.obtain("acid_part");
					acid2.position.set(0.0f, 0.0f, 30.0f);
					acid2.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
					acid2.rotation.randomStart = true;
					// Trail particles reuse the acid colour so the trail matches the projectile.
					acid2.color.set(
							acid.color.red,
							acid.color.green,
							acid.color.blue,
							1.0f);
					acid2.scale.set(0.3f, 0.3f);
					acid2.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
					acid2.removeWhenCulled = true;
					acid2.cullable = true;
					acid2.boundsFixed = true;
					archetypes.add(acid2);

					// Create the particle emitter
					final ParticleEmitter pe = new ParticleEmitter(
							"gen",
							archetypes);
					pe.lifeTimer.setValue(0.0f);
					pe.holdEmission = true;
					pe.emitRate = 40.0f;
					if (Engine.settings.getData("particle_amount").equals(
							"low")) {
						pe.emitRate /= 2.0f;
					}
					pe.lifeBase = 9999.0f;
					// The trail is emitted along the cursor angle with a magnitude of 1500.
					pe.emitPosition.setXY(
							1500.0f * (float) Math.cos(cursor.getAngle()),
							1500.0f * (float) Math.sin(cursor.getAngle()));
					pe.emitPosition.damping = 1.0f;
					pe.spreadAngle = 0.125f;
					pe.spreadJitter = 0.25f;
					pe.position.set(cursorPos[0], cursorPos[1]);
					e.addObject(pe);

					// Add a Drift to the ParticleGroup
					e.addObject(new Drift(
							"gravity",
							Velocity.obtainXY(0.0f, 2700.0f)));

					// Cursor feedback.
					cursor.recoil(8.0f);
				} else {
					// Pulse effect
					final float pulse =
							(float) Math.sin(this.projectile.getElapsed()
									* 5.0f);

					// Check if pulse timer needs to be reset
					this.pulseTimer -= delta;
					if (this.pulseTimer <= 0.0f) {
						this.pulseTimer += 0.2f;
						this.effect1Sign *= -1.0f;
						this.effect2Sign *= -1.0f;
					}

					// Move the effect objects with the pulse
					DrawableObject effect =
							this.projectile.findEmbedded("effect1");
					// The vertical offset is 50 * sin(elapsed * 5), so the effects swing up to 50
					// units with a period of about 1.26 s.
					effect.position.set(
							effect.position.getX(),
							50.0f * pulse * this.effect1Sign);
					effect =
							this.projectile.findEmbedded("effect2");
					effect.position.set(
							effect.position.getX(),
							pulse * 50.0f * this.effect2Sign);

					for (int a = 1; a <= 2; a++) {
						final float[] pos =
								this.projectile.findEmbedded(
										"effect" + a).position.getWorldXY();
						// Particles take the effect's z of -1 or +1, giving 31 or 33. This places
						// them just below or above the projectile at 32.
						float rank =
								this.projectile.findEmbedded(
										"effect" + a).position.getZ();
						// This spawns 4 ice particles per effect object every step, or 2 on the
						// low particle setting.
						int par = 4;
						if (Engine.settings.getData(
							"particle_amount").equals("low")) {
							par = 2;
						}
						for (int b = 0; b < par; b++) {
							final DrawableObject particle =
									DrawableObject.obtain("ice_particle" + b);
							particle.position.set(
									pos[0] + MathUtil.randomBalanced() * 20.0f,
									pos[1] + MathUtil.randomBalanced() * 20.0f,
									32.0f + rank);
							particle.position.velocity.setChildY(50.0f);
							particle.position.velocity.damping = 0.85f;
							// Particles inherit the projectile's current rotation so their sprites
							// line up with its flight.
							this.projectile.rotation.copyInto(particle.rotation);
							particle.sprite.setAsset(Asset.load(
									"gfx/special/iceProjectile"));
							particle.scale.set(0.0f, 0.0f);
							particle.scale.tweenTo(
									1.0f,
									1.0f,
									0.1f,
									Easing.CONSTANT);
							// Each particle fades to zero alpha over 1.5 s, and the trigger below
							// removes it once that target colour is reached.
							particle.color.set(
									235.0f,
									235.0f,
									255.0f,
									1.0f);
							particle.color.tweenTo(
									1.0f,
									1.0f,
									1.0f,
									0.0f,
									1.5f,
									Easing.CONSTANT);
							particle.addTrigger(new Trigger(
									"kill",
									new Event(particle, EventType.GAME,
											"reached_target_color"),
									new Event(particle, EventType.GAME,
											"kill"),
									TriggerScope.TARGET));
							particle.boundsFixed = true;
							particle.registerByName = false;
							Engine.activeLayer.add(particle);
						}
					}
				}
			}
		}
	}

	/**
	 * Return the hash key of this SpecialPower
	 *
	 * @return the hash key of this SpecialPower
	 */
	@Override
	public final String getKey() {
		return "Chemical Reaction";
	}

	/**
	 * Get the name of the ChemicalReaction's PowerId
	 * @return Name of the GREEN_BLUE Power
	 */
	@Override
	public final String getPowerId() {
		return "green_blue";
	}
}
