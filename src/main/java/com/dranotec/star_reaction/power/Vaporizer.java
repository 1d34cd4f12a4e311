/*
 * Runs a one-shot laser power: the player drags a cross-shaped targeter, a trailing point chases
 * it, and a beam from the cursor to that point destroys the board objects it rests on. applyEffect
 * creates the targeter and the trailing dummyTarget. start arms a stop timer, shows the targeter
 * and freezes the board. Once the cursor is aimed, step makes dummyTarget chase the targeter and
 * spawns the laser on the first active frame. On each later frame it sprays particles, re-aims the
 * beam and schedules a one-second kill for the object under it. The laser's life counter and the
 * stop timer report back through handleMessage, which tears the effect down and deactivates the
 * power.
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
import com.dranotec.bolt.TimerNode;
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

public final class Vaporizer extends SpecialPower
{

    /**
     * Non-null only while the beam is alive. step and updateLaserAim test it, and "laser_done"
     * clears it.
     */
    private LaserBeam laser;
    /**
     * Spinning ripple sprite drawn at the beam's end. It is created in the same step branch as the
     * laser and removed with it.
     */
    private DrawableObject gunEffect;
    /**
     * Upper limit of the beam's life counter, and part of the stop timer's length.
     */
    private float chargeDuration = 10.0f;
    /**
     * Extra time added to the stop timer.
     */
    private float stopPadding = 0.5f;
    public boolean charged;
    /**
     * The point the beam actually hits. It chases the targeter at a fixed speed, so the beam
     * trails the player's drag.
     */
    private DrawableObject dummyTarget;
    /**
     * Latches true on the first frame the cursor reports aimed, and is never cleared.
     */
    private boolean aimReady;
    private boolean stopFinished;
    /**
     * Stops a second laser from spawning after "laser_done" has set laser to null.
     */
    private boolean laserSpawned;
    
    public Vaporizer()
    {
        super();
        
        maxShots = 1;
        shotsLeft = maxShots;
        
        laser = null;
        gunEffect = null;
        charged = false;
        dummyTarget = null;
        aimReady = false;
        stopFinished = false;
        laserSpawned = false;
    }
    
    /**
     * Stretches the beam from the cursor to dummyTarget. The beam takes the cursor's angle, uses
     * the distance as its length and sits at the midpoint of the two points. Example: a cursor at
     * (0, 0) and a target at (200, 0) give length 200 at (100, 0).
     */
    private void updateLaserAim()
    {
        if (laser != null)
        {
            Cursor cursor = Cursor.getInstance();

            float angle = cursor.getAngle();
            float[] handPoint = cursor.getPosition();

            float dist = MathUtil.distance(
                    handPoint[0],
                    handPoint[1],
                    dummyTarget.position.getX(),
                    dummyTarget.position.getY());
            
            float xMid = (dummyTarget.position.getX() + handPoint[0])/2.0f;
            float yMid = (dummyTarget.position.getY() + handPoint[1])/2.0f;

            laser.rotation.setAngle(angle);
            laser.setLength(dist);
            laser.position.set(xMid, yMid, 32.0f);
            
            // The gun effect follows the beam's far end.
            gunEffect.position.set(dummyTarget.position.getX(), dummyTarget.position.getY());
        }
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getName()
     */
    @Override
    public String getName()
    {
        return "Highly volatile class 4 laser\ncharges up, then unleashes\na torrent of energy.";
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getLabel()
     */
    @Override
    public String getLabel()
    {
    	return "Drag to guide the laser!";
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#onActivate()
     */
    @Override
    public void onActivate()
    {
        // Queues the ripple sprite, beam pieces, beam particle and loop sound.
        Asset.queue("gfx/special/rippleball_orange");
        Asset.queue("gfx/special/beam/orange/beam_particle");
        Asset.queue("gfx/special/beam/orange/beam_start");
        Asset.queue("gfx/special/beam/orange/beam_middle");
        Asset.queue("gfx/special/beam/orange/beam_end");
        Asset.queue("snd/sfx/laser_loop");
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#isReady()
     */
    @Override
    public boolean isReady()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getTargetTypes()
     */
    @Override
    public ObjectType[] getTargetTypes()
    {
        ObjectType[] temp = {ObjectType.ANY};
        return temp;
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#applyEffect()
     */
    @Override
    public void applyEffect()
    {
        // The targeter is embedded as a child of this power and linked back through spell.
        // dummyTarget starts at the targeter's position.
        target = new Targeter(TargetShape.CROSS, TargetMode.ENDLESSORANGE);
        target.spell = this;
        embed(target);
        
        dummyTarget = DrawableObject.obtain("dummy_target");
        dummyTarget.position.set(target.position.getX(), target.position.getY());
        embed(dummyTarget);
        
        Cursor cursor = Cursor.getInstance();
        DrawableObject pointer = cursor.getPointerObject();
        float[] handPoint = cursor.getPointerPosition();
        // The pointer's angle toward dummyTarget is set relative to the cursor's own rotation,
        // hence the subtraction.
        pointer.rotation.setAngle(-cursor.rotation.getAngle()
                + MathUtil.angle(
                handPoint[0],
                handPoint[1], 
                dummyTarget.position.getX(), 
                dummyTarget.position.getY())); 
    }
    
    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#deactivate()
     */
    @Override
    public void deactivate()
    {
        // Lifts the freeze and matching lock from start and flags the board as changed.
        GameBoard.getInstance().frozen = false;
        GameBoard.getInstance().matchingDisabled = false;
        GameBoard.getInstance().boardChanged = true;
        
        super.deactivate();
    }
    
    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#expire()
     */
    @Override
    public void expire()
    {
        // Empties slot 4 of the special bar before the base expiry runs.
        SpecialBar.getInstance().resetEnergy(4);
        super.expire();
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#start(int, int)
     */
    @Override
    public void start(int x, int y)
    {
        super.start(x, y);

        // Stop timer of 10 + 1 + 0.5 = 11.5, counted from start rather than from the laser's
        // spawn. Its end is handled as "stop_timer_finish".
        TimerNode stopTimer = new TimerNode("stop");
        stopTimer.startTimer(chargeDuration + 1.0f + stopPadding);
        addChild(stopTimer);
        
        // Shows the targeter and lets it step so the player can drag it. The board stays frozen
        // with matching off until deactivate.
        target.invisible = false;
        target.steppable = true;
        GameBoard.getInstance().frozen = true;
        GameBoard.getInstance().matchingDisabled = true;
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#handleMessage(com.dranotec.bolt.Event)
     */
    @Override
    public void handleMessage(Event e)
    {
        if (e.source == this)
        {
            // When the stop timer ends, stopFinished halts all further step work and the power
            // deactivates.
            if (e.message.equals("stop_timer_finish"))
            {
                stopFinished = true;
                
                deactivate();
                e.consume();
            }
            else if (e.message.equals("laser_done"))
            {
                // The beam's life ran out. The laser kills itself through its local trigger, so
                // only the reference is dropped here; the gun effect is removed and the targeter
                // hidden. laserSpawned stays true, so no new beam is made.
                laser = null;
                
                Engine.activeLayer.remove(gunEffect);
                gunEffect = null;

                target.invisible = true;
                e.consume();
            }
        }
        
        // Events not consumed above go on to the base class.
        if (!e.isConsumed())
        {
            super.handleMessage(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#step(float)
     */
    @Override
    public void step(float dt)
    {
        super.step(dt);
        
        // After the stop timer, nothing more is updated here.
        if (stopFinished)
        {
            return;
        }

        Cursor cursor = Cursor.getInstance();
        if (cursor.isAimed())
        {
            if (!aimReady)
            {
                aimReady = true;
            }
        }

        if (aimReady)
        {
            final float aimSpeed = 170.0f;
            
            // dummyTarget moves straight toward the targeter at 170 per unit time, so the beam
            // lags when the player drags faster than that.
            float angle = MathUtil.angle(
                    dummyTarget.position.getX(),
                    dummyTarget.position.getY(),
                    target.position.getX(),
                    target.position.getY());
            
            dummyTarget.position.velocity.setXY(
                    aimSpeed * (float)Math.cos(angle),
                    aimSpeed * (float)Math.sin(angle));
            DrawableObject pointer = cursor.getPointerObject();
            float[] handPoint = cursor.getPointerPosition();

            float newAngle = MathUtil.angle(
                    handPoint[0],
                    handPoint[1], 
                    dummyTarget.position.getX(), 
                    dummyTarget.position.getY());
            
            // Zero duration, so the pointer snaps to face dummyTarget.
            pointer.rotation.tweenTo(-cursor.rotation.getAngle() + newAngle, 0.0f, Easing.CONSTANT);
        }

        // The beam logic waits until aiming has happened and the power is active.
        if (!aimReady || !powerActive)
        {
            return;
        }
        
        if (laser != null)
        {
            // Sprays 4 particles per frame, or 2 on the low setting, from the beam's end in random
            // directions at 4000. Damping slows them, and each is killed once it has shrunk to
            // zero.
            int particleAmount = 4;
            if (((String)Engine.settings.getData("particle_amount"))
                    .equals("low"))
            {
                particleAmount = 2;
            }

            for (int i=0; i<particleAmount; ++i)
            {
                DrawableObject particle = DrawableObject.obtain("particle");
                particle.sprite.setAsset(Asset.load("gfx/special/beam/orange/beam_particle"));
                particle.position.set(dummyTarget.position.getX(), dummyTarget.position.getY(),
                        31.0f);
                float angle = MathUtil.randomBalanced() * 2 * (float)Math.PI;
                particle.position.velocity.setXY(4000.0f * (float)Math.cos(angle),
                        4000.0f * (float)Math.sin(angle));
                particle.position.velocity.damping = 0.55f + MathUtil.randomBalanced() * 0.15f;
                particle.scale.tweenTo(0.0f, 0.0f, 1.5f, Easing.EXPOOUT);
                Trigger t = new Trigger("kill",
                        new Event(particle,
                                EventType.GAME, "reached_target_scale"),
                                new Event(particle,
                                        EventType.GAME, "kill"),
                                        TriggerScope.LOCAL);
                particle.addTrigger(t);
                particle.boundsFixed = true;
                particle.registerByName = false;
                
                Engine.activeLayer.add(particle);
            }
            updateLaserAim();
            GameBoard board = GameBoard.getInstance();
            // Maps dummyTarget to a cell: its offset from cell (0, 0) is divided by 118 times the
            // board's x scale and rounded to the nearest index. Example: a scale of 0.5 gives 59,
            // and an offset of 130 gives 130 / 59 ≈ 2.2, so column 2.
            float delta = 118.0f * board.scale.getX();
            float[] point = board.getCellPosition(0, 0);
            float x = point[0];
            float y = point[1];
            
            originX = Math.round((dummyTarget.position.getX()-x)/delta);
            originY = Math.round((dummyTarget.position.getY()-y)/delta);
            
            BoardObject obj = board.getObjectAt(originX, originY);
            if (obj != null)
            {
                // The atomizer_kill child marks objects already scheduled. Each object is
                // therefore set up once, however many frames the beam rests on it. The object
                // shakes during the one-second timer, then the board is asked to destroy its cell.
                if (!obj.hasChild("atomizer_kill"))
                {
                    obj.addChild(new ScalePulse("cshake",8.0f));
                    obj.setEffect();
                    
                    TimerNode killTimer = new TimerNode("atomizer_kill");
                    killTimer.startTimer(1.0f);
                    obj.addChild(killTimer);
                    
                    Trigger t = new Trigger("kill",
                            new Event(obj,
                                    EventType.GAME, "atomizer_kill_timer_finish"),
                                    new Event(board,
                                            EventType.GAME, "destroy", new int[] {originX, originY}),
                                            TriggerScope.TARGET);
                    obj.addTrigger(t);
                }
            }
        }
        else if (!laserSpawned)
        {
            // First active frame: creates the beam with a 10-unit life counter that falls by 1 per
            // unit time. Its triggers send "laser_done" to this power and kill the beam when the
            // counter hits 0.
            laser = new LaserBeam("laser", "orange", "orange");
            laser.pulseWidth = 2.0f;
            laser.pulseHeight = 2.5f;
            Engine.activeLayer.add(laser);
            
            ValueNode v = new ValueNode("hp", 10, Limit.obtain(0, chargeDuration));
            v.setDelta(-1.0f);
            laser.addChild(v);
            Trigger t = new Trigger("laser_done",
                  new Event(laser,
                      EventType.GAME, "hp_minimum_value_reached"),
                  new Event(this, EventType.GAME, "laser_done"),
                  TriggerScope.TARGET);
            laser.addTrigger(t);
            t = new Trigger("kill",
                new Event(laser,
                    EventType.GAME, "hp_minimum_value_reached"),
                new Event(laser,
                    EventType.GAME, "kill"),
                TriggerScope.LOCAL);
            laser.addTrigger(t);
            Engine.activeLayer.add(laser);

            gunEffect = DrawableObject.obtain("gun_effect");
            gunEffect.position.set(0.0f, 0.0f, 31.0f);
            gunEffect.scale.set(0.6f, 0.6f);
            gunEffect.sprite.setAsset(Asset.load("gfx/special/rippleball_orange"));
            // The ripple spins at 45 per unit time.
            gunEffect.rotation.velocity.setX(45.0f);
            
            Engine.activeLayer.add(gunEffect);

            // Aims the beam and effect now, so they appear in place on their first frame.
            updateLaserAim();
            
            laserSpawned = true;
        }
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getKey()
     */
    @Override
    public String getKey()
    {
        return "The Vaporizer";
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getPowerId()
     */
    @Override
    public String getPowerId()
    {
        return "endless_orange";
    }

}
