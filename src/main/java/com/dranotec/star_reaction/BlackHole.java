/*
 * Implements a board piece that swallows its four orthogonal neighbours each time it is activated,
 * at most three times, and then removes itself. markFinished spends a charge and passes each
 * neighbour to pullIn, which lifts it off the board into the active layer and shrinks it toward
 * the hole. handleMessage takes each swallowed object off the board when its shrink finishes and,
 * once the whole batch is gone, enlarges and shakes the hole. step applies that shake and, after
 * the last charge, removes the hole, while stop plays out a fading particle burst.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;
import com.dranotec.bolt.a.Attractor;
import com.dranotec.bolt.Engine;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Asset;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.SoundInstance;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.Easing;
import com.dranotec.bolt.MathUtil;
import com.dranotec.star_reaction.effects.BlackHolePart;

import java.util.ArrayList;

public final class BlackHole extends BoardObject {

    /**
     * Charges start at 3; each activation in markFinished uses one, and the remaining count also
     * picks the growth stage and overlay angle in handleMessage.
     */
    public BlackHole(String name_) {
        super(name_);

        baseScale = 1.0f;
        objectType = ObjectType.BLACKHOLE;
        charges = 3;

        setSize(118.0f, 118.0f);
        effectTimer = 1.0f;
        shakeAmount = 0.0f;

        insideEffect = DrawableObject.obtain("inside");
        insideEffect.sprite.setAsset(Asset.load("gfx/special/blackHole/projectile"));
        embed(insideEffect);

        // handleMessage looks this child up by the name "electricity_effect" to attach overlays,
        // so the name must stay in step with that lookup.
        DrawableObject electricity = DrawableObject.obtain("electricity_effect");
        electricity.position.set(0f, 0f, 1f);
        electricity.rotation.velocity.setX(3f);
        insideEffect.embed(electricity);
        electricity.scale.tween = null;

        // The emitter targets this holder, so its particles are drawn as children of it, behind
        // the hole at depth -1.
        particleHolder = DrawableObject.obtain("particle_holder");
        particleHolder.position.set(0f, 0f, -1f);
        embed(particleHolder);

        particleSystem = new ParticleGroup("psys");
        Engine.activeLayer.add(particleSystem);
        
        ArrayList particles = new ArrayList();
        particles.add(new BlackHolePart());
        
        generator = new ParticleEmitter("gen", particles);
        // The life timer sits at its upper limit of 10 with a zero delta, so it does not count
        // down on its own.
        generator.lifeTimer.setLimit(Limit.obtain(0f, 10f));
        generator.lifeTimer.setValue(10f);
        generator.lifeTimer.setDelta(0f);
        generator.setSize(88.5f, 88.5f);
        generator.useArea = true;
        generator.areaMinScale = 1.0f;
        generator.emitRate = 15f;
        generator.lifeBase = 3.3f;
        generator.emitPosition.setXY(0f, 0f);
        generator.spreadAngle = 0.9f;
        generator.targetGroup = particleHolder;
        particleSystem.addObject(generator);
        
        vortex = new Attractor("vortex", -480f);
        vortex.collidable = false;
        vortex.maxRange = 150f;
        vortex.rotation = -0.5f;
        vortex.lifeTimer.setDelta(0f);
        vortex.setSize(20f, 20f);
        particleSystem.addObject(vortex);

        attractedObjects = new ArrayList();

        // Listening for GAME events is how the swallowed objects' "reached_target_scale" messages
        // reach handleMessage.
        Event.addListener(this, EventType.GAME);
    }

    private final void pullIn(final BoardObject obj) {
        // Empty cells, passed on as null, and other black holes are skipped.
        if(obj != null && !(obj instanceof BlackHole)) {
            obj.setEffect();
            // The hole's world position is read first and becomes both the shrink target and the
            // pivot offset below.
            final float[] bposition = position.getWorldXY();

            if(obj.position.tween != null) {
                obj.position.tween.stop();
                obj.position.tween = null;
            }
            if(obj.position.tween != null) {
                obj.position.tween.stop();
                obj.position.tween = null;
            }

            // The object's world position is captured after its position tween is stopped, so it
            // keeps its current on-screen spot once it leaves the board.
            final float[] oposition = obj.position.getWorldXY();

            if(obj instanceof RockStar) {
                GameBoard.getInstance().position.invalidateCache();
                GameBoard.getInstance().position.invalidateCache();
            }

            // Clearing disposeOnRemove keeps the object alive through the unembed from the board.
            obj.drawingSubtree = false;
            obj.ignoreScaleRotation = false;
            obj.disposeOnRemove = false;
            
            GameBoard.getInstance().unembed(obj);
            
            // With zero duration this re-applies the captured world position at depth 31, now
            // relative to the active layer.
            obj.position.tweenTo(oposition[0], oposition[1], 31f, 0.0f, Easing.CONSTANT);
            obj.registerByName = false;
            Engine.activeLayer.add(obj);
            Engine.activeLayer.refresh();
            
            attractedObjects.add(obj);
            // The 1.5-second shrink to zero drives the swallow; with dispatchEvents set below, its
            // finish arrives as the "reached_target_scale" message.
            obj.scale.tweenTo(0.0f, 0.0f, 1.5f, Easing.CONSTANT);
            obj.boundsFixed = false;
            // The origin becomes the offset from object to hole, e.g. object at (200,100) and hole
            // at (260,100) give (60,0), so the spin set below turns about that point.
            obj.origin.set(bposition[0] - oposition[0], bposition[1] - oposition[1]);
            obj.position.tweenTo(bposition[0], bposition[1], 32f, 0.0f, Easing.CONSTANT);
            obj.rotation.velocity.setX(-0.5f);
            obj.scale.dispatchEvents = true;
            if(obj instanceof BombStar)
                ((BombStar)obj).stalled = true;
        }
    }

    @Override
    public final void handleMessage(final Event event) {
        // Only objects still listed count, so objects already flushed by markFinished are ignored
        // here.
        if(event.source instanceof BoardObject) {
            final BoardObject removing = (BoardObject)event.source;
            if(attractedObjects.contains(removing)) {
                if(event.message.equals("reached_target_scale")) {
                    GameBoard.getInstance().removeAt(removing.column, removing.row);
                    attractedObjects.remove(removing);
                    // Growth waits for the whole batch; if no neighbour was pulled in, the list
                    // never empties through here and that stage is skipped.
                    if(attractedObjects.size() == 0) {
                        // Remaining charges pick the stage: 2 gives scale 1.15 and no shake, 1
                        // gives 1.3 and shake 4, 0 gives 1.45 and shake 8.
                        if(charges == 2) {
                            shakeAmount = 0.0f;
                            insideEffect.scale.set(1.15f, 1.15f);
                        } else if(charges == 1) {
                            shakeAmount = 4.0f;
                            insideEffect.scale.set(1.3f, 1.3f);
                        } else if(charges == 0) {
                            shakeAmount = 8.0f;
                            insideEffect.scale.set(1.45f, 1.45f);
                        }

                        final DrawableObject electricity = DrawableObject.obtain("effect");
                        electricity.position.set(0.0f, 0.0f, 32f);
                        electricity.color.set(0f, 1f, 1f, 1f);
                        electricity.sprite.setAsset(Asset.load("gfx/special/electricity_overlay"));
                        // Each overlay is turned by charges times π/3, so stages 2, 1 and 0 add
                        // overlays at 120°, 60° and 0° inside the spinning group.
                        electricity.rotation.setAngle(charges * 3.1415927f / 3.0f);
                        final DrawableObject group = insideEffect.findEmbedded("electricity_effect");
                        group.embed(electricity);

                    }
                }
            }
        }
        super.handleMessage(event);
    }

    private boolean sucking;
    private final float baseScale;

    @Override
    public final void step(final float delta) {
        super.step(delta);

        // The jitter is drawn again every frame; a shakeAmount of 0 keeps the origin at (0,0).
        origin.set(MathUtil.randomBalanced() * shakeAmount, MathUtil.randomBalanced() * shakeAmount);

        if(sucking) {
            // This path runs only once the last charge is spent and markFinished has set sucking.
            if(charges <= 0) {
                final GameBoard board = GameBoard.getInstance();
                // setEffect waits for a settled board, and the one-second effectTimer only counts
                // down while the state is EFFECT, so removal comes a second after that.
                if(board.isSettled())
                    setEffect();
                if(state == ObjectState.EFFECT) {
                    effectTimer -= delta;
                    if(effectTimer <= 0f) {
                        sucking = false;
                        board.removeAt(column, row);
                    }
                }
            }
        }
    }

    /**
     * markFinished decrements this only while it is positive, so it stops at zero.
     */
    private int charges;
    private float effectTimer;
    private float shakeAmount;
    private DrawableObject insideEffect;
    private DrawableObject particleHolder; 
    private ParticleGroup particleSystem;
    private ParticleEmitter generator;
    private Attractor vortex;
    /**
     * Neighbours that are shrinking but not yet removed from the board.
     */
    private ArrayList attractedObjects;
    @Override
    public final void markFinished() {
        // With no charges left, a call only reaches super.markFinished.
        if(charges > 0) {
            if(sucking == false) {
                SoundInstance.play(SoundInstance.create("blackhole_suck", Asset.load("snd/sfx/blackhole_suck")));
                charges--;
                // Objects still shrinking from an earlier activation stop being tracked here, so
                // they are taken off the board now instead of in handleMessage.
                for(int i = 0; i < attractedObjects.size(); i++) {
                    final BoardObject pending = (BoardObject)attractedObjects.get(i);
                    GameBoard.getInstance().removeAt(pending.column, pending.row);
                }
                attractedObjects.clear();
                final GameBoard board = GameBoard.getInstance();
                // Whatever getObjectAt returns for each side is filtered by pullIn.
                pullIn(board.getObjectAt(column - 1, row));
                pullIn(board.getObjectAt(column + 1, row));
                pullIn(board.getObjectAt(column, row - 1));
                pullIn(board.getObjectAt(column, row + 1));
                // The third activation sets sucking, handing the hole's own removal to step.
                if(charges <= 0)
                    sucking = true;
            } else {
                sucking = false;
            }
        }
        super.markFinished();
    }

    @Override
    public final void stop() {
        SoundInstance.play(SoundInstance.create("blackhole_die", Asset.load("snd/sfx/blackhole_die")));
        final float[] bposition = position.getWorldXY();

        // Turning disposeOnRemove off across the unembed keeps the holder for the closing effect;
        // it is turned back on so the later kill disposes it.
        particleHolder.disposeOnRemove = false;
        unembed(particleHolder);
        // The holder is placed at the hole's world position, then over one second grows to 5x,
        // fades its alpha to 0 and rotates.
        particleHolder.position.set(bposition[0], bposition[1], 32f);
        particleHolder.scale.tweenTo(5.0f, 5.0f, 1.0f, Easing.EASEOUT);
        particleHolder.color.tweenTo(1f, 1f, 1f, 0f, 1f, Easing.EASEOUT);
        particleHolder.rotation.tweenTo(0.8f, 1f, Easing.CONSTANT);
        Engine.activeLayer.add(particleHolder);

        particleHolder.disposeOnRemove = true;
        // When the colour fade reaches its target, the trigger sends "kill" to both the holder and
        // the particle group.
        particleHolder.addTrigger(new Trigger("kill", new Event(particleHolder, EventType.GAME, "reached_target_color"), new Event[]{new Event(particleHolder, EventType.GAME, "kill"), new Event(particleSystem, EventType.GAME, "kill")}, TriggerScope.TARGET));
        
        // Removing the emitter and attractor stops new particles and the pull while the existing
        // ones fade.
        particleSystem.removeObject(generator);
        particleSystem.removeObject(vortex);
    }
}
