/*
 * Runs a one-shot power on a chosen column. While the power is active and the cursor is aimed,
 * steps fire up to eight acid projectiles from the cursor, each with its own trailing particle
 * stream. A projectile that is out of view with y under the main world's bottom bound is flipped
 * back along the target column. When its hp countdown ends it sends hit_square here, which plays a
 * splash burst at row 0 of the column. The first hit also starts a long acid animation: its frame
 * 35 triggers color_change, turning each Star in the column violet, and its end sends stop, which
 * flags the board as changed and deactivates the power.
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
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Velocity;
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
 * Relies on inherited state set outside this class, such as maxShots, shotsLeft, target, originX,
 * originY and powerActive.
 */
public final class ElectroAcid extends SpecialPower
{
    private int shotCount;               // How many as we've fired
    private float fireCooldown;          // CD for cursor based firing
    
    /**
     * Counts hit_square messages from projectiles; only the value 1 spawns the column acid, so
     * every later hit adds just a splash burst.
     */
    private int hitCount;
    /**
     * Every projectile fired, held as raw DrawableObject entries so step can flip each one back up
     * the column once it leaves view.
     */
    private ArrayList projectiles;
    private boolean spawnEnabled;
    
    private boolean complete;
    
    public ElectroAcid()
    {
        maxShots = 1;
        shotsLeft = maxShots;
        
        shotCount = 0;
        fireCooldown = 0.0f;
        
        hitCount = 0;
        projectiles = new ArrayList();
        spawnEnabled = false;
        
        complete = false;
    }
    
    @Override
    public final String getName()
    {
        return "Electrically charged acid runs\ndown a target column,\nchanging stars to violet.";
    }
    
    @Override
    public final String getLabel()
    {
        return "Target a column.";
    }
    
    @Override
    public final String getKey()
    {
        return "Electro-Acid";
    }
    
    @Override
    public final String getPowerId()
    {
        return "green_violet";
    }
    
    @Override
    public final void onActivate()
    {
        Asset.queue("snd/sfx/slime");
        Asset.queue("gfx/special/acidBulletA/frame0000");
        Asset.queue("gfx/special/acidBulletA/frame0001");
        Asset.queue("gfx/special/acidBulletA/frame0002");
        Asset.queue("gfx/special/acidBulletA/frame0003");
        Asset.queue("gfx/special/acidBulletA/frame0004");
        Asset.queue("gfx/special/acidBulletA/frame0005");
        // Queues 63 frames, frame0000 through frame0062: indices under 10 get an extra 0, so 7
        // becomes frame0007 while 42 becomes frame0042.
        for (int i = 0; i <= 62; i++)
        {
            String zero = "";
            if (i < 10)
            {
                zero = "0";
            }
            Asset.queue("gfx/special/purpleAcid/frame00" + zero + i);
        }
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
    }
    
    @Override
    public final boolean isReady()
    {
        return true;
    }
    
    @Override
    public final ObjectType[] getTargetTypes()
    {
        return new ObjectType[] { ObjectType.NONEMPTY };
    }
    
    @Override
    public final void applyEffect()
    {
        // A column-shaped free-mode targeter picks the column; it is linked back to this power
        // through spell and embedded as a child.
        target = new Targeter(TargetShape.COLUMN, TargetMode.FREE);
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
        // Energy slots 2 and 0 are both reset before the base class expires the power.
        SpecialBar.getInstance().resetEnergy(2);
        SpecialBar.getInstance().resetEnergy(0);
        
        super.expire();
    }
    
    @Override
    public final void start(int x, int y)
    {
        super.start(x, y);
        
        // Unlike LaserWeapon, the cursor is reset rather than aimed at the cell; step waits on
        // cursor.isAimed() before it fires anything.
        Cursor.getInstance().reset();
    }
    
