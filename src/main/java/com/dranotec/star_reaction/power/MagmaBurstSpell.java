/*
 * Implements a column-targeting power that fires one lava projectile and then clears the column's
 * three last rows in step with a splash animation. Once the cursor is aimed, step launches the
 * projectile along the cursor angle together with a trailing particle stream. When the projectile
 * has left the visible area below the world bounds, step moves it over the target column, turns it
 * around and reverses its vertical motion, only once. Its hp runs out after 1900 / 900 ≈ 2.11
 * seconds and sends "hit_square" to handleMessage. That handler starts the splash effects and
 * three timers, and each timer's finish message removes one row, the last one also deactivating
 * the power.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TimerNode;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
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

public final class MagmaBurstSpell extends SpecialPower {
	/**
	 * Null until the first aimed frame; a non-null value is what stops step from launching a
	 * second shot.
	 */
	private DrawableObject projectile;
	/**
	 * Set after the off-screen turnaround so the projectile is moved over the column only once.
	 */
	private boolean launched;
	private boolean splashed;
	
	public MagmaBurstSpell() {
		maxShots = 1;
		shotsLeft = 1;
		projectile = null;
		launched = false;
		splashed = false;
	}
	
	@Override
	public final String getName() {
		return "Lava rises in a target\n" +
				"column, destroying the three\n" +
				"bottommost objects.";
	}
	
	@Override
	public final String getLabel() {
		return "Target a column.";
	}
	
	@Override
	public final void onActivate() {
		Asset.queue("snd/sfx/slime");
		Asset.queue("snd/sfx/fireball");
		Asset.queue("gfx/special/lavaBullet/frame0000");
		Asset.queue("gfx/special/lavaBullet/frame0001");
		Asset.queue("gfx/special/lavaBullet/frame0002");
		Asset.queue("gfx/special/lavaBullet/frame0003");
		Asset.queue("gfx/special/lavaBullet/frame0004");
		Asset.queue("gfx/special/lavaBullet/frame0005");
		Asset.queue("snd/sfx/lava");
		// Queues splash frames 0 to 28, with the "0" prefix keeping two digits, so i = 5 gives
		// "frame0005".
		for (int i = 0; i <= 28; i++) {
			String prefix = "";
			if (i < 10) {
				prefix = "0";
			}
			Asset.queue("gfx/special/lavaSplash/frame00" + prefix + i);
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
		// Resets the special-bar energy at indices 5 and 2 before the base class expiry runs.
		SpecialBar.getInstance().resetEnergy(5);
		SpecialBar.getInstance().resetEnergy(2);
		super.expire();
	}
	
	@Override
	public final void start(int row, int column) {
		super.start(row, column);
		// Resets the cursor after the base class records the chosen cell.
		Cursor.getInstance().reset();
	}
	
	@Override
	public final void handleMessage(Event message) {
		if (message.source == this) {
			if (message.message.equals("hit_square")) {
				GameBoard gameboard = GameBoard.getInstance();
				float[] position = gameboard.getCellPosition(originX, GameBoard.rows - 1);
				float[] center = gameboard.cellCenter(originX, GameBoard.rows - 1);
				
				SoundInstance.play(SoundInstance.create("lava", Asset.load("snd/sfx/lava")));
				
				// Rows rows - 3 to rows - 1 are the column's last three rows; any that are empty
				// are skipped, and those present get the effect now but are removed later by the
				// timers.
				BoardObject kill1 = gameboard.getObjectAt(originX, GameBoard.rows - 3);
				BoardObject kill2 = gameboard.getObjectAt(originX, GameBoard.rows - 2);
				BoardObject kill3 = gameboard.getObjectAt(originX, GameBoard.rows - 1);
				if (kill1 != null) {
					kill1.setEffect();
				}
				if (kill2 != null) {
					kill2.setEffect();
				}
				if (kill3 != null) {
					kill3.setEffect();
				}

				ParticleGroup streamPsys = new ParticleGroup("acid_splash_psys");
				Engine.activeLayer.add(streamPsys);
				ArrayList particleTemplates = new ArrayList();
				DrawableObject particle = DrawableObject.obtain("acid_part");
				particle.position.set(0.0f, 0.0f, 30.0f);
				particle.sprite.setAsset(Asset.load("gfx/special/lavaBullet"));
				particle.rotation.randomStart = true;
				particle.scale.set(0.3f, 0.3f);
				particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
				particle.removeWhenCulled = true;
				particle.cullable = true;
				particle.boundsFixed = true;
				particleTemplates.add(particle);
				// Emits 40 particles per second, or 20 when particle_amount is "low", from the
				// last cell's position, with a Drift of (0, 2700) added to the group.
				ParticleEmitter emitter = new ParticleEmitter("gen", particleTemplates);
				emitter.lifeTimer.setValue(0.0f);
				emitter.holdEmission = true;
				emitter.emitRate = 40.0f;
				if (Engine.settings.getData("particle_amount").equals("low")) {
					emitter.emitRate /= 2.0f;
				}
				emitter.lifeBase = 9999.0f;
				emitter.emitPosition.setXY(600.0f, 0.0f);
				emitter.emitPosition.damping = 0.98f;
				emitter.spreadAngle = 1.0f;
				emitter.spreadJitter = 0.2f;
				emitter.position.set(position[0], position[1]);
				streamPsys.addObject(emitter);
				streamPsys.addObject(new Drift("gravity", Velocity.obtainXY(0.0f, 2700.0f)));
				
				DrawableObject splashObject = DrawableObject.obtain("lava_splash");
				splashObject.sprite.setAsset(Asset.load("gfx/special/lavaSplash"));
				// Places the splash over the column centre, shifted up by half its sprite height
				// and then down 59 units, at z -4.
				float y = center[1] - splashObject.sprite.getHeight() / 2 + 59;
				splashObject.position.set(center[0], y, -4.0f);
				// When the splash animation stops, it asks the board to drop it from extraObjects
				// and kills itself, so it removes itself from the board.
				Trigger killTrigger = new Trigger("kill", new Event(splashObject, EventType.GAME, "animation_stop"), new Event[]{
						new Event(gameboard, EventType.GAME, "remove_extra", splashObject),
						new Event(splashObject, EventType.GAME, "kill")
				}, TriggerScope.TARGET);
				splashObject.addTrigger(killTrigger);
				gameboard.embed(splashObject);
				gameboard.extraObjects.add(splashObject);
				
				TimerNode timerA = new TimerNode("board_object_1_kill");
				float framesToEvent = 14.0f;
				// Converts splash frame numbers into seconds: at 30 frames per second, frames 14,
				// 20 and 26 fire after about 0.47, 0.67 and 0.87 seconds.
				timerA.startTimer(framesToEvent / splashObject.sprite.currentSprite.getFrameRate());
				addChild(timerA);

				TimerNode timerB = new TimerNode("board_object_2_kill");
				framesToEvent = 20.0f;
				timerB.startTimer(framesToEvent / splashObject.sprite.currentSprite.getFrameRate());
				addChild(timerB);

				TimerNode timerC = new TimerNode("board_object_3_kill");
				framesToEvent = 26.0f;
				timerC.startTimer(framesToEvent / splashObject.sprite.currentSprite.getFrameRate());
				addChild(timerC);
				
				message.consume();
			} else if (message.message.equals("board_object_1_kill_timer_finish")) {
				GameBoard.getInstance().removeAt(originX, GameBoard.rows - 3);
				message.consume();
			} else if (message.message.equals("board_object_2_kill_timer_finish")) {
				GameBoard.getInstance().removeAt(originX, GameBoard.rows - 2);
				message.consume();
			} else if (message.message.equals("board_object_3_kill_timer_finish")) {
				GameBoard gameboard = GameBoard.getInstance();
				gameboard.removeAt(originX, GameBoard.rows - 1);
				// Only the last removal flags the board and deactivates, because the other two
				// rows are already gone by then.
				gameboard.boardChanged = true;
				super.deactivate();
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
				if (projectile == null) {
					SoundInstance.play(SoundInstance.create("slime", Asset.load("snd/sfx/slime")));
					SoundInstance.play(SoundInstance.create("fireball", Asset.load("snd/sfx/fireball")));
					
					float[] cursorPosition = cursor.getPosition();
					float targetX = cursor.getAngle();
					GameBoard.getInstance().getCellPosition(originX, GameBoard.rows - 1);
					projectile = DrawableObject.obtain("projectile");
					projectile.sprite.setAsset(Asset.load("gfx/special/lavaBullet"));
					projectile.origin.set(projectile.sprite.getWidth() * 0.4f, 0.0f);
					projectile.position.set(cursorPosition[0], cursorPosition[1], 32.0f);
					projectile.rotation.setAngle(targetX);
					projectile.position.velocity.setXY((float)Math.cos(targetX) * 900.0f, (float)Math.sin(targetX) * 900.0f);
					// The hp of 1900 drains at 900 per second, the same as the speed, so the
					// projectile flies about 1900 units before "hit_square" fires, whether or not
					// it has come back down.
					ValueNode hp = new ValueNode("hp", 1900.0f, Limit.obtain(0.0f, 1900.0f));
					hp.setDelta(-900.0f);
					Trigger hpTrig = new Trigger("hit_square", new Event(projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), TriggerScope.TARGET);
					projectile.addChild(hp);
					projectile.addTrigger(hpTrig);
					projectile.addTrigger(new Trigger("kill", new Event(projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(projectile, EventType.GAME, "kill"), TriggerScope.LOCAL));
					projectile.cullable = true;
					
					Engine.activeLayer.add(projectile);
					
					ParticleGroup streamPsys = new ParticleGroup("magma_burst_psys");
					Engine.activeLayer.add(streamPsys);
					ArrayList particleTemplates = new ArrayList();
					DrawableObject particle = DrawableObject.obtain("acid_part");
					particle.sprite.setAsset(Asset.load("gfx/special/lavaBullet"));
					particle.rotation.randomStart = true;
					particle.scale.set(0.3f, 0.3f);
					particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
					particle.removeWhenCulled = true;
					particle.cullable = true;
					particle.boundsFixed = true;
					particleTemplates.add(particle);
					ParticleEmitter emitter = new ParticleEmitter("gen", particleTemplates);
					emitter.lifeTimer.setValue(0.0f);
					emitter.holdEmission = true;
					emitter.emitRate = 40.0f;
					if (Engine.settings.getData("particle_amount").equals("low")) {
						emitter.emitRate /= 2.0f;
					}
					emitter.lifeBase = 9999.0f;
					// The stream is aimed 650 units along the same cursor angle as the shot, so
					// the particles trail in its direction of travel.
					emitter.emitPosition.setXY(650.0f * (float)Math.cos(cursor.getAngle()), 650.0f * (float)Math.sin(cursor.getAngle()));
					emitter.emitPosition.damping = 0.98f;
					emitter.spreadAngle = 0.1f;
					emitter.spreadJitter = 0.2f;
					emitter.position.set(cursorPosition[0], cursorPosition[1], 34.0f);
					streamPsys.addObject(emitter);
					streamPsys.addObject(new Drift("gravity", Velocity.obtainXY(0.0f, 2700.0f)));
					
					// Kicks the cursor back by 8 as the shot leaves.
					cursor.recoil(8.0f);
				} else if (!projectile.isVisible() && !launched && projectile.position.getY() < Engine.mainWorld.getBoundsBottom()) {
					// Once off screen, drop the projectile back down into the target column.
					GameBoard gameboard = GameBoard.getInstance();
					// Only the x position moves to the target cell; y is kept, so the projectile
					// re-enters from where it left the screen.
					float[] target = gameboard.getCellPosition(originX, originY);
					projectile.position.set(target[0], projectile.position.getY());
					projectile.rotation.addAngle(3.1415927f);
					// Clearing the horizontal speed and negating the vertical one sends the
					// projectile straight back along the column, and the added π keeps its sprite
					// facing the new direction.
					projectile.position.velocity.setXY(0.0f, -projectile.position.velocity.getY());
					launched = true;
				}
			}
		}
	}

	@Override
	public final String getKey() {
		return "Magma Burst";
	}

	@Override
	public final String getPowerId() {
		return "red_green";
	}
}
