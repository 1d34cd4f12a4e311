/*
 * Implements a special power that clears a target cell and its four orthogonal neighbours by
 * converging four laser beams on it from the cursor. applyEffect embeds a CROSS targeter, and
 * start aims the cursor at the chosen cell. On the first frame with a visible cursor, step builds
 * the beams, four swinging anchor objects and a pulsing ring. On later frames it sprays particles
 * and re-aims each beam from the cursor to its anchor. The fourth beam's hp countdown raises
 * hit_square on this power, and handleMessage then removes the five cells, takes the anchors and
 * ring off the layer and deactivates. The lines, dummies and dummy fields are shared between step
 * and handleMessage, so hit_square has to arrive after step has filled them.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.HandlePolicy;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.ScalePulse;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.effects.LaserBeam;

/**
 * Focuses four laser beams on a targeted square, destroying
 * it and its four adjacent squares.
 */
public final class FractureBeam extends SpecialPower {

	/**
	 * Four beams built on the first active frame with a visible cursor; the null check on this
	 * field is what makes that setup run only once.
	 */
	private LaserBeam[] lines = null;
	/**
	 * Anchors for each beam's far end; index i pairs with lines[i] and shares its z depth.
	 */
	private DrawableObject[] dummies = null;
	/**
	 * Ring effect at the target cell, kept here so handleMessage can take it off the layer.
	 */
	private DrawableObject dummy = null;

	public FractureBeam() {
	    // One use per activation, and shotsLeft starts full.
	    maxShots = 1;
	    shotsLeft = maxShots;
	}

	@Override
	public String getKey() { return "Fracture Beam"; }

	@Override
    public final String getPowerId() { return "orange_yellow"; }

	@Override
	public String getName() {
	    return
	        "A laser focuses on a target\n" +
	        "object, eradicating both\n" +
	        "it and adjacent objects.";
	}
	@Override
	public String getLabel() {
	    return "Target an area.";
	}
    
	@Override
	public void onActivate() {
        // Queues the particle and ring textures that step later loads by path, along with the beam
        // segment textures and the laser loop sound.
        Asset.queue("gfx/special/beam/yellow/beam_particle");
        Asset.queue("gfx/special/beam/yellow/beam_start");
        Asset.queue("gfx/special/beam/yellow/beam_middle");
        Asset.queue("gfx/special/beam/yellow/beam_end");
        Asset.queue("snd/sfx/laser_loop");
        Asset.queue("gfx/special/ring_particle");
	}

	@Override
	public boolean isReady() {
		// Always reports ready; readiness here depends on no state.
		return true;
	}

    @Override
    public ObjectType[] getTargetTypes() {
        return new ObjectType[] { ObjectType.NONEMPTY };
    }
    
    @Override
    public void applyEffect() {
    	// The CROSS shape marks the same five cells that handleMessage removes: the centre plus
    	// left, right, up and down.
    	target = new Targeter(TargetShape.CROSS, TargetMode.FREE);
        target.spell = this;
        embed(target);
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }
    
    @Override
    public void expire() {
        // Reset special bar energy.
        SpecialBar.getInstance().resetEnergy(4);
        SpecialBar.getInstance().resetEnergy(3);
		super.expire();
    }
    
    @Override
	public final void start(int x, int y) {
    	super.start(x, y);
        // The beams are drawn from the cursor, so it is aimed at the chosen square.
        Cursor.getInstance().aimAt(x, y);
    }
    
