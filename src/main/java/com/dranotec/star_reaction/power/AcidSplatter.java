/*
 * Runs a one-shot power that sweeps the cursor down the board and fires one acid projectile per
 * row at a colored star, turning the star it hits colorless. start freezes the board, turns
 * matching off and moves the cursor toward row 0. step waits for that move to end, then slides the
 * cursor toward the last row while a countdown fires a shot every spawnInterval. Each projectile
 * stores its target cell and, when its range counter runs out, sends "hit_square" back to this
 * power, whose handleMessage recolors the star and spawns a splash and particles. Once shotCount
 * reaches the row count, deactivate unfreezes the board and moves the cursor up out of view.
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
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Velocity;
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
import com.dranotec.star_reaction.Star;

import java.util.ArrayList;

/**
 * Single hit power, colorless stars
 * Emits acid particles
 */
public final class AcidSplatter extends SpecialPower
{

    /**
     * Passed as the duration argument of the constant-easing slide tween that step starts, so it
     * sets how long the sweep from row 0 to the last row takes.
     */
    private float slideSpeed = 5.0f;
    /**
     * Countdown to the next shot. It starts at 0, so the first shot fires on the first sweep
     * frame.
     */
    private float spawnTimer;
    private float spawnInterval;
    /**
     * False while the cursor is still settling on row 0. Set once the slide to the last row
     * begins, and only then does step fire shots.
     */
    private boolean sweepStarted;

    /**
     * Shots fired so far. step calls deactivate when it equals GameBoard.rows.
     */
    private int shotCount;

