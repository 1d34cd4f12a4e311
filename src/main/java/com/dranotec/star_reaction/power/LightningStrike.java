package com.dranotec.star_reaction.power;

import com.dranotec.bolt.Asset;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.FinishPolicy;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.LoopMode;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Cursor;
import com.dranotec.star_reaction.GameBoard;
import com.dranotec.star_reaction.ObjectType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.effects.Lightning;

import java.util.ArrayList;

/**
 * Strikes a target column with lightning, destroying the objects in it up to
 * the first rock.
 */
public final class LightningStrike extends SpecialPower {
    /** Lightning visual. */
    private Lightning lightning;
    /** Gun effect visual on bottom of beam. */
    private DrawableObject gunEffect;
    /** Top effect visual on top of beam. */
    private DrawableObject topEffect;

    /** Default ctor. */
    public LightningStrike() {
        super();
        maxShots = 1;
        shotsLeft = maxShots;
        lightning = null;
        gunEffect = null;
        topEffect = null;
    }

    /**
     * Gets the key to this special.
     * @return key
     */
    @Override
    public final String getKey() {
        return "Lightning Strike";
    }

    /**
     * Gets the powerID to this special.
     * @return powerID
     */
    @Override
    public final String getPowerId() {
        return "red_violet";
    }

    /**
     * Get description.
     * @return description
     */
    @Override
    public final String getName() {
        return "Red-hot lightning strikes a target column,\n" +
                "destroying all stars it hits.\nRocks block the lightning.";
    }

    /**
     * Get label description.
     * @return label description
     */
    @Override
    public final String getLabel() {
        return "Target a column.";
    }

    /** Queues the assets this special uses. */
    @Override
    public final void onActivate() {
        Asset.queue("gfx/special/rippleball_red");
        Asset.queue("snd/sfx/lightning_strike");
        Asset.queue("gfx/special/lightning_strike");
        Asset.queue("gfx/special/white_particle");
        Asset.queue("snd/sfx/electrocrackle2");
        Asset.queue("gfx/special/lightning_line_red");
        Asset.queue("gfx/special/beam/red/beam_start");
        Asset.queue("gfx/special/beam/red/beam_middle");
        Asset.queue("gfx/special/beam/red/beam_end");
        
        // queue overlay frames
        for(int i = 0; i <= 14; i++) {
            String frameDigits = "";
            if(i < 10) {
                frameDigits = "0";
            }
            Asset.queue("gfx/special/electricity_overlay_red/frame00" +
                    frameDigits + i);
        }
    }

    /**
     * Checks to see if there are any suitable targets available.
     * @return <code>true</code> if there is at least one suitable target
     */
    @Override
    public final boolean isReady() {
        // get game board
        GameBoard board = GameBoard.getInstance();

        // look for a column whose first object is not a rock
        boolean foundBombTarget = false;
        // Each column is read from row 0, and empty cells are skipped. The first object decides
        // the column: a non-rock ends the whole scan with true, while a rock gives up on that
        // column. An empty board returns false.
        tileScan:
        for(int i = 0; i < GameBoard.columns; i++) {
            for(int j = 0; j < GameBoard.rows; j++) {
                // get object at current location
                BoardObject bo = board.getObjectAt(i, j);
                if(bo == null) {
                    continue;
                }

                // check type
                if(bo.getType() != ObjectType.ROCK) {
                    foundBombTarget = true;
                    break tileScan;
                }

                // a rock blocks the rest of this column
                break;
            }
        }

        // OK if at least one column is not blocked by a rock
        return foundBombTarget;
    }

    /**
     * Gets the board object categories that count as targets.
     * @return target categories
     */
    @Override
    public final ObjectType[] getTargetTypes() {
        return new ObjectType[] {ObjectType.NONEMPTY};
    }

    /** Applies the effect of this special. */
    @Override
    public final void applyEffect() {
        target = new Targeter(TargetShape.COLUMN, TargetMode.FREE);
        target.spell = this;
        embed(target);
    }

    /** Deactivates the special. */
    @Override
    public final void deactivate() {
        super.deactivate();
    }

