/*
 * Lets the player pick up to three cells one at a time, then fires chained lightning through them
 * and removes whatever sits in those cells. Each call to start fills the next unset target slot.
 * While picks remain, it leaves a fake Targeter behind as a trail and embeds a fresh Targeter for
 * the next pick. Once shotsLeft reads zero, it aims the cursor at the first target. After that,
 * step builds the arcs a single time, and the first arc's countdown sends "hit_square" back to
 * handleMessage, which clears the effects and board cells and deactivates the power.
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
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.ScalePulse;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.effects.Lightning;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChainLightningPower extends SpecialPower {

	public ChainLightningPower() {
		this.zapCount = 3;
		this.fired = false;
		this.maxShots = 3;
		this.shotsLeft = 3;
		this.thirdArc = null;
		this.secondArc = null;
		this.firstArc = null;
		this.gunEffect = null;
		// -1 marks a target slot as unset; getLabel, start, step and handleMessage all test the X
		// coordinate for this.
		this.thirdX = this.thirdY = -1;
		this.secondX = this.secondY = -1;
		this.firstX = this.firstY = -1;
		
		this.trails = new ArrayList();
	}

	@Override
	public final String getPowerId() {
		return "orange_violet";
	}

	@Override
	public final String getKey() {
		return "Chain Lightning";
	}

	@Override
	public final String getName() {
		return "Powerful bolts of lightning\nzap three target stars,\nobliterating them.";
	}

	@Override
	public final String getLabel() {
		// The prompt follows the first unset slot, so after one pick it asks for a second target
		// and after two picks for a third.
		if (firstX == -1) {
			return "Target a star or bomb.";
		}
		else if (secondX == -1) {
			return "Target a second star or bomb.";
		}
		else {
			return "Target a third star or bomb.";
		}
	}

	@Override
	public final void onActivate() {
		Asset.queue("gfx/special/rippleball_orange");
		Asset.queue("snd/sfx/electrocrackle2");
		Asset.queue("gfx/special/lightning_line_orange");
		Asset.queue("gfx/special/beam/orange/beam_start");
		Asset.queue("gfx/special/beam/orange/beam_middle");
		Asset.queue("gfx/special/beam/orange/beam_end");
		for (int i = 0; i <= 14; ++i) {
			String prefix = "";
			if (i < 10) prefix = "0";
			Asset.queue("gfx/special/electricity_overlay_orange/frame00" + prefix + i);
		}
	}

	@Override
	public final boolean isReady() {
		// Rocks count toward readiness as well as colour tiles, so a board holding only rocks can
		// still use this power.
		int numTiles = GameBoard.getInstance().countColorTiles();
		return (numTiles > 0 || GameBoard.getInstance().countRocks() > 0);
	}

	@Override
	public final ObjectType[] getTargetTypes() {
		return new ObjectType[] {
			ObjectType.RED, ObjectType.ORANGE, ObjectType.YELLOW,
			ObjectType.GREEN, ObjectType.BLUE, ObjectType.VIOLET,
			ObjectType.COLORLESS, ObjectType.BOMB1, ObjectType.BOMB2, ObjectType.BOMB3
		};
	}

	@Override
	public final void applyEffect() {
		target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
		target.spell = this;
		embed(target);
	}

	@Override
	public final void deactivate() {
		super.deactivate();
	}
	
	@Override
	public final void expire() {
		// Clears energy in bar slots 4 and 0 before the base expiry runs.
		SpecialBar.getInstance().resetEnergy(4);
		SpecialBar.getInstance().resetEnergy(0);
		super.expire();
	}
	
	public final int[] getFirstTarget() {
		// Returns a new array on each call; it holds {-1, -1} until that pick is made.
		return new int[] {firstX, firstY};
	}
	
	public final int[] getSecondTarget() {
		return new int[] {secondX, secondY};
	}

	@Override
	public final void start(int x, int y) {
		super.start(x,y);
		// Multi-step power.  Handle target user specification.
		if (firstX == -1) {
			// Used in case user attempts to target capacity of board,
			// but less still exists.
			int numTiles = GameBoard.getInstance().countColorTiles();
			int numRocks = GameBoard.getInstance().countRocks();
			// Caps the shots when the board holds fewer than three targets. For example, 1 tile
			// and 1 rock gives 2 < 3, so shotsLeft becomes 1 and one more pick is needed. A single
			// target gives 0, which ends targeting at once.
			if ((numTiles+numRocks) < ChainLightningPower.this.zapCount) {
				ChainLightningPower.this.shotsLeft = numTiles + numRocks - 1;
			}
			// Each call fills only the earliest unset slot, so picks land in first, second, third
			// order.
			firstX = x;
			firstY = y;
		}
		else if (secondX == -1) {
			secondX = x;
			secondY = y;
		}
		else {
			thirdX = x;
			thirdY = y;
		}
		
		// Done?
		if (ChainLightningPower.this.shotsLeft == 0) {
			// Aiming here is what lets step proceed, because step waits for Cursor.isAimed before
			// firing.
			Cursor.getInstance().aimAt(ChainLightningPower.this.firstX, ChainLightningPower.this.firstY);
			
			for (Iterator iter = this.trails.iterator(); iter.hasNext(); ) {
				Targeter trail = (Targeter)iter.next();
				Engine.activeLayer.remove(trail);
			}
			// Trails are cleared once targeting ends, so no marker outlives the aiming phase.
			this.trails.clear();
			
			return;
		}
		
		// If we still have a shot left after processing the last one,
		// the user is targeting additional stars.
		
		Targeter fakeTarget = Targeter.createFake();
		// Places the trail one unit below the live targeter in z, at its current position, so the
		// picked cell stays marked.
		fakeTarget.position.set(target.position.getX(), target.position.getY(), target.position.getZ()-1);
		Engine.activeLayer.add(fakeTarget);
		this.trails.add(fakeTarget);
		
		// Embeds a new Targeter for the next pick; the old one stays referenced only through the
		// trail copy.
		applyEffect();
	}

	@Override
	public final void handleMessage(Event e) {
		if (e.source == this) {
			// Removes every arc and the gun effect before touching the board, then removes the
			// object in each filled slot. It consumes the event so the base handler never sees it.
			if (e.message.equals("hit_square")) {
				Engine.activeLayer.remove(firstArc);
				if (ChainLightningPower.this.secondArc != null) Engine.activeLayer.remove(ChainLightningPower.this.secondArc);
				if (ChainLightningPower.this.thirdArc != null) Engine.activeLayer.remove(ChainLightningPower.this.thirdArc);
				Engine.activeLayer.remove(gunEffect);
				gunEffect = null;
				
				// Disintegrate the targeted stars.
				GameBoard gb = GameBoard.getInstance();
				gb.removeAt(firstX, firstY);
				if (secondX != -1) gb.removeAt(secondX, secondY);
				if (thirdX != -1) gb.removeAt(thirdX, thirdY);
				
				super.deactivate();
				
				e.consume();
			}
			else if (e.message.equals("rotate_fx")) {
				DrawableObject sourceObj = (DrawableObject)e.data;
				// Gives the event's data object a random angle, scaled by π.
				sourceObj.rotation.setAngle(MathUtil.randomBalanced()*3.1415927f);
				
				e.consume();
			}
		}

		// Only events this class did not consume reach the base handler.
		if (!e.isConsumed()) super.handleMessage(e);
	}

	@Override
	public final void step(float dt) {
		super.step(dt);
		if (this.powerActive) {
			Cursor c = Cursor.getInstance();
			if (c.isAimed()) {
				// firstArc being null together with the fired flag ensures the arcs and effects
				// are built only once.
				if (ChainLightningPower.this.shotsLeft <= 0 && firstArc == null) {
					if (fired == false) {
						fired = true;
						
						float[] start = c.getPosition();
						float angle = c.getAngle();
						float[] targetOne = GameBoard.getInstance().getCellPosition(firstX, firstY);
						float[] targetTwo = null;
						float[] targetThree = null;
						BoardObject bo1 = GameBoard.getInstance().getObjectAt(firstX, firstY);
						BoardObject bo2 = null;
						BoardObject bo3 = null;
						if (secondX != -1) {
							targetTwo = GameBoard.getInstance().getCellPosition(secondX, secondY);
							bo2 = GameBoard.getInstance().getObjectAt(secondX, secondY);
						}
						if (thirdX != -1) {
							targetThree = GameBoard.getInstance().getCellPosition(thirdX, thirdY);
							bo3 = GameBoard.getInstance().getObjectAt(thirdX, thirdY);
						}
						
						float x = start[0];
						float y = start[1];
						
						// The first arc starts 15 units out along the cursor angle. For example,
						// an angle of 0 from a cursor at (100, 50) starts the arc at (115, 50).
						x += 15*(float)Math.cos(angle);
						y += 15*(float)Math.sin(angle);
						
						firstArc = new Lightning("lightning1", "orange");
						firstArc.position.set(0, 0, 30);
						firstArc.setEndpoints(x, y, targetOne[0], targetOne[1]);
						// The hp counts from 3 down to its minimum of 0. On reaching it, the
						// trigger sends "hit_square" to this power with targetOne as data. Only
						// the first arc carries this trigger, so a single message cleans up all
						// the arcs.
						ValueNode hp = new ValueNode("hp", 3, Limit.obtain(0, 3));
						hp.setDelta(-1);
						firstArc.addChild(hp);
						firstArc.addTrigger(new Trigger("hit_square", new Event(firstArc, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square", targetOne), TriggerScope.TARGET));
						Engine.activeLayer.add(firstArc);
						
						if (targetTwo != null) {
							secondArc = new Lightning("lightning2", "orange");
							secondArc.position.set(0, 0, 30);
							// The arcs chain cursor→first, first→second and second→third. The
							// third arc is built only when a second target exists.
							secondArc.setEndpoints(targetOne[0], targetOne[1], targetTwo[0], targetTwo[1]);
							hp = new ValueNode("hp", 3, Limit.obtain(0, 3));
							hp.setDelta(-1);
							secondArc.addChild(hp);
							Engine.activeLayer.add(secondArc);
						}
						
						if (targetTwo != null && targetThree != null) {
							thirdArc = new Lightning("lightning3", "orange");
							thirdArc.position.set(0, 0, 30);
							thirdArc.setEndpoints(targetTwo[0], targetTwo[1], targetThree[0], targetThree[1]);
							hp = new ValueNode("hp", 3, Limit.obtain(0, 3));
							hp.setDelta(-1);
							thirdArc.addChild(hp);
							Engine.activeLayer.add(thirdArc);
						}
						
						// A single overlay is configured, and the second and third targets get
						// copies of it, so all of them share its sprite and spin.
						DrawableObject blastOne = DrawableObject.obtain("electric_fx");
						blastOne.position.set(0, 0, 99);
						blastOne.sprite.setAsset(Asset.load("gfx/special/electricity_overlay_orange"));
						blastOne.rotation.velocity.setX(45);
						blastOne.rotation.setAngle(MathUtil.randomBalanced()*3.1415927f);
						bo1.embed(blastOne);
						
						if (bo2 != null) {
							DrawableObject blastTwo = (DrawableObject)blastOne.createCopy();
							bo2.embed(blastTwo);
						}
						
						if (bo3 != null) {
							DrawableObject blastThree = (DrawableObject)blastOne.createCopy();
							bo3.embed(blastThree);
						}
						
						// Each struck object gets its own ScalePulse and has setEffect called on
						// it.
						bo1.addChild(new ScalePulse("cshake", 8));
						bo1.setEffect();
						if (bo2 != null) {
							bo2.addChild(new ScalePulse("cshake", 8));
							bo2.setEffect();
						}
						if (bo3 != null) {
							bo3.addChild(new ScalePulse("cshake", 8));
							bo3.setEffect();
						}
						
						gunEffect = DrawableObject.obtain("gun_effect");
						gunEffect.position.set(x, y, 31);
						gunEffect.scale.set(0.35f, 0.35f);
						gunEffect.sprite.setAsset(Asset.load("gfx/special/rippleball_orange"));
						gunEffect.rotation.velocity.setX(45);
						
						DrawableObject gunEffectInside = DrawableObject.obtain("gun_effect_inside");
						gunEffectInside.sprite.setAsset(Asset.load("gfx/special/rippleball_orange"));
						gunEffectInside.scale.set(0.75f, 0.75f);
						// The inner ripple spins at minus twice the outer speed, so with an outer
						// speed of 45 it turns at -90.
						gunEffectInside.rotation.velocity.setX(-2*gunEffect.rotation.velocity.getX());
						gunEffect.embed(gunEffectInside);
						
						Engine.activeLayer.add(gunEffect);
					}
					else {
						handleMessage(new Event(this, EventType.GAME, "hit_square"));
					}
				}
			}
		}
	}
	
	/**
	 * This is the maximum number of targets; start compares it against the board's tile and rock
	 * count.
	 */
	private final float zapCount;
	private boolean fired;
	private Lightning thirdArc;
	private Lightning secondArc;
	private Lightning firstArc;
	private DrawableObject gunEffect;
	private int thirdY, thirdX, secondY, secondX, firstY, firstX;
	/**
	 * Holds the fake Targeters that were added to the active layer, so they can be removed when
	 * targeting ends.
	 */
	private ArrayList trails;
}
