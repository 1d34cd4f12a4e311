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
import com.dranotec.star_reaction.RockStar;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

/**
 * The Gatling gun shoots at an entire row.
 */
public final class GatlingBarrage extends SpecialPower {
	// Number of rounds fired.
	private int shotCount;

	// Time left until the next shot.
	private float shotCooldown;

	// Index of the column currently targeted.
	private int targetColumn;

	/**
	 * Sets default values.
	 */
	public GatlingBarrage() {
		maxShots = 2;
		shotsLeft = 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "High-powered Gatling gun\nfires at two rows, obliterating\nall objects in its path.";
	}

	/**
	 * Return the name of this power.
	 * 
	 * @return Power name.
	 */
	@Override
	public String getKey() {
		return "Gatling Barrage";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPowerId() {
		return "endless_yellow";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLabel() {
		return "Target a row.";
	}

	/**
	 * Preload assets.
	 */
	@Override
	public void onActivate() {
		Asset.queue("snd/sfx/shot");
		Asset.queue("gfx/special/bullet");
		Asset.queue("snd/sfx/star_shatter");
	}

	/**
	 * Determines if the power can be used.
	 * 
	 * @return {@code true} if usable.
	 */
	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Return the types of objects that can be targeted.
	 * 
	 * @return Array of fully enabled types.
	 */
	@Override
	public ObjectType[] getTargetTypes() {
		return new ObjectType[] { ObjectType.ANY };
	}

	/**
	 * Begin targeting a row.
	 */
	@Override
	public void applyEffect() {
		target = new Targeter(TargetShape.ROW, TargetMode.FREE);
		target.spell = this;
		embed(target);
	}

	/**
	 * Reset the board/cursor paused state.
	 */
	@Override
	public void deactivate() {
		GameBoard.getInstance().frozen = false;
		GameBoard.getInstance().inTutorial = false;

		final Cursor cursor = Cursor.getInstance();
		cursor.position.tweenTo(cursor.position.getX(),
				Engine.mainWorld.getHeight() - 350, cursor.position.getZ(), 0.75f, Easing.HERMITE);

		super.deactivate();
	}

	/**
	 * Update the special bar, then expire.
	 */
	@Override
	public void expire() {
		SpecialBar.getInstance().resetEnergy(3);
		super.expire();
	}

	/**
	 * Pause the board and move the cursor to the targeted row.
	 */
	@Override
	public void start(final int x, final int y) {
		super.start(x, y);
		// Counters start over on each use because one instance serves both shots.
		shotCount = 0;
		shotCooldown = 0;
		targetColumn = 0;

		// Both flags are cleared again in deactivate.
		GameBoard.getInstance().frozen = true;
		GameBoard.getInstance().inTutorial = true;

		final Cursor cursor = Cursor.getInstance();
		final float[] tiledXY =
			GameBoard.getInstance().getCellPosition(x, y);
		final float[] cursorXY = cursor.getPosition();

		// tweenY is given the offset from the cursor to the row, not an absolute position.
		cursor.position.tweenBy(tiledXY[1] - cursorXY[1], 0.75f, Easing.HERMITE);
	}

	/**
	 * Handle collision messages.
	 * 
	 * @param event Event reference.
	 */
	@Override
	public void handleMessage(final Event event) {
		if (event.source == this) {
			if (event.message.equals("hit_square")) {
				final GameBoard board = GameBoard.getInstance();

				final int x =
					(Integer) ((DrawableObject) event.data).getData("target_x");
				final int n =
					(Integer) ((DrawableObject) event.data).getData("projectile_num");
				// The row stays fixed at originY for the whole barrage. Only the column comes from
				// the projectile.
				final BoardObject obj = board.getObjectAt(x, originY);
				final float[] tiledXY = board.getCellPosition(x, originY);

				// Clear the space.
				if (obj != null) {
					board.removeAt(x, originY);
				}

				// Changes done.
				board.boardChanged = true;

				// Cleanup after the last round.
				if (n == 40) {
					// Round 40 is the last one step fires. Because 40 is a multiple of 5, that
					// round carries the hit_square trigger, so this is the only place cleanup
					// runs. Keep this 40 and the one in step in agreement.
					deactivate();
				}
			}
			else if (event.message.equals("particle_effect")) {
				final DrawableObject obj = (DrawableObject) event.data;
				final int x = (Integer) obj.getData("target_x");
				final GameBoard board = GameBoard.getInstance();
				final BoardObject square = board.getObjectAt(x, originY);
				final float[] tiledXY =
					board.getCellPosition(x, originY);

				if (square != null) {
					// Kick square around.
					square.origin.set(MathUtil.randomBalanced() * 8.0f, MathUtil.randomBalanced() * 8.0f);
					square.rotation.setAngle(MathUtil.randomBalanced() * 0.15f);

					// Puff particle effect.
					String spriteName = "";

					// Determine if rock or star type.
					boolean rock = false;
					boolean star = false;
					if (square instanceof Star) {
						star = true;
						spriteName = "gfx/stars/fragment";
						// Sounds are keyed by name and skipped while one is already playing, so at
						// most one glass sound from this power plays at a time.
						if (!SoundInstance.isPlaying("yellow_glass")) {
							if (MathUtil.coinFlip()) {
								SoundInstance.play(SoundInstance.create(
										"yellow_glass",
										Asset.load("snd/sfx/glass1")));
							}
							else {
								SoundInstance.play(SoundInstance.create(
										"yellow_glass",
										Asset.load("snd/sfx/glass2")));
							}
						}
					}
					else if (square instanceof RockStar) {
						rock = true;
						spriteName = square.sprite.currentSprite.getAsset().getName();

						// Prevent crazy levels of noise.
						if (!SoundInstance.isPlaying("yellow_rock")) {
							if (MathUtil.coinFlip()) {
								SoundInstance.play(SoundInstance.create(
										"yellow_rock",
										Asset.load("snd/sfx/rockCrumble")));
							}
							else {
								SoundInstance.play(SoundInstance.create(
										"yellow_rock",
										Asset.load("snd/sfx/rockCrumble2")));
							}
						}
					}

					if (star || rock) {
						// Determine number of particles to emit.
						int n = (Engine.settings.getData("particle_amount").equals("low") ?
								3 : 5);

						// Render each shatter particle.
						for (int i = 0; i < n; ++i) {
							DrawableObject part = null;
							if (rock) {
								// Stars get a copied fragment below, so only rocks take a pooled
								// object here.
								part = DrawableObject.obtain("part");
							}

							// Influence color using parent square.
							int u = 0;
							if (square.getType() != ObjectType.COLORLESS) {
								// Star.fragments is read in blocks of eight per colour. Colorless
								// stars use indexes 48 to 55.
								u = square.getType().getValue() * 8;
							}
							else {
								u = 48;
							}
							float scale;

							// Select a particle fragment, compatible with color.
							if (star) {
								u += MathUtil.randomInt(0, 7);
								part = (DrawableObject)((DrawableObject)Star.fragments.get(u)).createCopy();
								scale = 1.0f;
							}
							else  {
								part.sprite.setAsset(Asset.load(spriteName));
								scale = 0.25f + (float)Math.random()*0.1f;
							}

							// Random position - may be outside square.
							final float px =
								tiledXY[0] + (MathUtil.randomBalanced()*part.sprite.getWidth()*0.4f);
							final float py =
								tiledXY[1] + (MathUtil.randomBalanced()*part.sprite.getHeight()*0.4f);
							part.position.set(px, py, 32);

							part.scale.set(scale, scale);

							// Cast into air in an upward arc.
							final float vx = (MathUtil.randomBalanced()*250.0f);
							// Gravity below is positive, so negative y is upward. Each piece
							// leaves with an upward speed between 250 and 750.
							final float vy = -250.0f - ((float)Math.random()*500.0f);

							// Add random spin.
							final float av = (MathUtil.randomBalanced()*100.0f);

							// Update velocity based on projectile.
							final float upvx =
								vx + (obj.position.velocity.getX()*0.15f);
							final float upvy =
								vy + (obj.position.velocity.getY()*0.15f);

							part.position.velocity.setXY(upvx, upvy);
							part.position.velocity.setGravity(2000.0f);

							part.rotation.velocity.setX(av);

							// Prepare part for auto-cleanup.
							part.removeWhenCulled = true;
							part.cullable = true;
							part.boundsFixed = true;
							part.registerByName = false;

							// Add to game engine.
							Engine.activeLayer.add(part);
						}
					}
				}

				// Event dealt with.
				event.consume();
			}
		}

		// hit_square is not consumed, so it also reaches the parent handler. particle_effect is
		// consumed above and stops here.
		if (!event.isConsumed()) {
			super.handleMessage(event);
		}
	}

	/**
	 * Fire rounds at the targeted row once the cursor is in place.
	 */
	@Override
	public void step(final float delta) {
		super.step(delta);
		if (powerActive) {
			final Cursor cursor = Cursor.getInstance();
			// Firing waits until the tween started in start has brought the cursor level with the
			// targeted row.
			if (cursor.position.isStationary()) {
				if ((shotCooldown <= 0) && (shotCount < 40)) {
					// Count this round.
					++shotCount;

					// Pew pew pew.
					SoundInstance.play(SoundInstance.create("bullet_shot",
							Asset.load("snd/sfx/shot")));
					// The cooldown only counts down on frames that do not fire, so rounds come at
					// most every 0.05 s plus one frame. All 40 rounds take at least 2 s.
					shotCooldown = 0.05f;

					final float[] cursorXY = cursor.getPosition();
					final float angle = cursor.getAngle();
					final float[] tiledXY =
						GameBoard.getInstance().getCellPosition(targetColumn, originY);
					// Travel is the horizontal gap to the target cell. It drains at 2500 per
					// second, the same as the bullet speed, so hp reaches zero once the bullet has
					// flown that far along its heading. A gap of 500 ends the round after 0.2 s.
					final float hp = tiledXY[0] - cursorXY[0];

					// Create a projectile.
					final DrawableObject proj =
						DrawableObject.obtain("bullet");
					proj.position.set(cursorXY[0], cursorXY[1], 32);
					proj.sprite.setAsset(Asset.load("gfx/special/bullet"));
					proj.rotation.setAngle(angle);
					proj.position.velocity.setXY((float)Math.cos(angle) * 2500.0f,
							(float)Math.sin(angle) * 2500.0f);

					// Attach HP value.
					final ValueNode hpValue =
						new ValueNode("hp", hp, Limit.obtain(0f, hp));
					hpValue.setDelta(-2500.0f);
					proj.addChild(hpValue);
					proj.setData("projectile_num", shotCount);
					proj.setData("target_x", targetColumn);

					// Every fifth round clears a square and moves to the next column.
					if ((shotCount % 5) == 0) {
						proj.addTrigger(new Trigger("hit_square",
								new Event(proj, EventType.GAME, "hp_minimum_value_reached"),
								new Event(this, EventType.GAME, "hit_square", proj),
								TriggerScope.TARGET));

						++targetColumn;
					}

					proj.addTrigger(new Trigger("particle_effect",
							new Event(proj, EventType.GAME, "hp_minimum_value_reached"),
							new Event(this, EventType.GAME, "particle_effect", proj),
							TriggerScope.TARGET));

					proj.addTrigger(new Trigger("kill",
							new Event(proj, EventType.GAME, "hp_minimum_value_reached"),
							new Event(proj, EventType.GAME, "kill"),
							TriggerScope.LOCAL));

					// Add to scene.
					Engine.activeLayer.add(proj);

					// Cursor feedback.
					cursor.recoil(5.0f);
				}
				else {
					shotCooldown -= delta;
				}
			}
		}
	}
}
