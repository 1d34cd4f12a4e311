/*
 * Runs a one-shot power against a single star or bomb cell: onActivate queues every asset it uses,
 * applyEffect installs a single-cell free targeter, and start aims the shared Cursor at the chosen
 * cell. Each step waits until the cursor reports it is aimed, then throws one fireball along a
 * randomly bent Bezier path, advancing it by how far its "hp" value has drained. When hp bottoms
 * out, a trigger sends "hit_square" back to this power, which spawns the burst animation. The
 * burst's frame-10 "hit" event sends "board_effect", which alters the object at originX/originY
 * and deactivates the power.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.BezierCurve;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Spline;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.ValueSet;
import com.dranotec.bolt.Vec3;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.star_reaction.BombStar;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.IceBlockPiece;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

/**
 * A single-shot special that targets one star or bomb. Once aimed, the cursor throws a fireball along
 * a curved path to the cell, and the impact burst then alters the object there.
 */
public final class FlarePower
extends SpecialPower {
    /**
     * The projectile in flight; non-null only between the throw in step and the "hit_square"
     * message, and step moves it only while it is set.
     */
    private DrawableObject fireball;
    /**
     * Sampled flight path built at launch; step reads it only while fireball is non-null, so it is
     * never read before it is built.
     */
    private Spline beamPath;
    /**
     * Counts down by each frame's delta; a smoke puff is spawned whenever it reaches zero or
     * below, and it is then reset to smokeInterval.
     */
    private float smokeTimer;
    /**
     * Seconds between smoke puffs: 0.05 by default, raised to 0.2 by start when the particle
     * setting is "low".
     */
    private float smokeInterval;
    /**
     * Blocks a second throw: fireball is set back to null at impact, so without this flag the
     * launch condition in step would become true again.
     */
    private boolean launched;

    // === Constructor ===////////////////////////////////////////////

    public FlarePower() {
        super();

        // Only one shot, so shotsLeft starts at 1.
        this.maxShots = 1;
        this.shotsLeft = this.maxShots;

        fireball = null;
        beamPath = null;
        smokeTimer = 0.0f;
        smokeInterval = 0.05f;
        launched = false;
    }

    // === Operations ===/////////////////////////////////////////////

    @Override
    public final String getName() {
        return "Flames sear a target star,\nshifting it up one color.";
    }

    @Override
    public final String getLabel() {
        return "Target a star or bomb.";
    }

    @Override
    public final void onActivate() {
        // Queues every asset later fetched with Asset.load in handleMessage and step, so they are
        // requested before the first throw.
        Asset.queue("gfx/special/flare_bg");
        Asset.queue("gfx/special/rippleball_red");
        Asset.queue("gfx/special/beam/red/beam_particle");
        Asset.queue("snd/sfx/flare_shoot");
        Asset.queue("snd/sfx/flare_fly");
        Asset.queue("gfx/special/ice_vapor");
        Asset.queue("snd/sfx/flare_hit");
        // Queues 22 numbered frames, 0 through 21; single digits get an extra "0", so 7 becomes
        // "frame0007" and 15 becomes "frame0015".
        for (int i = 0; i <= 21; ++i) {
            String zeroes = "";
            if (i < 10) {
                zeroes = "0";
            }
            Asset.queue("gfx/special/fireball_effect/frame00"
                    + zeroes + i);
        }
    }

    @Override
    public final boolean isReady() {
        // Scans the entire grid and returns true on the first cell holding one of the eight target
        // types, or false if none is found; empty cells are skipped.
        GameBoard board = GameBoard.getInstance();
        for (int x = 0; x < GameBoard.columns; ++x) {
            for (int y = 0; y < GameBoard.rows; ++y) {
                BoardObject baddy = board.getObjectAt(x, y);
                if (baddy != null) {
                    ObjectType type = baddy.getType();
                    // Same eight types that getTargetTypes returns; a change to one list must be
                    // matched in the other.
                    if (type == ObjectType.ORANGE
                    || type == ObjectType.YELLOW
                    || type == ObjectType.GREEN
                    || type == ObjectType.BLUE
                    || type == ObjectType.VIOLET
                    || type == ObjectType.BOMB1
                    || type == ObjectType.BOMB2
                    || type == ObjectType.BOMB3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final ObjectType[] getTargetTypes() {
        // Builds a fresh array on each call, so callers can't alter a shared list.
        ObjectType[] targetTypes = {
                ObjectType.ORANGE,
                ObjectType.YELLOW,
                ObjectType.GREEN,
                ObjectType.BLUE,
                ObjectType.VIOLET,
                ObjectType.BOMB1,
                ObjectType.BOMB2,
                ObjectType.BOMB3
        };
        return targetTypes;
    }

    @Override
    public final void applyEffect() {
        // Player picks exactly one cell, with no fixed aiming pattern.
        target = new Targeter(
                TargetShape.SINGLE,
                TargetMode.FREE);
        // Links the targeter back to this power, then embeds it as a child.
        target.spell = this;
        embed(target);
    }

    @Override
    public final void deactivate() {
        super.deactivate();
    }

    @Override
    public final void expire() {
        // Sets the special bar's energy to 5 before the base expiry logic runs.
        SpecialBar.getInstance().resetEnergy(5);
        super.expire();
    }

    @Override
    public final void start(int x, int y) {
        super.start(x, y);
        Cursor cursor = Cursor.getInstance();
        // Sets the cursor aiming toward the chosen cell; step does not launch until
        // cursor.isAimed() reports true.
        cursor.aimAt(x, y);
        if (Engine.settings.getData("particle_amount").equals("low")) {
            // Quadruples the smoke interval on the low particle setting, giving one puff every 0.2
            // s instead of every 0.05 s.
            smokeInterval *= 4;
        }
    }

    @Override
    public final void handleMessage(Event event) {
        // Only events whose source is this power are handled here; all others fall through to the
        // base handler below.
        if (event.source == this) {
            if (event.message.equals("hit_square")) {
                // Clearing the fireball stops step from moving it or trailing smoke; the launched
                // flag keeps step from throwing again.
                fireball = null;
                GameBoard board = GameBoard.getInstance();
                // Screen position of the targeted cell, also the end point of the flight path.
                float[] position =
                    board.getCellPosition(originX, originY);

                // do explosion effect
                DrawableObject bursteff
                    = DrawableObject.obtain("fire_effect");
                bursteff.sprite.setAsset(
                        Asset.load("gfx/special/fireball_effect"));
                // Fires a "hit" event on frame 10 of the burst animation, so the board changes
                // partway through the explosion rather than at impact.
                bursteff.sprite.currentSprite.addFrameEvent(10, "hit");
                bursteff.position.set(
                        position[0],
                        position[1] - 20.0f,
                        32.0f);
                // Routes the burst's "hit" event to this power as "board_effect", which runs the
                // board change.
                bursteff.addTrigger(new Trigger("hit",
                        new Event(
                            bursteff,
                            EventType.GAME,
                            "animation_frame_hit"),
                        new Event(
                            this,
                            EventType.GAME,
                            "board_effect"),
                        TriggerScope.TARGET));
                // On the burst's own "kill" event, stops its animation and removes it; the scope
                // is local to the burst object.
                bursteff.addTrigger(new Trigger("kill",
                        new Event(
                            bursteff,
                            EventType.GAME,
                            "animation_stop"),
                        new Event(
                            bursteff,
                            EventType.GAME,
                            "kill"),
                            TriggerScope.LOCAL));
                Engine.activeLayer.add(bursteff);

                // do particle effect
                ParticleGroup fire
                    = new ParticleGroup("flare_psys");
                Engine.activeLayer.add(fire);

                // Template particle whose scale repeatedly grows from 0.6 to 2.0 over 0.1 s.
                DrawableObject parttpl
                    = DrawableObject.obtain("flare_part");
                parttpl.sprite.setAsset(
                        Asset.load("gfx/special/beam/red/beam_particle"));
                parttpl.scale.set(0.6f, 0.6f);
                parttpl.scale.tweenTo(
                        2.0f, 2.0f, 0.1f,
                        Easing.CONSTANT);
                parttpl.scale.tween.loopMode = LoopMode.REPEAT;

                // Wrapper that each emitted particle is based on; it shrinks from 0.45 to 0 over 1
                // s and is removed once culled.
                DrawableObject generator
                    = DrawableObject.obtain("flare_part");
                generator.embed(parttpl);
                generator.scale.set(0.45f, 0.45f);
                generator.scale.tweenTo(
                        0.0f, 0.0f, 1.0f,
                        Easing.CONSTANT);
                generator.removeWhenCulled = true;
                generator.cullable = true;
                generator.boundsFixed = true;

                ParticleEmitter gen
                = new ParticleEmitter(
                        "gen",
                        generator);
                // Emitter lifetime is set to 0 with a zero delta, so the lifetime value never
                // changes.
                gen.lifeTimer.setValue(0.0f);
                gen.lifeTimer.setDelta(0.0f);
                gen.emitRate = 40.0f;
                if (Engine.settings.getData("particle_amount")
                        .equals("low")) {
                    gen.emitRate /= 2.0f;
                }
                gen.holdEmission = true;
                gen.lifeBase = 1.0f;
                // Emission offset 850 along x with damping 0.91.
                gen.emitPosition.setXY(850.0f, 0.0f);
                gen.emitPosition.damping = 0.91f;
                gen.spreadAngle = 1.0f;
                gen.spreadJitter = 0.3f;
                gen.position.set(
                        position[0],
                        position[1],
                        33.0f);
                fire.addObject(gen);

                // Adds a velocity of 500 along +y to particles in this group.
                Drift gravity
                = new Drift(
                        "gravity",
                        Velocity.obtainXY(0f, 0f));
                gravity.velocity.setChildY(500f);
                fire.addObject(gravity);

                // play sound effect
                SoundInstance.play(
                        SoundInstance.create("flare_hit",
                            Asset.load("snd/sfx/flare_hit")));

                // Consuming the event keeps it out of the base handler at the end of this method.
                event.consume();
            } else if (event.message.equals("board_effect")) {
                // Reached through the burst's frame-10 trigger; reads whatever object is in the
                // target cell at that moment.
                GameBoard board = GameBoard.getInstance();
                BoardObject object
                    = board.getObjectAt(originX, originY);
                if (object != null) {
                    if (object instanceof Star) {
                        // downcast to star
                        Star gem = (Star) object;
                        // Stars are moved one step by stepColorDown.
                        gem.stepColorDown();
                    }
                    if (object instanceof IceBlockPiece) {
                        ((IceBlockPiece) object).release();
                    }
                    // A bomb is removed from its cell outright. These checks are separate ifs, so
                    // an object matching more than one type gets each matching effect in order.
                    if (object instanceof BombStar) {
                            //explode a bomb in your square
                        board.removeAt(originX, originY);
                    }
                    // Flags the board for re-evaluation, only when the cell was occupied.
                    board.boardChanged = true;
                }

                // Deactivation runs even when the cell is empty. This branch does not consume the
                // event, so the base handler also receives "board_effect".
                super.deactivate();
            }
        }
        if (!event.isConsumed()) {
            super.handleMessage(event);
        }
    }

    @Override
    public final void step(float delta) {
        // Base step runs first, before powerActive is checked.
        super.step(delta);
        // The fireball is thrown once, on the first step where the power is active, the cursor is
        // aimed and no throw has happened yet.
        if (powerActive) {
            Cursor cursor = Cursor.getInstance();
            if (cursor.isAimed()
            && fireball == null
            && !launched) {
                // Set before the fireball is built, so this block runs at most once per instance.
                launched = true;
                float[] beamStart = cursor.getPosition();
                float fromAngle = cursor.getAngle();
                float[] beamEnd
                    = GameBoard.getInstance().getCellPosition(
                            originX, originY);

                // Scales the curve's bend with shot length, 670 px giving 1.0; for a 335 px shot,
                // wavelength is 0.5, so the control points sit 100 and 200 px off the midpoint.
                float wavelength
                    = MathUtil.distance(
                            beamStart[0],
                            beamStart[1],
                            beamEnd[0],
                            beamEnd[1])
                        / 670.0f;
                        // wavelength is a function of distance

                float[] ctrl1;
                float[] ctrl2;

                // Both control points are offset from the midpoint of start and end, perpendicular
                // to the cursor angle (angle plus π/2): one 200×wavelength to one side and the
                // other 400×wavelength to the opposite side. The coin flip chooses which side gets
                // the larger bulge, so the arc bends either way at random.
                if (MathUtil.coinFlip()) {
                    ctrl1
                        = new float[] {(beamStart[0] + beamEnd[0]) / 2.0f
                            + (200.0f * wavelength
                                * (float) Math.cos(
                                        fromAngle + Math.PI/2)),
                        (beamStart[1] + beamEnd[1]) / 2.0f
                            + (200.0f * wavelength
                                * (float) Math.sin(
                                        fromAngle + Math.PI/2))};
                    ctrl2
                        = new float[] {(beamStart[0] + beamEnd[0]) / 2.0f
                            - (400.0f * wavelength
                                * (float) Math.cos(
                                        fromAngle + Math.PI/2)),
                        (beamStart[1] + beamEnd[1]) / 2.0f
                            - (400.0f * wavelength
                                * (float) Math.sin(
                                        fromAngle + Math.PI/2))};
                } else {
                    ctrl2
                    = new float[] {(beamStart[0] + beamEnd[0]) / 2.0f
                        + (400.0f * wavelength
                            * (float) Math.cos(
                                    fromAngle + Math.PI/2)),
                    (beamStart[1] + beamEnd[1]) / 2.0f
                        + (400.0f * wavelength
                            * (float) Math.sin(
                                    fromAngle + Math.PI/2))};
                    ctrl1
                        = new float[] {(beamStart[0] + beamEnd[0]) / 2.0f
                            - (200.0f * wavelength
                                * (float) Math.cos(
                                        fromAngle + Math.PI/2)),
                        (beamStart[1] + beamEnd[1]) / 2.0f
                            - (200.0f * wavelength
                                * (float) Math.sin(
                                        fromAngle + Math.PI/2))};
                }

                // generate a curve
                BezierCurve curve
                    = new BezierCurve(
                            beamStart,
                            beamEnd,
                            ctrl1,
                            ctrl2,
                            120);
                // Copies the curve's 120 sampled points into a spline of 2D values, so interpolate
                // can return an x,y pair for any ratio.
                beamPath = new Spline();
                for (Vec3 point : curve.points) {
                    beamPath.addPoint(new ValueSet(
                                new float[] {point.getX(), point.getY()}));
                }

                fireball = DrawableObject.obtain("fireball");
                fireball.position.set(
                        beamStart[0],
                        beamStart[1],
                        32.0f);
                fireball.sprite.setAsset(
                        Asset.load("gfx/special/flare_bg"));
                fireball.scale.set(0.5f, 0.5f);
                fireball.scale.tweenTo(
                        1.0f, 1.0f, 0.1f,
                        Easing.HERMITE);
                fireball.scale.tween.loopMode = LoopMode.REVERSE;
                fireball.rotation.velocity.setX(14.25f);

                // Flight timer: starts at 2, clamped to 0..2, and drained by a delta of -1;
                // reaching the minimum ends the flight.
                ValueNode hp = new ValueNode(
                        "hp",
                        2.0f,
                        Limit.obtain(0.0f, 2.0f));
                hp.setDelta(-1.0f);
                fireball.addChild(hp);
                // When hp reaches its minimum, sends "hit_square" to this power, which starts the
                // impact.
                fireball.addTrigger(new Trigger("hit_square",
                            new Event(
                                fireball,
                                EventType.GAME,
                                "hp_minimum_value_reached"),
                            new Event(
                                this,
                                EventType.GAME,
                                "hit_square"),
                            TriggerScope.TARGET));
                // The same hp-minimum event also kills the fireball itself; the trigger is local
                // to the fireball.
                fireball.addTrigger(new Trigger("kill",
                            new Event(
                                fireball,
                                EventType.GAME,
                                "hp_minimum_value_reached"),
                            new Event(
                                fireball,
                                EventType.GAME,
                                "kill"),
                            TriggerScope.LOCAL));
                Engine.activeLayer.add(fireball);

                // embed the inner part
                DrawableObject bignessorb
                    = DrawableObject.obtain("projectile_inside");
                // Inner glow embedded in the fireball, pulsing from 0.05 to 0.15 scale at half
                // alpha.
                bignessorb.sprite.setAsset(
                        Asset.load(
                            "gfx/special/rippleball_red"));
                bignessorb.scale.set(0.05f , 0.05f);
                bignessorb.scale.tweenTo(
                        0.15f, 0.15f, 0.1f,
                        Easing.CONSTANT);
                bignessorb.scale.tween.loopMode = LoopMode.REPEAT;
                bignessorb.color.set(1.0f, 1.0f, 1.0f, 0.5f);
                fireball.embed(bignessorb);

                // set up flame particle effect
                ParticleGroup psys
                = new ParticleGroup("flare_psys");
                // A second particle group is created for the flame trail, separate from the one
                // made at impact.
                Engine.activeLayer.add(psys);

                DrawableObject parttpl
                = DrawableObject.obtain("flare_part");
                parttpl.sprite.setAsset(
                        Asset.load("gfx/special/beam/red/beam_particle"));
                parttpl.scale.set(0.5f, 0.5f);
                parttpl.scale.tweenTo(
                        2.0f, 2.0f, 0.1f,
                        Easing.CONSTANT);
                parttpl.scale.tween.loopMode = LoopMode.REPEAT;

                DrawableObject generator
                    = DrawableObject.obtain("flare_part");
                generator.embed(parttpl);
                generator.scale.set(0.45f, 0.45f);
                generator.scale.tweenTo(
                        0.0f, 0.0f, 1.0f,
                        Easing.CONSTANT);
                generator.removeWhenCulled = true;
                generator.cullable = true;
                generator.boundsFixed = true;

                ParticleEmitter bgen
                = new ParticleEmitter("gen", generator);
                // Lifetime 1 with its delta set to 0 below, so the value stays at 1 while the
                // emitter rides on the fireball.
                bgen.lifeTimer.setValue(1.0f);
                bgen.emitRate = 40.0f;
                if (Engine.settings.getData("particle_amount")
                        .equals("low")) {
                    bgen.emitRate /= 2.0f;
                }
                bgen.lifeBase = 1.0f;
                bgen.emitPosition.setXY(300.0f, 0.0f);
                bgen.emitPosition.damping = 0.89f;
                bgen.spreadAngle = 1.0f;
                bgen.spreadJitter = 0.3f;

                // Position 0,0 with z -1 relative to its parent once embedded, one layer behind
                // the fireball.
                bgen.position.set(
                        0.0f, 0.0f, -1.0f);
                psys.addObject(bgen);

                bgen.lifeTimer.setDelta(0.0f);
                // Embedding the emitter in the fireball makes the flame trail follow its flight.
                fireball.embed(bgen);

                // Kicks the cursor back 8 units as the shot fires.
                cursor.recoil(8.0f);

                // play sound effect
                SoundInstance shoot
                    = SoundInstance.create("flare_shoot",
                            Asset.load("snd/sfx/flare_shoot"));
                // Shot and flight sounds are both played at 0.3 volume.
                shoot.setVolume(0.3f);
                SoundInstance.play(shoot);

                // play flight sound
                SoundInstance fly
                    = SoundInstance.create("flare_fly",
                            Asset.load("snd/sfx/flare_fly"));
                fly.setVolume(0.3f);
                SoundInstance.play(fly);

            }

            if (fireball != null) {
                // Progress comes from the hp node; the cast assumes the "hp" child added at
                // launch.
                ValueNode power
                    = (ValueNode) fireball.getChild("hp");
                // Share of hp already drained: with a maximum of 2 and a current value of 1.5, the
                // ratio is 0.25, and it reaches 1 at the cell.
                float distanceRatio
                    = (power.getMaximum() - power.getValue())
                    / power.getMaximum();
                float[] position
                    = beamPath.interpolate(
                            distanceRatio, Easing.EASEOUT);

                // The two-argument set updates only x and y, keeping the launch z of 32.
                fireball.position.set(
                        position[0],
                        position[1]);

                // make "smoke" trail
                smokeTimer -= delta;
                if (smokeTimer <= 0.0f) {
                    smokeTimer = smokeInterval;
                    DrawableObject smoke
                        = DrawableObject.obtain("smoke_part");
                    smoke.sprite.setAsset(
                            Asset.load("gfx/special/ice_vapor"));
                    // Near-black shade between 0 and 0.15 on every channel.
                    float grayness
                        = 0.15f * (float) Math.random();
                    smoke.color.set(grayness, grayness, grayness, 1.0f);
                    smoke.position.set(
                            fireball.position.getX(),
                            fireball.position.getY(),
                            fireball.position.getZ() - 1.0f);
                    // Each puff moves at 60 along +y from where it spawned.
                    smoke.position.velocity.setXY(0.0f, 60.0f);
                    smoke.rotation.setAngle(
                            MathUtil.randomBalanced() * (float) Math.PI);
                    // Fades alpha to 0 over 1 to 1.5 seconds, chosen at random per puff.
                    smoke.color.tweenTo(
                            grayness, grayness, grayness, 0.0f,
                            1.0f + (float) Math.random() * 0.5f,
                            Easing.CONSTANT);
                    // Removes the puff once its fade reaches the target color.
                    smoke.addTrigger(new Trigger("kill",
                                new Event(
                                    smoke,
                                    EventType.GAME,
                                    "reached_target_color"),
                                new Event(
                                    smoke,
                                    EventType.GAME,
                                    "kill"),
                                TriggerScope.LOCAL));
                    Engine.activeLayer.add(smoke);
                }

            }
        }

    }

    @Override
    public final String getKey() {
        // Fixed key string for this power.
        return "Flare";
    }

    @Override
    public final String getPowerId() {
        // Power id returned as "red".
        return "red";
    }
}
