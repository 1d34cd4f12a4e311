/*
 * Turns a cross of stars colorless with a beam. The player picks a single cell, and start aims the
 * cursor at the inherited origin cell. On the first aimed step, step builds a green and orange
 * LaserBeam from the cursor to that cell; on every later step it sprays particles at the cell. The
 * beam's hp runs from 2 down to 0, which sends "hit_square" to this power and "kill" to the beam.
 * handleMessage then recolours the origin star and its four orthogonal neighbours and deactivates
 * the power.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BoardObject;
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

public final class DesaturationRayPower extends SpecialPower {

	public DesaturationRayPower() {
		this.maxShots = 1;
		this.shotsLeft = 1;
		this.laser = null;
	}

	@Override
	public final String getPowerId() {
		return "orange_green";
	}

	@Override
	public final String getKey() {
		return "Desaturation Ray";
	}

	@Override
	public final String getName() {
		return "Mysterious rays penetrate the target stars,\nturning them colorless. (Colorless stars\ncan be matched with any color.)";
	}

	@Override
	public final String getLabel() {
		return "Target an area.";
	}

	@Override
	public final void onActivate() {
		Asset.queue("gfx/special/beam/orange/beam_particle");
		Asset.queue("gfx/special/beam/green/beam_particle");
		Asset.queue("gfx/special/beam/green/beam_start");
		Asset.queue("gfx/special/beam/green/beam_middle");
		Asset.queue("gfx/special/beam/green/beam_end");
		Asset.queue("snd/sfx/laser_loop");
	}

	@Override
	public final boolean isReady() {
		int numTiles = GameBoard.getInstance().countColorTiles();
		// Rocks are not counted here, so a board with only rocks is not ready.
		return numTiles > 0;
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
		// Clears energy in bar slots 4 and 2 before the base expiry runs.
		SpecialBar.getInstance().resetEnergy(4);
		SpecialBar.getInstance().resetEnergy(2);
		super.expire();
	}

	@Override
	public final void start(int x, int y) {
		super.start(x,y);
		
		// step does nothing until this aim completes, because it checks Cursor.isAimed.
		Cursor.getInstance().aimAt(x, y);
	}

	@Override
	public final void handleMessage(Event e) {
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				GameBoard gb = GameBoard.getInstance();
				gb.getCellPosition(originX, originY);

				BoardObject bo = gb.getObjectAt(originX, originY);
				// Covers the cross shape: left, right, up and down of the origin. Only Star
				// instances change, and any other object in the cross is left as it is.
				BoardObject boLeft = gb.getObjectAt(originX-1, originY);
				BoardObject boRight = gb.getObjectAt(originX+1, originY);
				BoardObject boUp = gb.getObjectAt(originX, originY-1);
				BoardObject boDown = gb.getObjectAt(originX, originY+1);
				if (bo != null && bo instanceof Star) {
					Star s = (Star)bo;
					s.setColorless();
					// boardChanged is set only when at least one star was recoloured.
					gb.boardChanged = true;
				}
				if (boLeft != null && boLeft instanceof Star) {
					Star s = (Star)boLeft;
					s.setColorless();
					gb.boardChanged = true;
				}
				if (boRight != null && boRight instanceof Star) {
					Star s = (Star)boRight;
					s.setColorless();
					gb.boardChanged = true;
				}
				if (boUp != null && boUp instanceof Star) {
					Star s = (Star)boUp;
					s.setColorless();
					gb.boardChanged = true;
				}
				if (boDown != null && boDown instanceof Star) {
					Star s = (Star)boDown;
					s.setColorless();
					gb.boardChanged = true;
				}
				
				super.deactivate();
			}
		}

		// "hit_square" is not consumed here, so the base handler also receives it.
		if (!e.isConsumed()) super.handleMessage(e);
	}

	@Override
	public final void step(float dt) {
		super.step(dt);
		if (this.powerActive) {
			Cursor c = Cursor.getInstance();
			if (c.isAimed()) {
				// The beam is built once, centred between the cursor and the cell and rotated to
				// the cursor angle. For example, from (0, 0) to (100, 0) it gets length 100 and
				// sits at (50, 0).
				if (laser == null) {
					float[] start = c.getPosition();
					float angle = c.getAngle();
					float[] end = GameBoard.getInstance().getCellPosition(originX, originY);
					
					float length = MathUtil.distance(start[0], start[1], end[0], end[1]);
					float x = (end[0] + start[0]) / 2;
					float y = (end[1] + start[1]) / 2;

					laser = new LaserBeam("laser", "green", "orange");
					laser.pulseInterval = 0.5f;
					laser.pulseSpeed = 200f;
					laser.pulseWidth = 1f;
					laser.pulseHeight = 1.5f;
					laser.setLength(length);
					laser.position.set(x, y, 32);
					laser.rotation.setAngle(angle);
					Engine.activeLayer.add(laser);
					// The hp starts at 2 and drops by 1; at 0 both triggers below fire.
					ValueNode hp = new ValueNode("hp", 2, Limit.obtain(0, 2));
					hp.setDelta(-1);
					laser.addChild(hp);
					laser.addTrigger(new Trigger("hit_square", new Event(laser, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), TriggerScope.TARGET));
					laser.addTrigger(new Trigger("kill", new Event(laser, EventType.GAME, "hp_minimum_value_reached"), new Event(laser, EventType.GAME, "kill"), TriggerScope.LOCAL));
					Engine.activeLayer.add(laser);
				}
				else {
					float[] end = GameBoard.getInstance().getCellPosition(originX, originY);

					String lowPerf = (String)Engine.settings.getData("particle_amount");
					// Spawns 2 particles per step on the "low" particle setting and 4 otherwise.
					// Even indices use the green sprite and odd indices the orange one.
					int numParticles = lowPerf.equals("low") ? 2 : 4;
					
					for (int i = 0; i < numParticles; ++i) {
						DrawableObject dObj = DrawableObject.obtain("particle");
						if (i % 2 == 0) {
							dObj.sprite.setAsset(Asset.load("gfx/special/beam/green/beam_particle"));
						}
						else {
							dObj.sprite.setAsset(Asset.load("gfx/special/beam/orange/beam_particle"));
						}
						dObj.position.set(end[0], end[1], 31);
						// Each particle flies off in a random direction at speed 4000, with
						// damping of 0.55 plus a random offset scaled by 0.15. Its scale eases
						// toward 0, and reaching that scale fires its kill trigger.
						float theta = MathUtil.randomBalanced()*2*3.1415927f;
						dObj.position.velocity.setXY(4000*(float)Math.cos(theta),(float)Math.sin(theta)*4000);
						dObj.position.velocity.damping = 0.55f + MathUtil.randomBalanced()*0.15f;
						dObj.scale.tweenTo(0, 0, 1, Easing.EXPOOUT);
						
						dObj.addTrigger(new Trigger("kill", new Event(dObj, EventType.GAME, "reached_target_scale"), new Event(dObj, EventType.GAME, "kill"), TriggerScope.LOCAL));
						dObj.boundsFixed = true;
						dObj.registerByName = false;

						Engine.activeLayer.add(dObj);
					}
				}
			}
		}
	}

	/**
	 * Null until the first aimed step; nothing here resets it, so each instance builds one beam.
	 */
	private LaserBeam laser;
}
