/*
 * Runs a one-shot power that destroys a single rock or bomb. After a cell is chosen and the cursor
 * aimed at it, the first active step with an aimed cursor creates a LaserBeam from the cursor to
 * the cell, pulses the target and gives the beam a 2-unit hp countdown. Each later active step
 * with an aimed cursor, while the beam field is set, sprays orange particles from the target cell.
 * When the countdown ends, the beam kills itself and sends hit_square here, which removes a rock
 * or bomb at the cell, flags the board as changed and deactivates the power.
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
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.star_reaction.BombStar;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.RockStar;
import com.dranotec.star_reaction.ScalePulse;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.effects.LaserBeam;

public final class LaserWeapon extends SpecialPower
{
    /**
     * Null until the first aimed step creates it; step uses null to tell the setup step apart from
     * the particle steps.
     */
    private LaserBeam beam;
    
    public LaserWeapon()
    {
        maxShots = 1;
        shotsLeft = maxShots;
        
        beam = null;
    }
    
    @Override
    public final String getName()
    {
        return "Laser focuses on a target rock,\nutterly destroying it.";
    }
    
    @Override
    public final String getLabel()
    {
        return "Target a rock or bomb.";
    }
    
    @Override
    public final String getKey()
    {
        return "Laser Beam";
    }
    
    @Override
    public final String getPowerId()
    {
        return "orange";
    }
    
    @Override
    public final void onActivate()
    {
        Asset.queue("gfx/special/beam/orange/beam_particle");
        Asset.queue("gfx/special/beam/orange/beam_start");
        Asset.queue("gfx/special/beam/orange/beam_middle");
        Asset.queue("gfx/special/beam/orange/beam_end");
        Asset.queue("snd/sfx/laser_loop");
    }
    
    @Override
    public final boolean isReady()
    {
        // Offered only while the board holds at least one bomb or rock, matching the target types
        // below.
        return 
            GameBoard.getInstance().countBombs() > 0 || 
            GameBoard.getInstance().countRocks() > 0
        ;
    }
    
    @Override
    public final ObjectType[] getTargetTypes()
    {
        return new ObjectType[] {
            ObjectType.ROCK,
            ObjectType.BOMB1,
            ObjectType.BOMB2,
            ObjectType.BOMB3
        };
    }
    
    @Override
    public final void applyEffect()
    {
        // A single-cell free-mode targeter, linked back to this power through spell and embedded
        // as a child.
        target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
        target.spell = this;
        embed(target);
    }
    
    @Override
    public final void deactivate()
    {
        super.deactivate();
    }
    
    @Override
    public final void expire()
    {
        // Resets energy slot 4 before the base class expires the power.
        SpecialBar.getInstance().resetEnergy(4);
        
        super.expire();
    }
    
    @Override
    public final void start(int x, int y)
    {
        super.start(x, y);
        // Aims the cursor at the chosen cell; step waits on cursor.isAimed() before it creates the
        // beam.
        Cursor.getInstance().aimAt(x, y);
    }
    
    @Override
    public final void handleMessage(Event msg)
    {
        if (msg.source == this)
        {
            // Sent by the beam's hp trigger. A RockStar or BombStar at the cell is removed; any
            // other non-null object stays, but the board is still flagged as changed. Deactivation
            // happens whether or not an object was found, and since the message is not consumed
            // here it also reaches super.handleMessage.
            if (msg.message.equals("hit_square"))
            {
                GameBoard board = GameBoard.getInstance();
                BoardObject targetObject = board.getObjectAt(this.originX, this.originY);
                
                float[] dest = board.getCellPosition(this.originX, this.originY);
                
                if (targetObject != null)
                {
                    if (targetObject instanceof RockStar)
                    {
                        board.removeAt(this.originX, this.originY);
                    }
                    else if (targetObject instanceof BombStar)
                    {
                        board.removeAt(this.originX, this.originY);
                    }
                    board.boardChanged = true;
                }
                
                super.deactivate();
            }
        }
        
        if (!msg.isConsumed())
        {
            super.handleMessage(msg);
        }
    }
    
    @Override
    public final void step(float delta)
    {
        super.step(delta);
        
        if (powerActive == true)
        {
            Cursor cursor = Cursor.getInstance();
            
            if (cursor.isAimed())
            {
                if (beam == null)
                {
                    float[] start = cursor.getPosition();
                    float angle = cursor.getAngle();
                    
                    float[] destPosition = 
                        GameBoard.getInstance().getCellPosition(this.originX, this.originY); 
                    
                    // The beam spans cursor to target cell: its length is the distance and it is
                    // centred at the midpoint. For example, cursor (100, 500) and cell (400, 100)
                    // give length 500 centred at (250, 300), turned to the cursor angle.
                    float destination = 
                        MathUtil.distance(start[0], start[1], destPosition[0], destPosition[1]);
                    float posX = (destPosition[0] + start[0]) / 2.0f;
                    float posY = (destPosition[1] + start[1]) / 2.0f;
                    
                    beam = new LaserBeam("laser", "orange", "orange");
                    beam.pulseWidth = 1.0f;
                    beam.pulseHeight = 1.5f;
                    beam.setLength(destination);
                    beam.position.set(posX, posY, 32.0f);
                    beam.rotation.setAngle(angle);
                    
                    Engine.activeLayer.add(beam);
                    
                    // hp 2 falling by 1 gives the beam about 2 time units; at 0 one trigger sends
                    // hit_square to this power and the other kills the beam.
                    ValueNode hpNode = new ValueNode("hp", 2.0f, Limit.obtain(0.0f, 2.0f));
                    hpNode.setDelta(-1.0f);
                    beam.addChild(hpNode);
                    beam.addTrigger(
                        new Trigger(
                            "hit_square",
                            new Event(beam, EventType.GAME, "hp_minimum_value_reached"),
                            new Event(this, EventType.GAME, "hit_square"),
                            TriggerScope.TARGET
                        )
                    );
                    beam.addTrigger(
                        new Trigger(
                            "kill",
                            new Event(beam, EventType.GAME, "hp_minimum_value_reached"),
                            new Event(beam, EventType.GAME, "kill"),
                            TriggerScope.LOCAL
                        )
                    );
                    
                    Engine.activeLayer.add(beam);
                    
                    // The object in the target cell gets a ScalePulse and has setEffect called
                    // while the beam burns.
                    BoardObject targetObject = GameBoard.getInstance().getObjectAt(originX, originY);
                    targetObject.addChild(new ScalePulse("cshake", 8.0f));
                    
                    targetObject.setEffect();
                }
                else
                {
                    float[] base = GameBoard.getInstance().getCellPosition(this.originX, this.originY);
                    
                    // Each step bursts 4 particles from the target cell, or 2 when particle_amount
                    // is low.
                    int particleCount = 4;
                    
                    if (Engine.settings.getData("particle_amount").equals("low"))
                    {
                        particleCount = 2;
                    }
                    
                    for (int i = 0; i < particleCount; i++)
                    {
                        DrawableObject particle = DrawableObject.obtain("particle");
                        particle.sprite.setAsset(Asset.load("gfx/special/beam/orange/beam_particle"));
                        particle.position.set(base[0], base[1], 31.0f);
                        // Each direction comes from MathUtil.randomBalanced scaled over a full
                        // turn. A particle leaves at 2400 with damping 0.55 plus a random offset
                        // of up to 0.15 times randomBalanced, shrinks to zero with an expo-out
                        // ease, and kills itself once it reaches that scale; it is not registered
                        // by name.
                        float angle = MathUtil.randomBalanced() * 2.0f * (float)Math.PI;
                        float speed = 2400.0f;
                        particle.position.velocity.setXY(
                            (speed * (float)Math.cos(angle)),
                            (speed * (float)Math.sin(angle))
                        );
                        particle.position.velocity.damping = 0.55f + MathUtil.randomBalanced() * 0.15f;
                        particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.EXPOOUT);
                        
                        particle.addTrigger(
                            new Trigger(
                                "kill",
                                new Event(particle, EventType.GAME, "reached_target_scale"),
                                new Event(particle, EventType.GAME, "kill"),
                                TriggerScope.LOCAL
                            )
                        );
                        particle.boundsFixed = true;
                        particle.registerByName = false;
                        Engine.activeLayer.add(particle);
                    }
                }
            }
        }
    }
}
