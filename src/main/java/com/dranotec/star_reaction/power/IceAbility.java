/*
 * Implements a one-shot ice power that fires at a single star or bomb and changes it on impact.
 * onActivate queues the shot's sprites and sounds. isReady looks for any star or bomb on the
 * board, and applyEffect embeds a single-cell Targeter. On the first step where the power is
 * active and the cursor is aimed, a projectile is created at the pointer. Its "hp" ValueNode
 * counts down from the pointer-to-target distance, and when it reaches its minimum it sends this
 * object "hit_square" and kills the projectile. Later steps wobble the projectile's two inner
 * balls and leave ice particles. handleMessage then applies the hit to the cell at
 * originX/originY, plays the sound and vapor burst, and deactivates the power.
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
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.star_reaction.BombStar;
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

public final class IceAbility extends SpecialPower {
    /**
     * Null until the first aimed step. step uses a null value to decide whether to create the
     * projectile or animate it.
     */
    private DrawableObject projectile;
    /**
     * Seconds left before the two pulse signs flip. It starts at 0, so the first animated frame
     * flips them at once.
     */
    private float pulseTime;
    /**
     * pulseSign1 and pulseSign2 start opposite and are always flipped together, so the two inner
     * balls always move as mirror images.
     */
    private float pulseSign1;
    private float pulseSign2;

    public IceAbility() {
        super();

        // One shot per use, and shotsLeft starts full.
        maxShots = 1;
        shotsLeft = maxShots;

        projectile = null;

        pulseTime = 0;
        pulseSign1 = -1;
        pulseSign2 = 1;
    }

    @Override
    public String getName() {
        return "Ice blasts a target star,\nshifting it down one color.";
    }

    @Override
    public String getLabel() {
        return "Target a star or bomb.";
    }

    @Override
    public void onActivate() {
        /* prime assets, particle effects */
        Asset.queue("gfx/special/snowball");
        /* sounds */
        Asset.queue("snd/sfx/freeze_shoot");
        Asset.queue("snd/sfx/freeze_fly");
        /* projectile particles */
        Asset.queue("gfx/special/iceProjectile/frame0000");
        Asset.queue("gfx/special/iceProjectile/frame0001");
        Asset.queue("gfx/special/iceProjectile/frame0002");
        Asset.queue("gfx/special/iceProjectile/frame0003");
        Asset.queue("gfx/special/iceProjectile/frame0004");
        Asset.queue("gfx/special/iceProjectile/frame0005");
        Asset.queue("gfx/special/iceChunks/iceChunks1");
        Asset.queue("gfx/special/iceChunks/iceChunks2");
        Asset.queue("gfx/special/iceChunks/iceChunks3");
        /* freeze sound */
        Asset.queue("snd/sfx/icesound");
        /* freeze vapor */
        Asset.queue("gfx/special/ice_vapor");
    }

    @Override
    public boolean isReady() {
        // Scans every column and row and stops at the first cell holding a red, orange, yellow,
        // green or blue star or a bomb of level 1, 2 or 3. Empty cells are skipped, and a board
        // with none of these types returns false.
        boolean starOnBoard = false;
        GameBoard gb = GameBoard.getInstance();

        for (int i=0; i < GameBoard.columns; i++) {
            for (int j=0; j < GameBoard.rows; j++) {
                BoardObject go = gb.getObjectAt(i,j);
                if (go != null) {
                    ObjectType gotype = go.getType();
                    
                    if (gotype == ObjectType.RED
                            || gotype == ObjectType.ORANGE
                            || gotype == ObjectType.YELLOW
                            || gotype == ObjectType.GREEN
                            || gotype == ObjectType.BLUE
                            || gotype == ObjectType.BOMB1
                            || gotype == ObjectType.BOMB2
                            || gotype == ObjectType.BOMB3) {
                            starOnBoard = true;
                            // This break only leaves the row loop. The check after the inner loop
                            // then leaves the column loop.
                            break;
                    }
                }
            }
            if (starOnBoard) break;
        }

        return starOnBoard;
    }

    @Override
    public ObjectType[] getTargetTypes() {
        // The same eight types that isReady looks for. A new array is built on each call.
        return new ObjectType[] {
            ObjectType.RED, ObjectType.ORANGE, ObjectType.YELLOW,
            ObjectType.GREEN, ObjectType.BLUE, ObjectType.BOMB1,
            ObjectType.BOMB2, ObjectType.BOMB3
        };
    }

    @Override
    public void applyEffect() {
        /* create square targeter */
        target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
        target.spell = this;
        embed(target);
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public void expire() {
        /* update bar display */
        SpecialBar.getInstance().resetEnergy(1);
        super.expire();
    }

    @Override
    public void start(int x, int y) {
        // After the base start, the cursor is aimed at the same cell (x, y).
        super.start(x, y);

        /* tell cursor which square is targeted */
        Cursor.getInstance().aimAt(x, y);
    }

    @Override
    public void handleMessage(Event event) {
        // "hit_square" comes from the projectile's trigger built in step, whose event names this
        // object as its source. The looping fly sound started with the shot is stopped first.
        if (event.source == this &&
            event.message.equals("hit_square")) {
            SoundInstance.stopByName("freeze_fly");
            
            GameBoard gb = GameBoard.getInstance();
            /* find hit object */
            BoardObject hitStar = gb.getObjectAt(originX, originY);
            /* get hit object's coordinates for particle effects */
            float[] particleLoc = gb.getCellPosition(originX, originY);

            /* apply freeze spell */
            if (hitStar != null) {
                // A Star changes its own color. A BombStar is given a "freeze" GAME event directly
                // through its handleMessage. Either way, boardChanged is set only when the cell
                // held an object.
                if (hitStar instanceof Star) {
                    /* shift star by one color level */
                    ((Star)hitStar).stepColorUp();
                }
                else if (hitStar instanceof BombStar) {
                    /* tell the bomb it was frozen */
                    hitStar.handleMessage(new Event(this, EventType.GAME,
                                                    "freeze"));
                }
                /* check for new matches */
                gb.boardChanged = true;
            }

            /* produce game sound */
            SoundInstance si = SoundInstance.create("icesound",
                    Asset.load("snd/sfx/icesound"));
            SoundInstance.play(si);

            /* set particle count from config options */
            int amt;
            // A particle_amount of "low" gives 15 vapor puffs; any other setting gives 30.
            if (Engine.settings.getData("particle_amount").equals("low"))
                amt = 15;
            else amt = 30;
            /* produce particle effects*/
            for (int i=0; i< amt; i++) {
                /* create object to hold animation */
                DrawableObject vapor = DrawableObject.obtain("part");

                /* set image from atlas */
                vapor.sprite.setAsset(Asset.load("gfx/special/ice_vapor"));

                /* set location to hit point */
                vapor.position.set(particleLoc[0], particleLoc[1], 20f);
                /* spread vapor evenly around the hit point */
                vapor.rotation.setAngle(
                    ((2.0f*(float)Math.PI) / amt) * i);
                vapor.position.velocity.setXY(300f * (float)Math.cos(vapor.rotation.getWorldAngle()),
                                300f * (float)Math.sin(vapor.rotation.getWorldAngle()));

                // The z velocity is -3 plus 1.5 times randomBalanced().
                vapor.position.velocity.setZ((-0.05f + (0.025f * MathUtil.randomBalanced())) * 60);

                /* rotate randomly */
                vapor.rotation.setAngle(MathUtil.randomBalanced() * (float)Math.PI * 2.0f);

                /* fade out */
                vapor.color.tweenTo(1, 1, 1, 0, 0.75f, Easing.CONSTANT);

                /* suicide when finished */
                vapor.addTrigger(new Trigger("kill",
                    new Event(vapor, EventType.GAME, "reached_target_color"),
                    new Event(vapor, EventType.GAME, "kill"), TriggerScope.TARGET));

                /* static bounds */
                vapor.boundsFixed = true;
                vapor.registerByName = false;

                /* prepare for display */
                Engine.activeLayer.add(vapor);
            }

            // Ends the power once the hit has been handled.
            super.deactivate();
        }
        // The "hit_square" path does not consume its event, so that event also reaches
        // super.handleMessage.
        if (!event.isConsumed())
            super.handleMessage(event);
    }

    @Override
    public void step(float secs) {
        // The base step runs first. The projectile code below runs only while powerActive is set
        // and the cursor is aimed.
        super.step(secs);

        if (powerActive) {
            Cursor cursor = Cursor.getInstance();

            /* only while the cursor is firing */
            if (cursor.isAimed()) {
                // The first such frame builds the shot. Every later frame takes the else branch
                // and animates it.
                if (projectile == null) {
                    /* find location of pointer */
                    float[] mousePos = cursor.getPosition();
                    float angle = cursor.getAngle();

                    /* find location of target star */
                    GameBoard gb = GameBoard.getInstance();
                    float[] spellPos = gb.getCellPosition(originX, originY);

                    /* find distance between shooter and target in pixels */
                    float dist = MathUtil.distance(
                                     mousePos[0], mousePos[1],
                                     spellPos[0], spellPos[1]);

                    /* create projectile */
                    projectile  = DrawableObject.obtain("projectile");

                    /* start at the pointer and fly along its angle */
                    projectile.position.set(
                        mousePos[0], mousePos[1], 32.0f);
                    projectile.rotation.setAngle(angle);
                    // The projectile flies at 350 along the cursor angle, while hp falls by 350
                    // per second from dist. Impact is decided by time, not by collision: for a
                    // dist of 700, hp reaches 0 and "hit_square" fires after 2 seconds.
                    projectile.position.velocity.setXY(350 * (float)Math.cos(angle),
                                  350 * (float)Math.sin(angle));

                    /* create hp node - contains remaining distance */
                    ValueNode hp = new ValueNode("hp", dist,
                                            Limit.obtain(0, dist));
                    hp.setDelta(-350);
                    projectile.addChild(hp);

                    /* add hit trigger */
                    projectile.addTrigger(new Trigger("hit_square",
                        new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                        new Event(this, EventType.GAME, "hit_square"),
                        TriggerScope.TARGET));
                    /* add expiration timeout */
                    projectile.addTrigger(new Trigger("kill",
                        new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                        new Event(projectile, EventType.GAME, "kill"),
                        TriggerScope.LOCAL));

                    /* add projectile to the scene */
                    Engine.activeLayer.add(projectile);

                    /* create shine */
                    DrawableObject shine = DrawableObject.obtain("shine");
                    shine.sprite.setAsset(Asset.load("gfx/special/snowball"));
                    shine.scale.set(0.25f, 0.25f);
                    shine.rotation.velocity.setX(20f);
                    shine.color.set(235, 235, 235, 1f);
                    projectile.embed(shine);

                    /* create sphere */
                    DrawableObject s1 = DrawableObject.obtain("effect1");
                    s1.position.set(0, 0, -1);
                    
                    projectile.embed(s1);
                    DrawableObject s2 = DrawableObject.obtain("effect2");
                    s2.position.set(0, 0, 1);
                    projectile.embed(s2);
                    
                    /* snowball leaves trail */
                    ParticleGroup psys = new ParticleGroup("freeze_psys");

                    Engine.activeLayer.add(psys);
                    
                    /* set a few chunks to be used as particles */
                    ArrayList<DrawableObject> freezeChunks =
                                            new ArrayList<DrawableObject>();
                    
                    // Three chunk templates use the images iceChunks1 to iceChunks3. Each shrinks
                    // from scale 0.3 to 0 over 2 seconds and is removed once culled.
                    for(int i =1; i <=3; i++) {
                    
                        DrawableObject chunk =
                                DrawableObject.obtain("freeze_part");
                    
                        chunk.position.set(0, 0, 30.0f);
                        /* load image into drawable */
                        chunk.sprite.setAsset(Asset.load(
                            "gfx/special/iceChunks/iceChunks"
                             + i));
                        
                        chunk.rotation.useAngularVelocity = true;
                        
                        chunk.scale.set(0.3f, 0.3f);
                        chunk.scale.tweenTo(0, 0, 2.0f, Easing.CONSTANT);
                        
                        chunk.removeWhenCulled = true;
                        chunk.cullable = true;
                        /* don't update bounds */
                        chunk.boundsFixed = true;
                        
                        freezeChunks.add(chunk);
                    }
            
                    ParticleEmitter gen = new ParticleEmitter("gen",
                                                            freezeChunks);

                    /* set particle lifespan */
                    gen.lifeTimer.setValue(0);
                    gen.holdEmission = true;

                    // The emit rate is 40, halved to 20 when particle_amount is "low".
                    gen.emitRate = 40;

                    /* reduce particle counts for low detail */
                    if (Engine.settings.getData("particle_amount").equals("low")) {
                        gen.emitRate /= 2.0f;
                    }

                    /* long particle life */
                    gen.lifeBase = 9999;

                    /* set emission point relative to particle generator */
                    gen.emitPosition.setXY(1000* (float)Math.cos(cursor.getAngle()),
                                          1000* (float)Math.sin(cursor.getAngle()));

                    gen.emitPosition.damping = 1.0f;
                    gen.spreadAngle = 0.125f;
                    gen.spreadJitter = 0.25f;

                    /* emit from the pointer */
                    gen.position.set(mousePos[0], mousePos[1]);
                    psys.addObject(gen);

                    // Chunks are pulled in +y at 2700, a little harder than the gun sparks' 2400.
                    Drift gravityNode =  new Drift("gravity",
                                    Velocity.obtainXY(0, 2700.0f));
                    
                    psys.addObject(gravityNode);

                    // Kicks the cursor back by 8 as the shot leaves.
                    cursor.recoil(8);
                    
                    /* produce sounds */
                    SoundInstance si1 = SoundInstance.create("freeze_shoot",
                            Asset.load("snd/sfx/freeze_shoot"));
                    si1.setVolume(0.75f);
                    SoundInstance.play(si1);
                    
                    SoundInstance si2 = SoundInstance.create("freeze_fly",
                            Asset.load("snd/sfx/freeze_fly"));
                    // The fly sound loops until handleMessage stops it by name on impact.
                    si2.looping = true;
                    SoundInstance.play(si2);
                } else {
                    /* shuffle inner balls */
                    float freq = 5.0f;
                    float speed = 0.5f;
                    float warpFactor = (float)Math.sin(
                                        projectile.getElapsed() * freq);

                    /* apply distortion */
                    pulseTime -= secs;
                    if (pulseTime <= 0) {
                        pulseTime += speed;
                        pulseSign1 *= -1;
                        pulseSign2 *= -1;
                    }

                    /* sub-ball 1 */
                    DrawableObject ball1 = projectile.findEmbedded("effect1");
                    ball1.position.set(ball1.position.getX(),
                        warpFactor * (50 * pulseSign1));
                    /* sub-ball 2 */
                    DrawableObject ball2 = projectile.findEmbedded("effect2");
                    ball2.position.set(ball2.position.getX(),
                        warpFactor * (50 * pulseSign2));

                    /* display inner balls */
                    for (int i = 1; i <= 2; i++) {
                        // Each frame, each of the two balls leaves 4 particles (2 on "low"). They
                        // appear at the ball's world position, jittered by 20 × randomBalanced()
                        // on each axis, and 32 above the ball's z.
                        float loc[] = projectile.findEmbedded("effect" + i).position.getWorldXY();
                        float z = projectile.findEmbedded("effect" + i).position.getZ();

                        int particleCount = 4;
                        /* reduce particle counts for low detail */
                        if (Engine.settings.getData("particle_amount").equals("low"))
                             particleCount /= 2;
                        /* weave around */
                        for (int j = 0; j < particleCount; j++) {
                            /* create new ice */
                            DrawableObject dobj = DrawableObject.obtain("ice_particle" + j);
                            dobj.position.set(loc[0] + 20 * MathUtil.randomBalanced(),
                                     loc[1] + 20 * MathUtil.randomBalanced(),
                                                 32.0f + z);

                            dobj.position.velocity.setZ(50);
                            dobj.position.velocity.damping = 0.85f;

                            // Each particle copies the projectile's rotation, so it faces the
                            // direction of flight.
                            dobj.rotation.setFrom(projectile.rotation);

                            /* load icy particle image into drawable */
                            dobj.sprite.setAsset(Asset.load(
                                "gfx/special/iceProjectile"));

                            /* grow particle from nothing */
                            dobj.scale.set(0.0f, 0.0f);
                            // Particles grow to full size in 0.1 seconds and then fade out over
                            // 1.5 seconds. The trigger below kills each one when its fade
                            // finishes.
                            dobj.scale.tweenTo(
                                1.0f, 1.0f,
                                0.1f, Easing.CONSTANT);

                            /* shift particle color to blue */
                            dobj.color.set(235, 235, 255, 1.0f);

                            dobj.color.tweenTo(1, 1, 1, 0, 1.5f, Easing.CONSTANT);

                            /* suicide when finished */
                            dobj.addTrigger(new Trigger("kill",
                                new Event(dobj, EventType.GAME, "reached_target_color"),
                                new Event(dobj, EventType.GAME, "kill"), TriggerScope.TARGET));

                            /* static bounds */
                            dobj.boundsFixed = true;
                            dobj.registerByName = false;

                            /* prepare for display */
                            Engine.activeLayer.add(dobj);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getKey() {
        return "Freeze";
    }

    @Override
    public String getPowerId() {
        return "blue";
    }
}
