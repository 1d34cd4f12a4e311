/*
 * Swaps two chosen stars using two shots, one per star. Each shot launches a violet bolt from near
 * the cursor to the target, with a spinning electric overlay and a shake pulse on the star. The
 * bolt's countdown sends "hit_square" to handleMessage. After the first hit the power deactivates,
 * and a fake targeter marks the first pick. After the second hit both stars leave the board for
 * the active layer and tween into each other's place, while step keeps a bolt stretched between
 * them. The second star's arrival raises "finish", which re-embeds both stars, records them in
 * their swapped cells and deactivates. The target coordinates, star references and bolt references
 * are shared across start, step and handleMessage, so they must be set in that order.
 */
package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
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
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.effects.Lightning;

/**
 * Lightning charges two selected stars and swaps their places on the board.
 */
public final class LightningSwapPower extends SpecialPower {

    private final float swapDelay = 1.5f;

    /**
     * Marker on the first pick between the two shots; start removes it once the second target is
     * chosen.
     */
    private Targeter swapEffect;
    
    private DrawableObject gunEffect = null;
    /**
     * lightningBolt is non-null while a targeting bolt is in flight and starBolt while the swap
     * runs. step launches a new bolt only when both are null.
     */
    private Lightning lightningBolt = null, starBolt = null;
    
    private BoardObject firstStar = null, secondStar = null;
    /**
     * -1 means no first pick yet; getLabel, getSelectedTarget and start all branch on
     * firstTargetX.
     */
    private int firstTargetX = -1, firstTargetY = -1;
    private int secondTargetX = -1, secondTargetY = -1;
    