    /**
     * Constructor
     */
    public AcidSplatter()
    {
        super();

        // One activation per charge.
        maxShots = 1;
        shotsLeft = maxShots;

        spawnTimer = 0;
        // Spreads the same 5.0 used as the slide duration over the gaps between rows, so one shot
        // fires per row crossed. With 9 rows this gives 5 / 8 = 0.625.
        spawnInterval = 5.0f / (GameBoard.rows - 1);

        sweepStarted = false;

        shotCount = 0;
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getName()
     */
    @Override
    public String getName()
    {
        return "Corrosive acid is fired at one star in\nevery row, turning it colorless. (Colorless\nstars can be matched with any color.)";
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getLabel()
     */
    @Override
    public String getLabel()
    {
        return "Press \"Activate\"!\nNo targeting necessary.";
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#onActivate()
     */
    @Override
    public void onActivate()
    {
        // Queues the slime and sploosh sounds and the projectile and splash frame sequences. step
        // and handleMessage later fetch these with Asset.load.
        Asset.queue("snd/sfx/slime");
        Asset.queue("gfx/special/acidBulletA/frame0000");
        Asset.queue("gfx/special/acidBulletA/frame0001");
        Asset.queue("gfx/special/acidBulletA/frame0002");
        Asset.queue("gfx/special/acidBulletA/frame0003");
        Asset.queue("gfx/special/acidBulletA/frame0004");
        Asset.queue("gfx/special/acidBulletA/frame0005");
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
        Asset.queue("snd/sfx/sploosh");
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#isReady()
     */
    @Override
    public boolean isReady()
    {
        // Always reports ready, because no target has to be picked before activation.
        return true;
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getTargetTypes()
     */
    @Override
    public ObjectType[] getTargetTypes()
    {
        // A new array is built on each call, so no caller shares or alters another's array.
        ObjectType[] types = {ObjectType.ANY};
        return types;
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#applyEffect()
     */
    @Override
    public void applyEffect()
    {
        // No targeting needed, the sweep starts right away
        start(0, 0);
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#deactivate()
     */
    @Override
    public void deactivate()
    {
        // Undoes the freeze and matching lock set in start.
        GameBoard.getInstance().matchingDisabled = false;
        GameBoard.getInstance().frozen = false;

        Cursor cursor = Cursor.getInstance();
        // Tweens the cursor to 350 above the world's top bound over 0.25 with Hermite easing,
        // keeping its x and z. The base deactivation runs after this.
        cursor.position.tweenTo(cursor.position.getX(), Engine.mainWorld.getBoundsTop() - 350.0f, cursor.position.getZ(), 0.25f, Easing.HERMITE);

        super.deactivate();
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#expire()
     */
    @Override
    public void expire()
    {

        // Empties the green slot (2) of the special bar before the base expiry runs.
        SpecialBar.getInstance().resetEnergy(2);
        super.expire();
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#start(int, int)
     */
    @Override
    public void start(int x, int y)
    {
        // The base start runs first. applyEffect always passes (0, 0).
        super.start(x, y);

        // The board stays frozen with matching off for the whole sweep, while projectiles are
        // flying toward the cells stored on them.
        GameBoard.getInstance().matchingDisabled = true;
        GameBoard.getInstance().frozen = true;

        Cursor cursor = Cursor.getInstance();
        // Only the vertical gap between the cursor and cell (0, 0) is used: the cursor moves by it
        // over 1.5 with Hermite easing. step waits until this move has stopped.
        float[] targetPosition = GameBoard.getInstance().getCellPosition(0, 0);
        float[] cursorPosition = cursor.getPosition();

        cursor.position.tweenBy(
                targetPosition[1] - cursorPosition[1],
                1.5f,
                Easing.HERMITE);
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#handleMessage(com.dranotec.bolt.Event)
     */
    @Override
    public void handleMessage(Event e)
    {
        // Only events this power sent to itself are handled here. "hit_square" comes from a
        // projectile's trigger and carries the projectile as its data.
        if (e.source == this)
        {
            if (e.message.equals("hit_square"))
            {
                GameBoard board = GameBoard.getInstance();
                DrawableObject projectile = (DrawableObject)e.data;
                // The cell is read from the projectile, not from originX and originY. Those have
                // already moved on to later rows by the time the projectile lands.
                int[] pos = (int[])projectile.getData("board_pos"); 
                BoardObject obj = board.getObjectAt(pos[0], pos[1]);
                // Two positions are taken: getCellPosition places the particle emitter, and
                // cellCenter places the splash animation.
                float[] effectPos = board.getCellPosition(pos[0], pos[1]);
                float[] effectPosTemp = GameBoard.cellCenter(pos[0], pos[1]);
                
                // Only a Star is recolored. The board is flagged as changed, and the sploosh sound
                // plays once per recolored star.
                if (obj != null &&
                        obj instanceof Star)
                {
                    ((Star)obj).setColorless();
                    board.boardChanged = true;
                    
                    {
                        SoundInstance.play(SoundInstance
                                .create("sploosh",
                                        Asset
                                        .load("snd/sfx/sploosh")));
                    }
                }
                // Any non-null object gets the splash and particles, whether it is a star or not.
                // An empty cell gets neither.
                if (obj != null)
                {
                    DrawableObject splosh = DrawableObject.obtain("acid_single");
                    splosh.sprite.setAsset(Asset.load("gfx/special/acidSingle"));

                    splosh.position.set(effectPosTemp[0], effectPosTemp[1], 99.0f);
                    // When the splash animation stops, the board receives "remove_extra" with the
                    // splash, and the splash is killed. This pairs with the embed and
                    // extraObjects.add calls below.
                    Trigger t = new Trigger("kill",
                            new Event(splosh,
                                    EventType.GAME, "animation_stop"),
                                    new Event[] {
                                        new Event(board,
                                                EventType.GAME, "remove_extra", splosh),
                                                new Event(splosh,
                                                        EventType.GAME, "kill")
                                    },
                                    TriggerScope.TARGET);
                    splosh.addTrigger(t);
                    board.embed(splosh);
                    board.extraObjects.add(splosh);
                    
                    // Impact burst: a particle group holding one emitter of acid blobs and a y
                    // drift of 2700 named gravity.
                    ParticleGroup p = new ParticleGroup("acid_splatter_psys");
                    
                    
                    Engine.activeLayer.add(p);
                    
                    ArrayList<DrawableObject> particlesA = new ArrayList<DrawableObject>();
                    
                    DrawableObject particle = DrawableObject.obtain("acid_part");
                    particle.position.set(0, 0, 30.0f);
                    particle.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
                    particle.rotation.randomStart = true;
                    particle.scale.set(0.3f, 0.3f);
                    // Each blob shrinks from 0.3 to 0 over 1 and is removed once culled.
                    particle.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
                    particle.removeWhenCulled = true;
                    particle.cullable = true;
                    particle.boundsFixed = true;
                    particlesA.add(particle);
                    
                    ParticleEmitter emitter = new ParticleEmitter("gen", particlesA);
                    emitter.lifeTimer.setValue(0.0f);
                    emitter.holdEmission = true;
                    emitter.emitRate = 40.0f;
                    // The low particle setting halves the emit rate, from 40 to 20.
                    if (Engine.settings.getData("particle_amount").equals("low"))
                    {
                        emitter.emitRate /= 2.0f;
                    }
                    emitter.lifeBase = 9999.0f;
                    emitter.emitPosition.setXY(1000.0f, 0.0f);
                    emitter.emitPosition.damping = 1.0f;
                    // A spread of 1.0, much wider than the 0.125 used at the muzzle, scatters the
                    // blobs around the hit point.
                    emitter.spreadAngle = 1.0f;
                    emitter.spreadJitter = 0.25f;
                    emitter.position.set(effectPos[0], effectPos[1]);
                    
                    p.addObject(emitter);
                    p.addObject(new Drift("gravity", Velocity.obtainXY(0, 2700)));
                    
                }
            }
        }
        
        // Events this method did not consume go on to the base class. That includes "hit_square",
        // which is never consumed here.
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
        // The base step runs first, and nothing below runs unless powerActive is set.
        super.step(dt);

        if (powerActive)
        {
            Cursor cursor = Cursor.getInstance();
            // Phase one waits until the move begun in start has ended. It then starts a
            // constant-easing tween by the vertical gap to the last row's cell.
            if (!sweepStarted)
            {
                if (cursor.position.isStationary())
                {
                    float[] targetPosition = GameBoard.getInstance().getCellPosition(0, GameBoard.rows - 1);
                    float[] cursorPosition = cursor.getPosition();
    
                    cursor.position.tweenBy(
                            targetPosition[1] - cursorPosition[1],
                            slideSpeed,
                            Easing.CONSTANT);
                    
                    sweepStarted = true;
                }
            }
            else
            {
            	if (shotCount == GameBoard.rows)
            	{
            		deactivate();
            	}
                // Adding the interval, rather than resetting the timer to it, carries any
                // overshoot into the next wait. This keeps the average spacing at spawnInterval
                // even when dt does not divide it. Example: a timer at -0.02 with an interval of
                // 0.625 becomes 0.605.
                if (spawnTimer <= 0)
                {
                    spawnTimer += spawnInterval;
                    SoundInstance.play(SoundInstance
                            .create("slime",
                                    Asset
                                    .load("snd/sfx/slime")));
  
                    {
                        Cursor c = Cursor.getInstance();
                        GameBoard b = GameBoard.getInstance();
                        int tryCount = 0;
                        // Picks a random column in row originY, then keeps drawing again while the
                        // cell is empty or holds anything other than one of the six colored star
                        // types.
                        originX = MathUtil.randomInt(0, GameBoard.columns-1);
                        BoardObject temp = b.getObjectAt(originX, originY);
                        while (temp == null ||
                        		temp.getType() != ObjectType.RED &&
                            temp.getType() != ObjectType.ORANGE &&
                            temp.getType() != ObjectType.YELLOW &&
                            temp.getType() != ObjectType.GREEN &&
                            temp.getType() != ObjectType.BLUE &&
                            temp.getType() != ObjectType.VIOLET)
                        {
                            originX = MathUtil.randomInt(0, GameBoard.columns-1);
                            temp = b.getObjectAt(originX, originY);
                            ++tryCount;
                            // After eight redraws (nine random picks in all), it stops guessing
                            // and scans from column 0 for the first colored star. If the row has
                            // none, originX is left at GameBoard.columns, one past the last
                            // column.
                            if (tryCount == 8)
                            {
                            	// all gray, desperado mode
                            	boolean atLeast = false;
                            	for (originX=0; originX<GameBoard.columns; ++originX)
                            	{
                            		temp = b.getObjectAt(originX, originY);
                                    if (temp != null && (
                                            temp.getType() == ObjectType.RED ||
                                            temp.getType() == ObjectType.ORANGE ||
                                            temp.getType() == ObjectType.YELLOW ||
                                            temp.getType() == ObjectType.GREEN ||
                                            temp.getType() == ObjectType.BLUE ||
                                            temp.getType() == ObjectType.VIOLET))
                                    {
                                        atLeast = true;
                                        break;
                                    }
                            	}
                            	if (!atLeast)
                            	{
                            		originX = GameBoard.columns;
                            	}
                            	// Leaves the while loop whatever the scan found.
                            	break;
                            }
                        }
                        
                        // Projectiles fly at 900 along the cursor's current angle, not toward the
                        // chosen cell. The cell only decides how far they travel before hitting.
                        final float targetSpeed = 900.0f;
                        float[] cursorPosition = c.getPosition();
                        float cursorAngle = c.getAngle();
                        float[] targetPosition = b.getCellPosition(originX, originY);
                        
                        float distance = MathUtil.distance(
                                cursorPosition[0],
                                cursorPosition[1],
                                targetPosition[0],
                                targetPosition[1]);
                        
                        DrawableObject projectile = DrawableObject.obtain("projectile");
                        projectile.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
                        projectile.origin.set(projectile.sprite.getWidth() * 0.4f, 0.0f);
                        projectile.position.set(cursorPosition[0], cursorPosition[1], 32.0f);
                        projectile.rotation.setAngle(cursorAngle);
                        projectile.position.velocity.setXY((float)Math.cos(cursorAngle) * targetSpeed,
                                (float)Math.sin(cursorAngle) * targetSpeed);
                        
                        // Range counter: hp starts at the cursor-to-cell distance and falls by 900
                        // per unit time, matching targetSpeed. It therefore bottoms out once the
                        // projectile has covered that distance. Example: a cell 450 away is hit
                        // after 450 / 900 = 0.5.
                        ValueNode v = new ValueNode("hp", distance, Limit.obtain(0, distance));
                        v.setDelta(-targetSpeed);
                        projectile.addChild(v);
                        // When hp reaches its minimum, this trigger sends "hit_square" to this
                        // power with the projectile. The local trigger added next kills the
                        // projectile on the same event.
                        Trigger t = new Trigger("hit_square",
                              new Event(projectile,
                                  EventType.GAME, "hp_minimum_value_reached"),
                              new Event(this, EventType.GAME, "hit_square", projectile),
                              TriggerScope.TARGET);
                        projectile.addTrigger(t);
                        t = new Trigger("kill",
                            new Event(projectile,
                                EventType.GAME, "hp_minimum_value_reached"),
                            new Event(projectile,
                                EventType.GAME, "kill"),
                            TriggerScope.LOCAL);
                        projectile.addTrigger(t);
                        Engine.activeLayer.add(projectile);
                        int[] boardPos = new int[2];
                        boardPos[0] = originX;
                        boardPos[1] = originY;
                        // Stores the target cell as a copy of this shot's indices, so later
                        // changes to originX and originY do not affect this projectile.
                        projectile.setData("board_pos", boardPos);
                        
                        
                        
                        // Muzzle burst at the cursor. It uses the same blob setup as the impact
                        // burst, but aims its emission 1500 along the cursor angle with a narrow
                        // 0.125 spread.
                        ParticleGroup p = new ParticleGroup("acid_splatter_psys");
                        
                        
                        Engine.activeLayer.add(p);
                        
                        ArrayList<DrawableObject> particlesA = new ArrayList<DrawableObject>();
                        
                        DrawableObject particle = DrawableObject.obtain("acid_part");
                        particle.position.set(0, 0, 30.0f);
                        particle.sprite.setAsset(Asset.load("gfx/special/acidBulletA"));
                        particle.rotation.randomStart = true;
                        particle.scale.set(0.3f, 0.3f);
                        particle.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
                        particle.removeWhenCulled = true;
                        particle.cullable = true;
                        particle.boundsFixed = true;
                        particlesA.add(particle);
                        
                        ParticleEmitter e = new ParticleEmitter("gen", particlesA);
                        e.lifeTimer.setValue(0.0f);
                        e.holdEmission = true;
                        e.emitRate = 40.0f;
                        if (Engine.settings.getData("particle_amount").equals("low"))
                        {
                            e.emitRate /= 2.0f;
                        }
                        e.lifeBase = 9999.0f;
                        e.emitPosition.setXY(1500 * (float)Math.cos(c.getAngle()), 1500 * (float)Math.sin(c.getAngle()));
                        e.emitPosition.damping = 1.0f;
                        e.spreadAngle = 0.125f;
                        e.spreadJitter = 0.25f;
                        e.position.set(cursorPosition[0], cursorPosition[1]);
                        
                        p.addObject(e);
                        p.addObject(new Drift("gravity", Velocity.obtainXY(0, 2700)));
                        
                        // After the recoil, one more shot is counted and originY moves down a row
                        // for the next pick.
                        c.recoil(8.0f);
                        ++shotCount;
                        ++originY;
                    }
                }
                // Decremented on every sweep frame after the check, so the timer can go negative.
                // The next shot then waits for it to fall to 0 again.
                spawnTimer -= dt;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getKey()
     */
    @Override
    public String getKey()
    {
        return "Acid Splatter";
    }

    /* (non-Javadoc)
     * @see com.dranotec.star_reaction.SpecialPower#getPowerId()
     */
    @Override
    public String getPowerId()
    {
        return "endless_green";
    }

}