    @Override
    public final void handleMessage(Event msg)
    {
        // Only messages this power sent to itself through triggers are handled in this block:
        // hit_square comes from a projectile's hp trigger and color_change from the acid
        // animation's frame trigger.
        if (msg.source == this)
        {
            if (msg.message.equals("hit_square"))
            {
                hitCount++;
                
                GameBoard board = GameBoard.getInstance();
                // Both the splash burst and the running acid are anchored at row 0 of the target
                // column.
                float[] base = board.getCellPosition(this.originX, 0);
                float[] dest = GameBoard.cellCenter(this.originX, 0);
                
                SoundInstance splash = SoundInstance.create("sploosh", Asset.load("snd/sfx/sploosh"));
                SoundInstance.play(splash);
                
                ParticleGroup pg = new ParticleGroup("electro_acid_hit_psys");
                Engine.activeLayer.add(pg);
        
                ArrayList part = new ArrayList();
                DrawableObject s = DrawableObject.obtain("acid_part");
                s.position.set(0, 0, 30.0f);
                s.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
                s.color.set(0.9f, 0.2f, 1.0f, 1.0f);
                s.rotation.randomStart = true;
                s.scale.set(0.3f, 0.3f);
                s.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
                s.removeWhenCulled = true;
                s.cullable = true;
                s.boundsFixed = true;
                part.add(s);
                
                // The burst emitter starts with its life timer at 0 and holds emission; emitRate
                // 40 drops to 20 when particle_amount is low, each particle shrinks to zero scale
                // over 1 time unit, and the gravity drift pulls particles along +y at 2700.
                ParticleEmitter e = new ParticleEmitter("gen", part);
                e.lifeTimer.setValue(0.0f);
                e.holdEmission = true;
                
                e.emitRate = 40.0f;
                if (Engine.settings.getData("particle_amount").equals("low"))
                {
                    e.emitRate /= 2.0f;
                }
                e.lifeBase = 5.0f;
                e.emitPosition.setXY(600.0f, 0.0f);
                e.emitPosition.damping = 0.98f;
                e.spreadAngle = 1.0f;
                e.spreadJitter = 0.2f;
                e.position.set(base[0], base[1], 33.0f);
                pg.addObject(e);
                
                pg.addObject(new Drift("gravity", Velocity.obtainXY(0.0f, 2700.0f)));
                
                // Only the first hit spawns the acid running down the column
                if (hitCount == 1)
                {
                    // hitCount only grows, so this block runs once per instance, on the first
                    // projectile to land.
                    SoundInstance acid = SoundInstance.create("electro_acid", Asset.load("snd/sfx/electro_acid"));
                    SoundInstance.play(acid);
                    
                    DrawableObject elAcid = DrawableObject.obtain("electro_acid");
                    elAcid.sprite.setAsset(Asset.load("gfx/special/purpleAcid"));
                    // Placed at the column's x, 10 units past the board's y, at z 30.
                    elAcid.position.set(base[0], board.position.getY() + 10.0f, 30.0f);
                    // When the animation stops, this trigger sends stop to this power and then
                    // kills the acid object, so the end of the animation is what ends the power.
                    elAcid.addTrigger(
                        new Trigger(
                            "kill",
                            new Event(elAcid, EventType.GAME, "animation_stop"),
                            new Event[] {
                                new Event(this, EventType.GAME, "stop"),
                                new Event(elAcid, EventType.GAME, "kill")
                            },
                            TriggerScope.TARGET
                        )
                    );
                    Engine.activeLayer.add(elAcid);

                    // Frame 35 of the purple acid animation raises a frame event that the trigger
                    // below relays to this power as color_change, so the column changes color
                    // partway through the animation rather than at its end.
                    elAcid.sprite.currentSprite.addFrameEvent(35, "color_change");
                    elAcid.addTrigger(
                        new Trigger(
                            "color_change",
                            new Event(elAcid, EventType.GAME, "animation_frame_color_change"),
                            new Event(this, EventType.GAME, "color_change"),
                            TriggerScope.TARGET
                        )
                    );
                }
                
                // Consuming keeps the base class from also handling hit_square.
                msg.consume();
            }
            else if (msg.message.equals("color_change"))
            {
                GameBoard board = GameBoard.getInstance();
                // Walks every row of the chosen column; each non-null object gets an acid overlay,
                // but only Star instances change color, so other objects are splashed without
                // changing.
                for (int cy = 0; cy < GameBoard.rows; cy++)
                {
                    BoardObject target = board.getObjectAt(this.originX, cy);
                    if (target != null)
                    {
                        if (target instanceof Star)
                        {
                            ((Star)target).changeColor(ObjectType.VIOLET);
                        }
                        
                        float[] dest = GameBoard.cellCenter(this.originX, cy);
                        DrawableObject colorObj = DrawableObject.obtain("acid_single");
                        colorObj.color.set(0.9f, 0.2f, 1.0f, 1.0f);
                        colorObj.sprite.setAsset(Asset.load("gfx/special/acidSingle"));
                        // z 99 is higher than the 30 to 34 used by the other acid objects in this
                        // power.
                        colorObj.position.set(dest[0], dest[1], 99.0f);
                        
                        // When its animation stops, the board is sent remove_extra with this
                        // overlay as the payload, and then the overlay is killed.
                        colorObj.addTrigger(
                            new Trigger(
                                "kill",
                                new Event(colorObj, EventType.GAME, "animation_stop"),
                                new Event[] {
                                    new Event(board, EventType.GAME, "remove_extra", colorObj),
                                    new Event(colorObj, EventType.GAME, "kill")
                                },
                                TriggerScope.TARGET
                            )
                        );
                        // Embedded in the board and tracked in extraObjects, which the
                        // remove_extra event above refers to.
                        board.embed(colorObj);
                        board.extraObjects.add(colorObj);
                    }
                }
                msg.consume();
            }
        }
        
        // Matched for any source, not only this power; the acid animation's kill trigger sends it
        // when the acid finishes. The board is flagged as changed and the power deactivates
        // through the base class.
        if (msg.message.equals("stop"))
        {
            GameBoard.getInstance().boardChanged = true;
            super.deactivate();
            msg.consume();
        }
        
        // Anything not consumed above, including messages from other sources, goes to the base
        // class.
        if (!msg.isConsumed())
        {
            super.handleMessage(msg);
        }
    }
    
