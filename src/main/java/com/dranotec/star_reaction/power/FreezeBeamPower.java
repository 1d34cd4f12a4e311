/*
 * Destroys the object in a chosen cell with a blue and orange beam and chills the four cells
 * around it. start aims the cursor at the inherited origin cell. On the first aimed step, step
 * builds the beam and starts the sounds; on every later step it emits ice vapour. The beam's hp
 * reaching 0 sends "hit_square" to handleMessage, which removes the origin object, turns
 * neighbouring stars blue, sends "freeze" to neighbouring bombs, and deactivates the power.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.BombStar;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.effects.LaserBeam;

public final class FreezeBeamPower extends SpecialPower {

	public FreezeBeamPower() {
		this.maxShots = 1;
		this.shotsLeft = 1;
		this.laser = null;
	}

	@Override
	public final String getPowerId() {
		return "orange_blue";
	}

	@Override
	public final String getKey() {
		return "Freeze Beam";
	}

	@Override
	public final String getName() {
		return "Laser focuses on a target\nobject, destroying it and\ncooling adjacent stars to blue.";
	}

	@Override
	public final String getLabel() {
		return "Target an area.";
	}

	@Override
	public final void onActivate() {
		Asset.queue("gfx/special/beam/orange/beam_particle");
		Asset.queue("gfx/special/beam/blue/beam_particle");
		Asset.queue("gfx/special/beam/blue/beam_start");
		Asset.queue("gfx/special/beam/blue/beam_middle");
		Asset.queue("gfx/special/beam/blue/beam_end");
		Asset.queue("snd/sfx/laser_loop");
		Asset.queue("gfx/special/ice_vapor");
	}

	@Override
	public final boolean isReady() {
		// Always ready, whatever is on the board.
		return true;
	}

	@Override
	public final ObjectType[] getTargetTypes() {
		return new ObjectType[] {ObjectType.NONEMPTY};
	}

	@Override
	public final void applyEffect() {
		target = new Targeter(TargetShape.CROSS, TargetMode.FREE);
		target.spell = this;
		embed(target);
	}

	@Override
	public final void deactivate() {
		super.deactivate();
	}
	
	@Override
	public final void expire() {
		SpecialBar.getInstance().resetEnergy(4);
		// Clears energy in bar slots 4 and 1 before the base expiry runs.
		SpecialBar.getInstance().resetEnergy(1);
		super.expire();
	}

	@Override
	public final void start(int x, int y) {
		super.start(x,y);
		
		Cursor.getInstance().aimAt(x, y);
	}

	@Override
	public final void handleMessage(Event e) {
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				GameBoard gb = GameBoard.getInstance();
				BoardObject bo = gb.getObjectAt(originX, originY);
				gb.getCellPosition(originX, originY);
				if (bo != null) {
					// The origin object is removed whatever its type, and this happens before any
					// neighbour is read.
					gb.removeAt(originX, originY);
					gb.boardChanged = true;
				}
				
				BoardObject boLeft = gb.getObjectAt(originX-1, originY);
				BoardObject boRight = gb.getObjectAt(originX+1, originY);
				BoardObject boUp = gb.getObjectAt(originX, originY-1);
				BoardObject boDown = gb.getObjectAt(originX, originY+1);
				// Each neighbour is handled by type: a Star is recoloured BLUE, a BombStar gets a
				// "freeze" event from this power, and any other object is left alone.
				if (boLeft != null) {
					if (boLeft instanceof Star) {
						Star s = (Star)boLeft;
						s.setColor(ObjectType.BLUE);
					}
					else if (boLeft instanceof BombStar) {
						boLeft.handleMessage(new Event(this, EventType.GAME, "freeze"));
					}
				}
				if (boRight != null) {
					if (boRight instanceof Star) {
						Star s = (Star)boRight;
						s.setColor(ObjectType.BLUE);
					}
					else if (boRight instanceof BombStar) {
						boRight.handleMessage(new Event(this, EventType.GAME, "freeze"));
					}
				}
				if (boUp != null) {
					if (boUp instanceof Star) {
						Star s = (Star)boUp;
						s.setColor(ObjectType.BLUE);
					}
					else if (boUp instanceof BombStar) {
						boUp.handleMessage(new Event(this, EventType.GAME, "freeze"));
					}
				}
				if (boDown != null) {
					if (boDown instanceof Star) {
						Star s = (Star)boDown;
						s.setColor(ObjectType.BLUE);
					}
					else if (boDown instanceof BombStar) {
						boDown.handleMessage(new Event(this, EventType.GAME, "freeze"));
					}
				}
				
				super.deactivate();
			}
		}

		// "hit_square" is not consumed, so the base handler also receives it.
		if (!e.isConsumed()) super.handleMessage(e);
	}

	@Override
	public final void step(float dt) {
		super.step(dt);
		if (this.powerActive) {
			Cursor c = Cursor.getInstance();
			if (c.isAimed()) {
				if (laser == null) {
					float[] start = c.getPosition();
					float angle = c.getAngle();
					float[] end = GameBoard.getInstance().getCellPosition(originX, originY);
					
					// Length and centre are worked out as in the cursor-to-cell beam: for example,
					// from (0, 0) to (0, 80) gives length 80 centred at (0, 40).
					float length = MathUtil.distance(start[0], start[1], end[0], end[1]);
					float x = (end[0] + start[0]) / 2;
					float y = (end[1] + start[1]) / 2;

					laser = new LaserBeam("laser", "blue", "orange");
					laser.pulseSpeed = 500f;
					laser.pulseInterval = 0.25f;
					laser.pulseWidth = 2f;
					laser.setLength(length);
					laser.position.set(x, y, 32);
					laser.rotation.setAngle(angle);
					// After 2 one-unit drops, the hp reaches 0 and fires both "hit_square" to this
					// power and "kill" to the beam.
					ValueNode hp = new ValueNode("hp", 2, Limit.obtain(0, 2));
					hp.setDelta(-1);
					laser.addChild(hp);
					laser.addTrigger(new Trigger("hit_square", new Event(laser, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), TriggerScope.TARGET));
					laser.addTrigger(new Trigger("kill", new Event(laser, EventType.GAME, "hp_minimum_value_reached"), new Event(laser, EventType.GAME, "kill"), TriggerScope.LOCAL));
					Engine.activeLayer.add(laser);
					
					Engine.activeLayer.refresh();
					// Lowers "laser_loop" to half volume and plays a new "polar_vortex" instance
					// that fades to 0 over 2 with EXPOIN easing.
					SoundInstance.get("laser_loop").setVolume(0.5f);
					SoundInstance frosty = SoundInstance.create("frosty_sound", Asset.load("snd/sfx/polar_vortex"));
					frosty.fadeTo(0, 2, Easing.EXPOIN);
					SoundInstance.play(frosty);
				}
				else {
					float[] end = GameBoard.getInstance().getCellPosition(originX, originY);

					String lowPerf = (String)Engine.settings.getData("particle_amount");
					// Emits 4 particles per step on the "low" setting and 12 otherwise. i % 4
					// cycles through up, down, left and right, so with 12 each direction gets 3.
					int numParticles = lowPerf.equals("low") ? 4 : 12;
					
					for (int i = 0; i < numParticles; ++i) {
						float px_dir = 0;
						float py_dir = 0;
						
						if (i % 4 == 0) {
							py_dir = -1; // Up.
						}
						else if (i % 4 == 1) {
							py_dir = 1; // Down.
						}
						else if (i % 4 == 2) {
							px_dir = -1; // Left.
						}
						else {
							px_dir = 1; // Right.
						}
						
						DrawableObject dObj = DrawableObject.obtain("particle");
						dObj.sprite.setAsset(Asset.load("gfx/special/ice_vapor"));
						dObj.color.tweenTo(0, 0.3f, 1f, 0f, 0.65f, Easing.CONSTANT);
						// The offset runs along the particle's own axis and the velocity along the
						// other. For i = 0 (up, py_dir = -1), the particle sits up to 59 (118/2)
						// units above or below the cell and moves at (-300, 0).
						dObj.position.set(end[0] + MathUtil.randomBalanced()*118/2*px_dir, end[1] + MathUtil.randomBalanced()*118/2*py_dir, 31);
						dObj.position.velocity.setXY(300*py_dir,300*px_dir);
						dObj.position.velocity.damping = 0.98f;
						dObj.rotation.setAngle(MathUtil.randomBalanced()*3);
						// Math.random is in [0, 1), so the scale falls in [0.75, 1.0).
						float scale = 0.75f + (float)Math.random()*0.25f;
						dObj.scale.set(scale, scale);
						
						// The particle dies once the colour tween set above reaches its target.
						dObj.addTrigger(new Trigger("kill", new Event(dObj, EventType.GAME, "reached_target_color"), new Event(dObj, EventType.GAME, "kill"), TriggerScope.LOCAL));
						dObj.boundsFixed = true;
						dObj.registerByName = false;

						Engine.activeLayer.add(dObj);
					}
				}
			}
		}
	}

	/**
	 * Null until the first aimed step; nothing here resets it, so the sound setup also runs once
	 * per instance.
	 */
	private LaserBeam laser;
}