    public LightningSwapPower() {
        // The hit handler treats shotsLeft at 0 as the second hit, when the swap happens.
        maxShots = shotsLeft = 2;
        swapEffect = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return "Lightning charges two target stars,\n"
                + "swapping them from anywhere.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getLabel() {
        return (firstTargetX == -1) ? "Target a star." : "Target a second star.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivate() {
        Asset.queue("gfx/special/rippleball_purple");
        Asset.queue("snd/sfx/electrocrackle2");
        Asset.queue("gfx/special/lightning_line_violet");
        Asset.queue("gfx/special/beam/violet/beam_start");
        Asset.queue("gfx/special/beam/violet/beam_middle");
        Asset.queue("gfx/special/beam/violet/beam_end");
        // Queues the 15 overlay frames 0 to 14, padding one-digit indices: 3 gives frame0003 and
        // 12 gives frame0012.
        for(int i = 0; i <= 14; i++) {
            String zero = "";
            if(i < 10) {
                zero = "0";
            }
            Asset.queue("gfx/special/electricity_overlay/frame00" + zero + i);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isReady() {
        GameBoard board = GameBoard.getInstance();
        // Ready only when the board reports more than one colored tile; a count of 1 leaves
        // nothing to swap with.
        return (board.countColorTiles() > 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ObjectType[] getTargetTypes() {
        // Only star colors, colorless included, are targetable; the swap branch requires both
        // cells to hold Star objects.
        return new ObjectType[] {
            ObjectType.RED,
            ObjectType.ORANGE,
            ObjectType.YELLOW,
            ObjectType.GREEN,
            ObjectType.BLUE,
            ObjectType.VIOLET, ObjectType.COLORLESS
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void applyEffect() {
        target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
        target.spell = this;
        embed(target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void deactivate() {
        super.deactivate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void expire() {
        // Resets energy slot 0 of the special bar before the base expiry.
        SpecialBar.getInstance().resetEnergy(0);
        super.expire();
    }

    /**
     * Get the coordinates of the first star that was selected.
     * 
     * @return Coordinates of first star, or null if none was selected yet.
     */
    public final int[] getSelectedTarget() {
        // A new array is built on each call, so callers cannot change the stored coordinates.
        return (firstTargetX == -1) ? null : new int[] {
                firstTargetX,
                firstTargetY
            };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void start(int column, int row) {
        super.start(column, row);
        Cursor cur = Cursor.getInstance();
        cur.aimAt(column, row);
        // The first call records the first pick; later calls fill the second pick and drop the
        // marker.
        if(firstTargetX == -1) {
            firstTargetX = column;
            firstTargetY = row;
        }
        else {
            secondTargetX = column;
            secondTargetY = row;
            // Hide the marker left on the first target.
            Engine.activeLayer.remove(swapEffect);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleMessage(Event event) {
        if(event.source == this) {
            if(event.message.equals("hit_square")) {
                // Projectile has reached square
                Engine.activeLayer.remove(lightningBolt);
                lightningBolt = null;
                Engine.activeLayer.remove(gunEffect);
                gunEffect = null;
                GameBoard board = GameBoard.getInstance();
                BoardObject obj = board.getObjectAt(originX, originY);
                if(obj != null && obj instanceof Star) {
                    // Clean up the shake effect.
                    ((ScalePulse) obj.getChild("cshake")).resetScale();
                    obj.removeChildByName("cshake");
                    // Play appropriate animations
                    DrawableObject dso = obj.findEmbedded("electric_fx");
                    // The overlay stops spinning. From here each animation loop sends "rotate_fx"
                    // to this power for a new random angle, and the animation's stop kills it.
                    dso.rotation.velocity.setX(0);
                    dso.addTrigger(new Trigger("rotate", new Event(dso,
                            EventType.GAME, "animation_loop"), new Event(this,
                            EventType.GAME, "rotate_fx", dso),
                            TriggerScope.TARGET));
                    dso.addTrigger(new Trigger("kill", new Event(dso,
                            EventType.GAME, "animation_stop"), new Event(
                            dso, EventType.GAME, "kill"), TriggerScope.LOCAL));
                    obj.embed(dso);
                    obj.setEffect();
                }
                // Swap the stars.
                if(shotsLeft == 0) {
                    firstStar = board.getObjectAt(firstTargetX, firstTargetY);
                    secondStar = board.getObjectAt(secondTargetX, secondTargetY);
                    // Layer-space cell positions are taken while both stars are still in the
                    // board, for use once they move to the active layer.
                    float[] firstXY = board.getCellPosition(firstTargetX, firstTargetY);
                    float[] secondXY = board.getCellPosition(secondTargetX, secondTargetY);
                    if(firstStar != null && secondStar != null
                            && firstStar instanceof Star
                            && secondStar instanceof Star) {
                        // Running position tweens are stopped so they cannot fight the swap
                        // tweens.
                        if(firstStar.position.tween != null) {
                            firstStar.position.tween.stop();
                            firstStar.position.tween = null;
                        }
                        if(firstStar.position.tween != null) {
                            firstStar.position.tween.stop();
                            firstStar.position.tween = null;
                        }
                        if(secondStar.position.tween != null) {
                            secondStar.position.tween.stop();
                            secondStar.position.tween = null;
                        }
                        if(secondStar.position.tween != null) {
                            secondStar.position.tween.stop();
                            secondStar.position.tween = null;
                        }
                        // Turning off disposeOnRemove keeps the star alive while it leaves the
                        // board for the active layer.
                        firstStar.disposeOnRemove = false;
                        board.unembed(firstStar);
                        // The board-local limits (limitToBoard) would clamp the world
                        // position in the layer; finish sets them again.
                        firstStar.position.xLimit = firstStar.position.yLimit = null;
                        // A zero fourth argument snaps the star to its own cell at depth 31 (the
                        // second star at 30), above the board, before it moves.
                        firstStar.position.tweenTo(firstXY[0], firstXY[1],
                                31, 0,
                                Easing.CONSTANT);
                        firstStar.registerByName = false;
                        Engine.activeLayer.add(firstStar);
                        secondStar.disposeOnRemove = false;
                        board.unembed(secondStar);
                        secondStar.position.xLimit = secondStar.position.yLimit = null;
                        secondStar.position.tweenTo(secondXY[0], secondXY[1],
                                30, 0,
                                Easing.CONSTANT);
                        secondStar.registerByName = false;
                        Engine.activeLayer.add(secondStar);
                        Engine.activeLayer.refresh();
                        // Both stars then tween to each other's cell over 2, keeping their depth.
                        firstStar.position.tweenTo(secondXY[0], secondXY[1],
                                firstStar.position.getZ(), 2f,
                                Easing.CONSTANT);
                        secondStar.position.tweenTo(firstXY[0], firstXY[1],
                                secondStar.position.getZ(), 2f,
                                Easing.CONSTANT);
                        // Both tweens start together with the same duration, so only the second
                        // star's arrival is watched; it raises "finish" on this power.
                        Trigger t = new Trigger("finish", new Event(
                                secondStar, EventType.GAME,
                                "reached_target_location"), new Event(
                                this, EventType.GAME, "finish"),
                                TriggerScope.TARGET);
                        t.finishPolicy = FinishPolicy.KILL;
                        secondStar.addTrigger(t);
                        // The star-to-star bolt sits at depth 32, and step updates its endpoints
                        // every frame.
                        starBolt = new Lightning("star_lightning", "violet");
                        starBolt.position.set(0, 0, 32);
                        Engine.activeLayer.add(starBolt);
                        board.boardChanged = true;
                    }
                    else {
                        // If either cell lacks a star, the stars present are put to rest and the
                        // power ends without swapping.
                        if(firstStar instanceof Star) firstStar.setRest();
                        if(secondStar instanceof Star) secondStar.setRest();
                        super.deactivate();
                    }
                }
                // Target another before we actually swap.
                else {
                    // A fake targeter is placed one depth step below the current target to mark
                    // the first pick until start removes it.
                    swapEffect = Targeter.createFake();
                    swapEffect.position.set(target.position.getX(),
                            target.position.getY(),
                            target.position.getZ() - 1);
                    Engine.activeLayer.add(swapEffect);
                    super.deactivate();
                }
                // Consuming the hit keeps the base handler from processing it.
                event.consume();
            }
            else if(event.message.equals("rotate_fx")) {
                DrawableObject dso = (DrawableObject) event.data;
                // Each animation loop gives the overlay a new angle: a random balanced value times
                // pi.
                dso.rotation.setAngle(MathUtil.randomBalanced() *
                        3.1415927f);
                event.consume();
            }
            else if(event.message.equals("finish")) {
                GameBoard board = GameBoard.getInstance();
                // Board-local cell centers are used because the stars are going back into the
                // board.
                float[] firstXY = GameBoard.cellCenter(firstTargetX, firstTargetY);
                float[] secondXY = GameBoard.cellCenter(secondTargetX, secondTargetY);
                // Looping is turned off so the overlays finish their current run and their
                // stop-triggered kill removes them.
                firstStar.findEmbedded("electric_fx").sprite.currentSprite.looping = false;
                secondStar.findEmbedded("electric_fx").sprite.currentSprite.looping = false;
                Engine.activeLayer.remove(starBolt);
                starBolt = null;
                // Disposal is off while the stars leave the layer, then back on once they belong
                // to the board again.
                firstStar.disposeOnRemove = secondStar.disposeOnRemove = false;
                Engine.activeLayer.remove(firstStar);
                Engine.activeLayer.remove(secondStar);
                Engine.activeLayer.refresh();
                firstStar.disposeOnRemove = secondStar.disposeOnRemove = true;
                board.embed((DrawableObject) firstStar);
                board.embed((DrawableObject) secondStar);
                // The stars snap to the swapped cell centers at depth -5 with zero duration.
                firstStar.position.tweenTo(secondXY[0], secondXY[1],
                        -5, 0, Easing.CONSTANT);
                secondStar.position.tweenTo(firstXY[0], firstXY[1],
                        -5, 0, Easing.CONSTANT);
                // Board limits are restored here after being cleared for the flight.
                firstStar.limitToBoard();
                secondStar.limitToBoard();
                // The board grid records the swap: the first star in the second cell and the
                // second star in the first.
                board.placeObject(firstStar, secondTargetX, secondTargetY);
                board.placeObject(secondStar, firstTargetX, firstTargetY);
                firstStar.setRest();
                secondStar.setRest();
                super.deactivate();
                event.consume();
            }
        }
        if(!event.isConsumed()) {
            super.handleMessage(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void step(float delta) {
        super.step(delta);
        if(powerActive) {
            Cursor cur = Cursor.getInstance();
            if(cur.isVisible()) {
                // Only one targeting bolt at a time, and none during a swap.
                if(lightningBolt == null && starBolt == null) {
                    float[] cxy = cur.getPosition();
                    float angle = cur.getAngle();
                    float[] axy = GameBoard.getInstance().getCellPosition(originX, originY);
                    BoardObject obj = GameBoard.getInstance().getObjectAt(
                            originX, originY);
                    // The bolt starts 15 units out from the cursor along its angle; at angle 0
                    // that is x + 15 with y unchanged.
                    float y = cxy[1] + (float) Math.sin(angle) * 15;
                    float x = cxy[0] + (float) Math.cos(angle) * 15;
                    lightningBolt = new Lightning("lightning", "violet");
                    lightningBolt.position.set(0, 0, 30);
                    lightningBolt.setEndpoints(x, y, axy[0], axy[1]);
                    // Counts down until the bolt hits the target square
                    ValueNode bn = new ValueNode("hp", 1.5f, Limit
                            .obtain(0, 1.5f));
                    bn.setDelta(-1);
                    lightningBolt.addChild(bn);
                    lightningBolt.addTrigger(new Trigger("hit_square",
                            new Event(lightningBolt, EventType.GAME,
                                    "hp_minimum_value_reached"), new Event(
                                    this, EventType.GAME, "hit_square"),
                            TriggerScope.TARGET));
                    Engine.activeLayer.add(lightningBolt);
                    // Play effect on target
                    DrawableObject electricFx = DrawableObject
                            .obtain("electric_fx");
                    electricFx.position.set(0, 0, 99);
                    electricFx.sprite.setAsset(Asset.load("gfx/special/electricity_overlay"));
                    // The overlay spins at 45 from a random angle, at depth 99 on the star; the
                    // "cshake" pulse with 8 is added too and removed on hit.
                    electricFx.rotation.velocity.setX(45);
                    electricFx.rotation.setAngle(MathUtil.randomBalanced() *
                            3.1415927f);
                    obj.embed(electricFx);
                    obj.addChild(new ScalePulse("cshake", 8f));
                    obj.setEffect();
                    // Gun effect
                    gunEffect = DrawableObject.obtain("gun_effect");
                    gunEffect.position.set(x, y, 31);
                    gunEffect.scale.set(0.35f, 0.35f);
                    gunEffect.sprite.setAsset(Asset
                            .load("gfx/special/rippleball_purple"));
                    gunEffect.rotation.velocity.setX(45);
                    DrawableObject inside = DrawableObject.obtain("gun_effect_inside");
                    inside.sprite.setAsset(Asset.load("gfx/special/rippleball_purple"));
                    inside.scale.set(0.75f, 0.75f);
                    // The inner ripple spins the other way at twice the outer speed: -2 × 45 =
                    // -90.
                    inside.rotation.velocity.setX(-2f * gunEffect.rotation.velocity.getX());
                    gunEffect.embed(inside);
                    Engine.activeLayer.add(gunEffect);
                }
            }
            // During the swap the bolt's ends follow both stars' current positions every frame.
            if(starBolt != null) {
                starBolt.setEndpoints(firstStar.position.getX(),
                        firstStar.position.getY(), secondStar.position.getX(),
                        secondStar.position.getY());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getKey() {
        return "Lightning Swap";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getPowerId() {
        return "violet";
    }
}
