/*
 * Fires one laser at a chosen board object, removes that object when the beam's countdown ends,
 * then walks down the same column one row per tick and turns each star there red. applyEffect
 * embeds a single-cell Targeter, and start aims the cursor at the picked cell. While the power is
 * active and the cursor visible, step builds the beam and the lava drip once. The beam's countdown
 * sends "hit_square" back to handleMessage, which clears laserBeam. That switches step into the
 * lava phase, which ends by deactivating when lavaIndex reaches GameBoard.rows.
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
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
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
import com.dranotec.star_reaction.effects.LaserBeam;

/**
 * Shoots a beam that destroys the targeted object, then lets lava run down
 * the column below it, turning the stars there red.
 */
public final class HeatRayPower extends SpecialPower {

    /**
     * The timer starts at one full interval, so the first row is heated 0.075 after the beam hits,
     * not on the same frame.
     */
    private float shotTimer = 0.075f;
    private float shotInterval = 0.075f;
    
    private LaserBeam laserBeam = null;
    /**
     * Phase marker: -1 with no beam means nothing has fired yet; set beside a live beam it means
     * the beam is in flight; set after laserBeam is cleared it is the next row the lava heats.
     */
    private int lavaIndex = -1;
    /**
     * Counts lava ticks, whether or not the cell held a star.
     */
    private int heatedCount = 0;

    public HeatRayPower() {
        // One shot per activation: a single target, then the lava run.
        maxShots = shotsLeft = 1;
    }

    @Override
    public final String getName() {
        return "Laser focuses on a target object,\n" +
                "destroying it and heating\n" +
                "stars below to red.";
    }

    @Override
    public final String getLabel() {
        return "Target any object.";
    }