    /** Expires the special. */
    @Override
    public final void expire() {
        // reset energy bars
        SpecialBar.getInstance().resetEnergy(5);
        // Energy bars 5 and 0 are reset before the superclass expires the special.
        SpecialBar.getInstance().resetEnergy(0);
        super.expire();
    }

    /**
     * Starts the spell on the specified target.
     * @param col target column
     * @param row target row
     */
    @Override
    public final void start(int col, int row) {
        super.start(col, row);

        // point the cursor at the top of the target column
        Cursor cursor = Cursor.getInstance();
        DrawableObject cursorObject = cursor.getPointerObject();
        float[] cursorPos = cursor.getPointerPosition();
        // The sprite's rotation is the angle from the cursor pivot to the column's x at the world
        // top, minus the cursor's own rotation.
        cursorObject.rotation.setAngle(-cursor.rotation.getAngle() + MathUtil.angle(cursorPos[0],
                cursorPos[1], GameBoard.getInstance().getCellPosition(col, 0)
                [0], Engine.mainWorld.getBoundsTop()));
    }

    /**
     * Callback for event handling. The LightningStrike handles the following
     * messages:
     * 
     * <ul>
     * <li>top_done: The lightning has finished charging. All objects in the
     * column are removed up to the first rock, which stops the strike.</li>
     * </ul>
     * @param event the incoming event
     */
    @Override
    public final void handleMessage(Event event) {
        if(event.source == this) {
            if(event.message.equals("top_done")) {
                // get game board
                GameBoard board = GameBoard.getInstance();

                // find object to bomb, and remove objects before it
                BoardObject bombTarget = null;
                board.getCellPosition(originX, GameBoard.rows - 1);
                float bombY = 0.0f;
                // Rows are walked from 0, and every object is removed until a rock is found. The
                // rock stays, and bombY becomes its y minus 118; without a rock, bombY is the y of
                // the last object removed.
                for(int i = 0; i < GameBoard.rows; i++) {
                    // check for object at current location
                    bombTarget = board.getObjectAt(originX, i);

                    // handle object if found
                    if(bombTarget != null) {
                        if(bombTarget.getType() == ObjectType.ROCK) {
                            // a rock stops the strike and is not removed
                            bombY = bombTarget.position.getWorldXY()[1]
                                    - 118.0f;
                            board.getCellPosition(originX, i);
                            break;
                        }

                        // set position just in case this is the last object
                        bombY = bombTarget.position.getWorldXY()[1];

                        // remove object
                        board.removeAt(originX, i);
                    }
                }

                // play strike sound
                SoundInstance bombSound = SoundInstance.create("lightning_"
                        + "strike", Asset.load("snd/sfx/lightning_strike"));
                bombSound.setVolume(0.8f);
                SoundInstance.play(bombSound);

                // create bomb visual
                DrawableObject bomb =
                        DrawableObject.obtain("lightning_bolt");
                bomb.sprite.setAsset(Asset.load("gfx/special/lightning_strike"));
                bomb.origin.set(-30.0f, 490.0f);
                bomb.scale.set(0.0f, 0.0f);
                bomb.scale.tweenTo(1.0f, 1.0f, 0.15f, Easing.ELASTICOUT);
                // Once the bolt grows to full scale, it fades to zero alpha and squashes to 0.1 by
                // 0.9 over 0.25. Reaching that colour then fires the kill trigger.
                Trigger tweenComplete = new Trigger("scaledown",
                        new Event(bomb, EventType.GAME,
                        "reached_target_scale"),
                        new Event[] {
                            new Event(bomb, EventType.GAME,
                            "color.tweenTo",
                            new Object[] {1.0f, 1.0f, 1.0f, 0.0f, 0.25f,
                            Easing.CONSTANT}),
                            new Event(bomb, EventType.GAME,
                            "scale.tweenTo",
                            new Object[] {0.1f, 0.9f, 0.25f, Easing.EXPOINOUT})
                        },
                        TriggerScope.LOCAL);
                tweenComplete.finishPolicy = FinishPolicy.KILL;
                bomb.addTrigger(tweenComplete);
                bomb.addTrigger(new Trigger("kill",
                        new Event(bomb, EventType.GAME,
                        "reached_target_color"),
                        new Event(bomb, EventType.GAME,
                        "kill"),
                        TriggerScope.LOCAL));

                // add bomb visual to layer
                Engine.activeLayer.add(bomb);

                // send to target only if object was found
                if(bombTarget != null) {
                    // topEffect is not null here. It is created in step together with the
                    // lightning, whose trigger is the only place in this class that sends
                    // top_done.
                    bomb.position.set(topEffect.position.getX(), bombY);
                } else {
                    // With no target, the bolt is placed directly at the last row's y, at a z one
                    // above the top effect.
                    bomb.position.set(topEffect.position.getX(),
                            board.getCellPosition(originX,
                            GameBoard.rows - 1)[1],
                            topEffect.position.getZ() + 1.0f);
                }

                // clean up beam and gun/top effects
                Engine.activeLayer.remove(lightning);
                Engine.activeLayer.remove(gunEffect);
                Engine.activeLayer.remove(topEffect);

                // create particle system for lightning strike
                ParticleGroup psys = new ParticleGroup("lightning_strike_psys");
                Engine.activeLayer.add(psys);
                ArrayList<DrawableObject> spriteList = new ArrayList<DrawableObject>();

                // create particles
                DrawableObject particle = DrawableObject.obtain("lightning_part");
                particle.position.set(0.0f, 0.0f, 30.0f);
                particle.sprite.setAsset(Asset.load("gfx/special/white_particle"));
                particle.scale.set(0.3f, 0.3f);
                particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
                particle.removeWhenCulled = true;
                particle.cullable = true;
                particle.disposeOnRemove = true;
                spriteList.add(particle);
                particle =
                        DrawableObject.obtain("lightning_part");
                particle.position.set(0.0f, 0.0f, 30.0f);
                particle.sprite.setAsset(Asset.load("gfx/special/electricity_overlay_red"));
                particle.scale.set(1.0f, 1.0f);
                particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
                particle.rotation.randomStart = true;
                particle.removeWhenCulled = true;
                particle.cullable = true;
                particle.disposeOnRemove = true;
                spriteList.add(particle);

                // create particle emitter
                ParticleEmitter emitter = new ParticleEmitter("gen", spriteList);
                emitter.lifeTimer.setValue(0.0f);
                emitter.holdEmission = true;
                emitter.emitRate = 40.0f;
                // Low particle settings halve the emission rate from 40 to 20.
                if(Engine.settings.getData("particle_amount").equals("low"))
                        {
                    emitter.emitRate /= 2.0f;
                }
                emitter.lifeBase = 1.0f;
                emitter.emitPosition.setXY(350.0f, 0.0f);
                emitter.emitPosition.damping = 0.9f;
                emitter.spreadAngle = 0.125f;
                emitter.spreadJitter = 0.75f;
                emitter.useArea = true;
                // Both emitters sit at the bolt position minus the bolt's drawing offset.
                emitter.position.set(bomb.position.getX() - bomb.origin.getX(),
                        bomb.position.getY() - bomb.origin.getY());
                emitter.setSize(30.0f, bomb.sprite.getHeight());
                psys.addObject(emitter);

                // add another emitter mirrored for the other side
                ParticleEmitter emitter2 =
                        new ParticleEmitter("gen2", spriteList);
                emitter2.lifeTimer.setValue(emitter.lifeTimer.getValue());
                emitter2.holdEmission = emitter.holdEmission;
                emitter2.emitRate = emitter.emitRate;
                emitter2.lifeBase = emitter.lifeBase;
                // The second emitter mirrors the first across x, emitting from (-350, 0) instead
                // of (350, 0), with the same rate, life and spread.
                emitter2.emitPosition.setXY(-emitter.emitPosition.getX(),
                        emitter.emitPosition.getY());
                emitter2.emitPosition.damping = emitter.emitPosition.damping;
                emitter2.spreadAngle = emitter.spreadAngle;
                emitter2.spreadJitter = emitter.spreadJitter;
                emitter2.useArea = true;
                emitter2.position.set(emitter.position.getX(), emitter.position.getY());
                emitter2.setSize(30.0f, bomb.sprite.getHeight());
                psys.addObject(emitter2);

                // do deactivation
                super.deactivate();

                // consume event
                event.consume();
            }
        }

        if(!event.isConsumed()) {
            super.handleMessage(event);
        }
    }