    @Override
	public final void handleMessage(Event e) {
		// Only hit_square events sourced from this power act here; the fourth beam's trigger
		// raises that event when the beam's hp reaches its minimum.
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				GameBoard g = GameBoard.getInstance();
				g.getCellPosition(originX, originY);
				// Removes the target cell and its neighbours at x-1, x+1, y-1 and y+1, matching
				// the cross the targeter marked.
				g.removeAt(originX, originY);
				g.removeAt(originX - 1, originY);
                g.removeAt(originX + 1, originY);
                g.removeAt(originX, originY - 1);
                g.removeAt(originX, originY + 1);
                g.boardChanged = true;

                // dummies and dummy are set by the same setup branch that created the trigger
                // raising this event, so they are non-null here. Beams are not removed here,
                // because each kills itself through its own kill trigger.
                for (DrawableObject d : dummies)
                    Engine.activeLayer.remove(d);
                Engine.activeLayer.remove(dummy);
                
				// Calls the base deactivate directly, bypassing this class's override, which only
				// delegates anyway.
				super.deactivate();
			}
		}
		
        // Every event, hit_square included, still reaches the base handler unless something
        // consumed it.
        if (!e.isConsumed()) { super.handleMessage(e); }
	}
	
    @Override
	public final void step(float deltaTime) {
        super.step(deltaTime);

        // Nothing is built or updated until the power is active and the cursor is shown.
        if (powerActive) {
        	Cursor c = Cursor.getInstance();
        
        	if (c.isVisible()) {
                // Setup branch: runs on the first qualifying frame, then returns without doing the
                // per-frame update below.
                if (lines == null) {
                	GameBoard g = GameBoard.getInstance();
                	lines = new LaserBeam[4];
                	LaserBeam line = null;

                	float angle;
                	
                	float[] c_pos = c.getPosition();
                	angle = c.getAngle();
                	
                	// s_pos is the position of the target cell; the beams first span from the
                	// cursor to it.
                	float[] s_pos = g.getCellPosition(
                    		originX, originY);
                	
                	// Each beam is a segment centred on its midpoint with length w. For example, a
                	// cursor at (0,0) and a cell at (300,400) give w = 500 and a centre of
                	// (150,200).
                	float w = MathUtil.distance(
                			c_pos[0], c_pos[1], s_pos[0], s_pos[1]);
                	
                	float midX = (s_pos[0] + c_pos[0]) / 2.0f;
                	float midY = (s_pos[1] + c_pos[1]) / 2.0f;
                	
                	for (int i = 0; i < 4; i++) {
                		line = new LaserBeam("laser", "yellow", "orange");
                        line.color.set(1.0f, 1.0f, 1.0f, 1.0f);
                        line.pulseWidth = 1.0f;
                        line.pulseHeight = 1.5f;
                        line.setLength(w);

                        // The z depths 22, 24, 23 and 23 are repeated for the matching anchor
                        // below, so beam i and anchor i sit at the same depth.
                        switch (i) {
                        case 0:
                            line.position.set(midX, midY, 22.0f);
                        	break;
                        case 1:
                            line.position.set(midX, midY, 24.0f);
                        	break;
                        case 2:
                            line.position.set(midX, midY, 23.0f);
                        	break;
                        default:
                            line.position.set(midX, midY, 23.0f);
                        	break;
                        }
                        // The first frame uses the cursor's own angle; later frames compute the
                        // angle from the two endpoints instead.
                        line.rotation.setAngle(angle);
                        
                    	Engine.activeLayer.add(line);
                        
                        // hp starts at 3, is clamped to [0,3] and has a delta of -1. Reaching 0
                        // raises hp_minimum_value_reached, which times both the hit and the beam's
                        // removal.
                        ValueNode v = new ValueNode("hp", 3.0f, Limit.obtain(0.0f, 3.0f));
                        v.setDelta(-1.0f);
                        line.addChild(v);

                        // Only the last beam forwards the hit, so the five cells are removed once
                        // rather than four times.
                        if (i == 3)
	                        line.addTrigger(new Trigger(
	                        		"hit_square",
	                        		new Event(line, EventType.GAME, "hp_minimum_value_reached"),
	                        		new Event(this, EventType.GAME, "hit_square"),
	                        		TriggerScope.TARGET));
                       
                        // Every beam removes itself when its hp reaches the minimum.
                        line.addTrigger(new Trigger(
                        		"kill",
                        		new Event(line, EventType.GAME, "hp_minimum_value_reached"),
                        		new Event(line, EventType.GAME, "kill"),
                        		TriggerScope.LOCAL));

                        Engine.activeLayer.add(line);
                		lines[i] = line;
                	}
                	
            		dummies = new DrawableObject[4];
            		
            		Easing e = Easing.CONSTANT;
            		
            		// Each anchor starts on the target cell and tweens 118 units out along one
            		// axis over 0.5 with constant easing. Anchor 0 goes to -x, 1 to +x, 2 to -y
            		// and 3 to +y.
            		for (int i = 0; i < 4; i++) {
            			float tX = 0.0f;
            			float tY = 0.0f;
            			
            			// This local shadows the field of the same name; the field is only
            			// assigned after the loop.
            			DrawableObject dummy = DrawableObject.obtain("dummy" + i);
            			switch (i) {
                        case 0:
                            dummy.position.set(s_pos[0], s_pos[1], 22.0f);
                            tX = s_pos[0] - 118.0f;
                            tY = s_pos[1];
                            break;
                        case 1:
                            dummy.position.set(s_pos[0], s_pos[1], 24.0f);
                            tX = s_pos[0] + 118.0f;
                            tY = s_pos[1];
                            break;
                        case 2:
                            dummy.position.set(s_pos[0], s_pos[1], 23.0f);
                            tX = s_pos[0];
                            tY = s_pos[1] - 118.0f;
                            break;
                        default:
                            dummy.position.set(s_pos[0], s_pos[1], 23.0f);
                            tX = s_pos[0];
                            tY = s_pos[1] + 118.0f;
                            break;
            			}
            	
            			dummy.position.tweenTo(tX, tY, dummy.position.getZ(), 0.50f, e);
            			
                    	// moveback fires on arrival at the outer point, tweens the anchor back to
                    	// s_pos and enables moveout. moveout does the reverse, so the anchor
                    	// swings between the cell and the outer point and beam i follows it.
                    	Trigger t = new Trigger(
                                "moveback",
                                new Event(dummy, EventType.GAME, "reached_target_location"),
                                new Event[] {
                                        new Event(dummy, EventType.GAME, "location.tweenTo", new Object[] { s_pos[0], s_pos[1] }),
                                        new Event(dummy, EventType.GAME, "enable_trigger", "moveout") },
                                        TriggerScope.LOCAL);
                        t.handlePolicy = HandlePolicy.CATCH;
                        t.finishPolicy = FinishPolicy.TOGGLE;
                        dummy.addTrigger(t);
                        
                        Trigger t2 = new Trigger(
                                "moveout",
                                new Event(dummy, EventType.GAME, "reached_target_location"),
                                new Event[] {
                                        new Event(dummy, EventType.GAME, "location.tweenTo", new Object[] { tX, tY }),
                                        new Event(dummy, EventType.GAME, "enable_trigger", "moveback") },
                                        TriggerScope.LOCAL);
                        // Starting disabled lets moveback handle the first arrival, which is at
                        // the outer point.
                        t2.enabled = false;
                        t2.handlePolicy = HandlePolicy.CATCH;
                        t2.finishPolicy = FinishPolicy.TOGGLE;
                        dummy.addTrigger(t2);
            		
            			dummies[i] = dummy;
            			Engine.activeLayer.add(dummy);
            		}
            		
            		// Assigns the field, not the loop's local, so handleMessage can later remove
            		// the ring.
            		dummy = DrawableObject.obtain("center_effect");
            		dummy.sprite.setAsset(Asset.load("gfx/special/ring_particle"));
            		dummy.color.set(1.0f, 1.0f, 1.0f, 0.5f);
            		// z 21 places the ring below every beam and anchor.
            		dummy.position.set(s_pos[0], s_pos[1], 21.0f);
            		dummy.scale.set(0.00f, 0.00f);
            		// The near-zero duration makes the ring pop to full size almost at once. That
            		// arrival fires scaleback and starts the pulse between scales 0 and 1.
            		dummy.scale.tweenTo(1.00f, 1.00f, 0.0001f, Easing.CONSTANT);
            		Engine.activeLayer.add(dummy);
            		

                	Trigger t = new Trigger(
                            "scaleback",
                            new Event(dummy, EventType.GAME, "reached_target_scale"),
                            new Event[] {
                                    new Event(dummy, EventType.GAME, "scale.tweenTo",
                                    		new Object[] { 0.0f, 0.0f }),
                                    new Event(dummy, EventType.GAME, "enable_trigger", "scaleout") },
                                    TriggerScope.LOCAL);
                    t.handlePolicy = HandlePolicy.CATCH;
                    t.finishPolicy = FinishPolicy.TOGGLE;
                    dummy.addTrigger(t);
                    
                    Trigger t2 = new Trigger(
                            "scaleout",
                            new Event(dummy, EventType.GAME, "reached_target_scale"),
                            new Event[] {
                                    new Event(dummy, EventType.GAME, "scale.tweenTo",
                                    		new Object[] { 1.0f, 1.0f }),
                                    new Event(dummy, EventType.GAME, "enable_trigger", "scaleback") },
                                    TriggerScope.LOCAL);
                    // Disabled at first because the first scale arrival is at full size, which
                    // scaleback handles.
                    t2.enabled = false;
                    t2.handlePolicy = HandlePolicy.CATCH;
                    t2.finishPolicy = FinishPolicy.TOGGLE;
                    dummy.addTrigger(t2);
                    
                    
                	// Any of the five lookups can return null, so each one is checked before the
                	// object is shaken.
                	BoardObject bc = g.getObjectAt(originX, originY);
                	BoardObject bl = g.getObjectAt(originX - 1, originY);
                	BoardObject br = g.getObjectAt(originX + 1, originY);
                	BoardObject bu = g.getObjectAt(originX, originY - 1);
                	BoardObject bd = g.getObjectAt(originX, originY + 1);

                	if (bc != null) {
                    	// Each object present in the cross gets an 8.0 ScalePulse and setEffect
                    	// while the beams converge.
                    	bc.addChild(new ScalePulse("cshake", 8.0f));
                    	bc.setEffect();
                	}
                	if (bl != null) {
                		bl.addChild(new ScalePulse("cshake", 8.0f));
                		bl.setEffect();
                	}
                	if (br != null) {
                		br.addChild(new ScalePulse("cshake", 8.0f));
                		br.setEffect();
                	}
                	if (bu != null) {
                		bu.addChild(new ScalePulse("cshake", 8.0f));
                		bu.setEffect();
                	}
                	if (bd != null) {
                		bd.addChild(new ScalePulse("cshake", 8.0f));
                		bd.setEffect();
                	}

                	// Skips the per-frame update on the setup frame, so the beams keep their
                	// cursor-to-cell placement until the next step.
                	return;
                }
        		
				float[] c_pos = c.getPosition();

        		// With low particle settings, particles are only spawned every other frame.
        		int particleCount = Engine.settings.getData("particle_amount").equals("low") &&
    				(Engine.getFrameCount() % 2 == 0) ? 0 : 1;

        		// particleCount is 0 or 1, so each anchor sheds at most one particle per frame.
        		// With low settings, frame 10 gives 0 and frame 11 gives 1.
        		for (int i = 0; i < dummies.length; i++) {
        			for (int yo = 0; yo < particleCount; yo++) {
        			// This local shadows the dummy field; each particle starts one z unit below
        			// its anchor.
        			DrawableObject dummy = DrawableObject.obtain("particle");
        			dummy.sprite.setAsset(Asset.load("gfx/special/beam/yellow/beam_particle"));
        			dummy.position.set(dummies[i].position.getX(), dummies[i].position.getY(), dummies[i].position.getZ() - 1.0f);
        			
            		float angle = (MathUtil.random() * (float) Math.PI * 2.0f);
        			// Launches the particle at speed 2400 in a uniformly random direction.
        			dummy.position.velocity.setXY(2400.0f * (float) Math.cos(angle), 2400.0f * (float) Math.sin(angle));
        			// Damping falls in [0.55, 0.70). The scale shrinks to 0 over 1.0 with EXPOOUT,
        			// and reaching that scale fires the kill trigger that removes the particle.
        			dummy.position.velocity.damping = 0.55f + MathUtil.random() * .15f;
        			dummy.scale.tweenTo(0.00f, 0.00f, 1.0f, Easing.EXPOOUT);

                    dummy.addTrigger(new Trigger(
                    		"kill",
                    		new Event(dummy, EventType.GAME, "reached_target_scale"),
                    		new Event(dummy, EventType.GAME, "kill"),
                    		TriggerScope.LOCAL));

        			dummy.boundsFixed = true;
        			dummy.registerByName = false;
        			Engine.activeLayer.add(dummy);
				}

				// Beam i is refitted each frame between the cursor and anchor i, so it follows
				// both the cursor and the swinging anchor. For example, a cursor at (0,0) and an
				// anchor at (100,0) give a centre of (50,0) and a length of 100.
				LaserBeam line = lines[i];

    			float x1 = c_pos[0];
    			float y1 = c_pos[1];
    			float x2 = dummies[i].position.getX();
    			float y2 = dummies[i].position.getY();

                line.position.set(
                        (x1 + x2) / 2.0f,
                        (y1 + y2) / 2.0f);
                line.rotation.setAngle(MathUtil.angle(x1, y1, x2, y2));
                line.setLength(MathUtil.distance(x1, y1, x2, y2));
        		}
                
        	}
        }
		
	}

}