    @Override
    public final void onActivate() {
        Asset.queue("gfx/special/beam/red/beam_particle");
        Asset.queue("gfx/special/beam/yellow/beam_start");
        Asset.queue("gfx/special/beam/yellow/beam_middle");
        Asset.queue("gfx/special/beam/yellow/beam_end");

        Asset.queue("snd/sfx/laser_loop");

        // Queues the 35 lava drip frames 0 to 34, padding one-digit indices, so i = 7 gives
        // frame0007 and i = 23 gives frame0023.
        for(int i = 0; i <= 34; i++) {
            String zero = "";
            if(i < 10) {
                zero = "0";
            }
            Asset.queue("gfx/special/lavaDrip/frame00" + zero + i);
        }
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final ObjectType[] getTargetTypes() {
        // Any object kind can be hit, including rocks, bombs and black holes, because the beam
        // removes whatever is in the cell.
        return new ObjectType[] {
            ObjectType.RED,
            ObjectType.ORANGE,
            ObjectType.YELLOW,
            ObjectType.GREEN,
            ObjectType.BLUE,
            ObjectType.VIOLET,
            ObjectType.COLORLESS,
            ObjectType.ROCK,
            ObjectType.BOMB1,
            ObjectType.BOMB2,
            ObjectType.BOMB3,
            ObjectType.BLACKHOLE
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
        // Resets energy slots 5 and 3 of the special bar before the base expiry runs.
        SpecialBar.getInstance().resetEnergy(5);
        SpecialBar.getInstance().resetEnergy(3);
        super.expire();
    }

    @Override
    public final void start(int column, int row) {
        super.start(column, row);
        Cursor.getInstance().aimAt(column, row);
    }

    @Override
    public final void handleMessage(Event event) {
        // Only the hit message this power sends itself is handled here; the beam's "hit_square"
        // trigger raises it when its countdown reaches zero.
        if(event.source == this && event.message.equals("hit_square")) {
            GameBoard board = GameBoard.getInstance();
            BoardObject obj = board.getObjectAt(originX, originY);
            board.getCellPosition(originX, originY);
            // On an empty cell nothing is removed, but laserBeam is still cleared so the lava
            // phase starts anyway.
            if(obj != null) {
                board.removeAt(originX, originY);
                board.boardChanged = true;
            }
            // Clearing the reference is what lets step enter the lava phase; the beam's own "kill"
            // trigger takes it off the layer.
            laserBeam = null;
        }
        // The hit is not consumed here, so it still reaches the base handler afterward.
        if(!event.isConsumed()) {
            super.handleMessage(event);
        }
    }

    @Override
    public final void step(float delta) {
        super.step(delta);
        if(powerActive) {
            Cursor cur = Cursor.getInstance();
            if(cur.isVisible()) {
                // Both checks keep the beam and lava from being built again on later frames of the
                // same activation.
                if(laserBeam == null && lavaIndex == -1) {
                    GameBoard board = GameBoard.getInstance();
                    float[] cxy = cur.getPosition();
                    float angle = cur.getAngle();
                    float[] axy = board.getCellPosition(originX, originY);
                    float[] gxy = GameBoard.cellCenter(originX, originY);
                    // The beam spans from the cursor to the target cell's layer position. It is
                    // placed at their midpoint and turned to the cursor's angle.
                    float length = MathUtil.distance(cxy[0], cxy[1],
                            axy[0], axy[1]);
                    // Lava starts one row below the target; a target in row 3 heats rows 4, 5 and
                    // onward.
                    lavaIndex = originY + 1;
                    float midX = (axy[0] + cxy[0]) / 2;
                    float midY = (axy[1] + cxy[1]) / 2;
                    laserBeam = new LaserBeam("laser", "yellow", "red");
                    laserBeam.pulseSpeed = 1500;
                    laserBeam.pulseInterval = 0.15f;
                    laserBeam.pulseWidth = 2;
                    laserBeam.color.set(1, 0.5f, 0, 1);
                    laserBeam.setLength(length);
                    laserBeam.position.set(midX, midY, 32);
                    laserBeam.rotation.setAngle(angle);
                    Engine.activeLayer.add(laserBeam);
                    Engine.activeLayer.refresh();
                    SoundInstance.get("laser_loop").setVolume(0.5f);
                    // Counts down until the beam hits the target square
                    ValueNode bn = new ValueNode("hp", 2.9f, Limit.obtain(0,
                            2.9f));
                    // With delta -1 the value drains from 2.9 toward its lower limit 0, and
                    // reaching it raises "hp_minimum_value_reached".
                    bn.setDelta(-1);
                    laserBeam.addChild(bn);
                    // Both triggers fire on the same minimum event: the TARGET-scoped one notifies
                    // this power, and the LOCAL one kills the beam itself.
                    laserBeam.addTrigger(new Trigger("hit_square",
                            new Event(laserBeam, EventType.GAME,
                                    "hp_minimum_value_reached"), new Event(
                                    this, EventType.GAME, "hit_square"),
                            TriggerScope.TARGET));
                    laserBeam.addTrigger(new Trigger("kill", new Event(
                            laserBeam, EventType.GAME,
                            "hp_minimum_value_reached"), new Event(
                            laserBeam, EventType.GAME, "kill"),
                            TriggerScope.LOCAL));
                    Engine.activeLayer.add(laserBeam);
                    // Sound
                    SoundInstance.play(SoundInstance.create("fire_soft",
                            Asset.load("snd/sfx/fireSoft")));
                    // Lava
                    DrawableObject lava = DrawableObject.obtain("lava");
                    lava.sprite.setAsset(Asset
                            .load("gfx/special/lavaDrip"));
                    // The drip uses the board-local cell center, shifted vertically by half its
                    // sprite height less 59, at depth -4.
                    lava.position.set(gxy[0], gxy[1]
                            + lava.sprite.getHeight() / 2 - 59f, -4);
                    board.embed(lava);
                    // Listing the drip in extraObjects pairs with its trigger: when the animation
                    // stops, the board gets "remove_extra" carrying the drip, and the drip is
                    // killed.
                    board.extraObjects.add(lava);
                    lava.addTrigger(new Trigger("kill", new Event(
                            lava, EventType.GAME, "animation_stop"),
                            new Event[] {
                                new Event(board, EventType.GAME,
                                        "remove_extra", lava),
                                new Event(lava, EventType.GAME, "kill") },
                            TriggerScope.TARGET));
                }
                if(lavaIndex != -1 && laserBeam == null) {
                    // Adding the interval back keeps leftover time: with the timer at 0.075 and a
                    // 0.1 frame it goes to -0.025, then 0.05. At most one row advances per frame.
                    shotTimer -= delta;
                    if(shotTimer <= 0) {
                        shotTimer += shotInterval;
                        BoardObject obj = GameBoard.getInstance().getObjectAt(
                                originX, lavaIndex);
                        // Empty cells and non-stars such as rocks and bombs are passed over, but
                        // the row still advances.
                        if(obj != null && obj instanceof Star) {
                            ((Star) obj).changeColor(ObjectType.RED);
                        }
                        lavaIndex++;
                        // Sound
                        SoundInstance s = SoundInstance.create("lava",
                                Asset.load("snd/sfx/fireball"));
                        s.setVolume(0.75f);
                        SoundInstance.play(s);
                        heatedCount++;
                    }
                    // This runs after the tick. With 8 rows and a target in row 5, rows 6 and 7
                    // are heated, then lavaIndex hits 8 and the power deactivates.
                    if(lavaIndex == GameBoard.rows) {
                        super.deactivate();
                    }
                }
            }
        }
    }

    @Override
    public final String getKey() {
        return "Heat Ray";
    }

    @Override
    public final String getPowerId() {
        return "red_yellow";
    }
}