    /**
     * Per-frame update. Creates the lightning and its effects once the cursor
     * fires.
     * @param delta time elapsed since last step
     */
    @Override
    public final void step(float delta) {
        super.step(delta);

        if(powerActive) {
            Cursor cursor = Cursor.getInstance();
            if(!cursor.isAimed()) {
                // nothing to do while the cursor is not firing
            } else if(lightning == null) {
                // create beam
                float[] cursorPos = cursor.getPosition();
                float startAngle = cursor.getAngle();
                // the beam ends at the top of the world above the target column
                float[] targetPos = new float[] {GameBoard.getInstance().
                        getCellPosition(originX, GameBoard.rows - 1)[0],
                        Engine.mainWorld.getBoundsTop()};
                // The lightning starts 15 units past the cursor tip along the cursor angle, in
                // radians. At angle 0 that point is (tipX + 15, tipY).
                float x1 = cursorPos[0]
                        + 15.0f * (float) Math.cos(startAngle),
                        y1 = cursorPos[1]
                        + 15.0f * (float) Math.sin(startAngle);
                lightning = new Lightning("lightning", "red");
                lightning.position.set(0.0f, 0.0f, 30.0f);
                lightning.setEndpoints(x1, y1, targetPos[0], targetPos[1]);

                // hp node that drains over time; when it runs out the
                // lightning strikes
                ValueNode beamHp = new ValueNode("hp", 2.0f,
                        Limit.obtain(0.0f, 2.0f));
                // With 2.0 hp draining at 1.0 per unit of elapsed time, the strike follows 2.0
                // units after the lightning appears.
                beamHp.setDelta(-1.0f);
                lightning.addChild(beamHp);

                // when the hp runs out, notify this special to strike the
                // column
                lightning.addTrigger(new Trigger("top_done",
                        new Event(lightning, EventType.GAME,
                        "hp_minimum_value_reached"),
                        new Event(this, EventType.GAME,
                        "top_done"),
                        TriggerScope.TARGET));

                // add beam
                Engine.activeLayer.add(lightning);

                // add gun effect at bottom of beam
                gunEffect =
                        DrawableObject.obtain("gun_effect");
                gunEffect.position.set(x1, y1, 31.0f);
                gunEffect.scale.set(0.35f, 0.35f);
                gunEffect.sprite.setAsset(Asset.load("gfx/special/rippleball_red"));
                gunEffect.rotation.velocity.setX(45.0f);
                DrawableObject gunEffectInside =
                        DrawableObject.obtain("gun_effect_inside");
                gunEffectInside.sprite.setAsset(Asset.load("gfx/special/rippleball_red"));
                gunEffectInside.scale.set(0.75f, 0.75f);
                // The inner ripple turns at -90, twice the outer speed and in the opposite
                // direction.
                gunEffectInside.rotation.velocity.setX(-2.0f * gunEffect.rotation.velocity.getX());
                gunEffect.embed(gunEffectInside);
                Engine.activeLayer.add(gunEffect);

                // add top effect at top of beam
                topEffect =
                        DrawableObject.obtain("top_effect");
                topEffect.position.set(targetPos[0], targetPos[1], 31.0f);
                topEffect.scale.set(0.35f, 0.35f);
                topEffect.sprite.setAsset(Asset.load("gfx/special/rippleball_red"));
                topEffect.rotation.velocity.setX(45.0f);
                DrawableObject topEffectInside =
                        DrawableObject.obtain("top_effect_inside");
                topEffectInside.sprite.setAsset(Asset.load("gfx/special/rippleball_red"));
                topEffectInside.scale.set(0.75f, 0.75f);
                topEffectInside.rotation.velocity.setX(-2.0f * topEffect.rotation.velocity.getX());
                topEffect.embed(topEffectInside);
                // The top effect grows from 0.35 to 0.7 over 0.15, and the tween repeats, so it
                // pulses while the lightning charges.
                topEffect.scale.tweenTo(0.7f, 0.7f, 0.15f, Easing.CONSTANT);
                topEffect.scale.tween.loopMode = LoopMode.REPEAT;
                Engine.activeLayer.add(topEffect);
            }
        }
    }
}