    @Override
    public final void step(float delta)
    {
        super.step(delta);
        
        // Firing and projectile flips run only while the power is active; while the cursor is not
        // aimed, the cooldown does not tick.
        if (powerActive == true)
        {
            Cursor cursor = Cursor.getInstance();
            
            if (cursor.isAimed())
            {
                // Fires when the cooldown has run out, up to 8 shots. The cooldown is checked
                // before it ticks, so at delta 0.0167 a shot sets 0.0175, the next step leaves
                // 0.0008, the one after drives it to about -0.0159, and the fourth step fires
                // again: one shot every third step, 8 shots over 22 steps.
                if (fireCooldown <= 0.0f &&
                    shotCount < 8)
                {
                    fireCooldown = 0.0175f;
                    SoundInstance splash = SoundInstance.create("slime", Asset.load("snd/sfx/slime"));
                    SoundInstance.play(splash);
                    
                    float[] start = cursor.getPosition();
                    float angle = cursor.getAngle();
                    
                    float[] destPosition = GameBoard.getInstance().getCellPosition(
                        this.originX, GameBoard.rows - 1
                    ); 
                    // The projectile's travel budget is 1900 minus the board's bounds height plus
                    // 59; a board 959 high gives 1000.
                    float destination = 1900.0f - GameBoard.getInstance().getBoundsHeight() + 59.0f;
                    
                    final float SPEED = 900.0f;
                    
                    DrawableObject projectile = DrawableObject.obtain("projectile");
                    projectile.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
                    projectile.color.set(0.9f, 0.2f, 1.0f, 1.0f);
                    // The pivot sits at 55% of the sprite width, so rotating to the cursor angle
                    // turns the bolt about that point.
                    projectile.origin.set(projectile.sprite.getWidth() * 0.55f, 0.0f);
                    projectile.position.set(start[0], start[1], 32.0f);
                    projectile.rotation.setAngle(angle);
                    // Velocity points along the cursor angle at SPEED, matching the projectile's
                    // rotation.
                    projectile.position.velocity.setXY(
                        (SPEED * (float)Math.cos(angle)),
                        (SPEED * (float)Math.sin(angle))
                    );
                    
                    // hp starts at destination, clamped to [0, destination], and falls at SPEED.
                    // Reaching the minimum fires both triggers, so with destination 1000 the
                    // projectile lasts about 1000 / 900 ≈ 1.11 time units before it sends
                    // hit_square here and kills itself.
                    ValueNode hpNode = new ValueNode("hp", destination, Limit.obtain(0.0f, destination));
                    hpNode.setDelta(-SPEED);
                    projectile.addChild(hpNode);
                    projectile.addTrigger(
                        new Trigger(
                            "hit_square",
                            new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                            new Event(this, EventType.GAME, "hit_square"),
                            TriggerScope.TARGET
                        )
                    );
                    projectile.addTrigger(
                        new Trigger(
                            "kill",
                            new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                            new Event(projectile, EventType.GAME, "kill"),
                            TriggerScope.LOCAL
                        )
                    );
                    
                    projectile.cullable = true;
                    Engine.activeLayer.add(projectile);
                    
                    // Even-numbered shots (0, 2, 4, 6) are mirrored vertically, so consecutive
                    // bolts alternate.
                    if (shotCount % 2 == 0)
                    {
                        projectile.scale.set(1.0f, -1.0f);
                    }
                    projectiles.add(projectile);
                    
                    ParticleGroup pg = new ParticleGroup("electro_acid_psys");
                    Engine.activeLayer.add(pg);
            
                    ArrayList part = new ArrayList();
                    DrawableObject s = DrawableObject.obtain("acid_part");
                    s.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
                    s.color.set(0.9f, 0.2f, 1.0f, 1.0f);
                    s.rotation.randomStart = true;
                    s.scale.set(0.3f, 0.3f);
                    s.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
                    s.removeWhenCulled = true;
                    s.cullable = true;
                    s.boundsFixed = true;
                    part.add(s);
                    
                    ParticleEmitter e = new ParticleEmitter("gen", part);
                    e.lifeTimer.setValue(0.0f);
                    e.holdEmission = true;
                    
                    e.emitRate = 40.0f;
                    if (Engine.settings.getData("particle_amount").equals("low"))
                    {
                        e.emitRate /= 2.0f;
                    }
                    // The trail emitter sits at the cursor, and emitPosition points 650 units
                    // along the cursor angle. The very long lifeBase keeps its particles from
                    // expiring by age; they shrink away over 1 time unit instead.
                    e.lifeBase = 9999.0f;
                    e.emitPosition.setXY(650.0f * (float)Math.cos(cursor.getAngle()), 650.0f * (float)Math.sin(cursor.getAngle()));
                    e.emitPosition.damping = 0.98f;
                    e.spreadAngle = 0.1f;
                    e.spreadJitter = 0.2f;
                    e.position.set(start[0], start[1], 34.0f);
                    pg.addObject(e);
                    
                    pg.addObject(new Drift("gravity", Velocity.obtainXY(0.0f, 2700.0f)));
                    
                    // Each shot kicks the cursor back by 8.
                    cursor.recoil(8.0f);
                    
                    shotCount += 1;
                }
                else
                {
                    fireCooldown -= delta;
                }
            }
            
            // Projectiles that left the screen come back up the target column
            for (Object o: projectiles)
            {
                DrawableObject curr = (DrawableObject)o;
                
                // A projectile is flipped only once: it must be out of view, lack the up_done flag
                // and have y under the main world's bottom bound. It then moves to the x of cell
                // (originX, originY), turns by π, gets zero x velocity and a negated y velocity,
                // so it runs straight along the column until its hp runs out.
                if (!curr.isVisible() &&
                    !curr.hasData("up_done") &&
                    curr.position.getY() < Engine.mainWorld.getBoundsBottom()
                )
                {
                    float[] basePos = GameBoard.getInstance().getCellPosition(this.originX, this.originY);
                    curr.position.set(basePos[0], curr.position.getY());
                    curr.rotation.addAngle((float)Math.PI);
                    curr.position.velocity.setXY(0, -curr.position.velocity.getY());
                    curr.setData("up_done", Boolean.valueOf(true));
                }
            }
        }
    }
}
