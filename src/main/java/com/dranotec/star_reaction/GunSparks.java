/*
 * Draws sparks from two particle emitters placed at opposite ends of an ellipse around this node.
 * Both emitters share one LightningLine spark template, and a Drift node in the same particle
 * group pulls the sparks in +y. The constructor leaves both emitters disabled; render enables them
 * and reset disables them again. Each step moves the emitters by this node's current rotation so
 * they keep the same angle on the ellipse. attachTo sends emitted sparks to another object.
 */
package com.dranotec.star_reaction;

import com.dranotec.bolt.BoltColor;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.a.Drift;
import com.dranotec.bolt.a.ParticleEmitter;
import com.dranotec.bolt.a.ParticleGroup;

/** Sparks that fly from the side of the player's gun. */
public final class GunSparks extends DrawableObject {

    /* base angle of the emitters */
    private float angle;

    /* emitter offsets */
    private float radiusX;
    private float radiusY;

    /* particle physics */
    private float gravity;

    /* particle */
    private LightningLine sparkParticle;

    /* particle emitters */
    private ParticleEmitter leftEmitter;
    private ParticleEmitter rightEmitter;

    public GunSparks(float initialAngle) {
        /* just set ID */
        super("gun_gear_sparks");

        angle = initialAngle;

        /* tree-wide settings */
        radiusX = 700;
        radiusY = -300;
        gravity = 2400;

        /* particle group */
        ParticleGroup psys = new ParticleGroup("gun_spark_psys");

        /* particle to display */
        sparkParticle = new LightningLine("gun_particle",
                                new BoltColor(1f, 0.9f, 0.7f, 1f));
        sparkParticle.boundsFixed = true;
        sparkParticle.registerByName = false;
        sparkParticle.drawingSubtree = true;

        /* emitter 1: on the ellipse at the base angle */
        leftEmitter = new ParticleEmitter("gen1", sparkParticle);
        leftEmitter.emitRate = 1f;
        leftEmitter.lifeTimer.setDelta(0);
        leftEmitter.lifeBase = 3f;
        // With initialAngle 0 this gives (700, 0), and the second emitter sits at about (-700, 0).
        leftEmitter.emitPosition = Velocity.obtainXY(radiusX * (float)Math.cos(angle),
                                                     radiusY * (float)Math.sin(angle));
        leftEmitter.emitPosition.damping = 1;
        leftEmitter.spreadAngle = 0.05f;
        leftEmitter.spreadJitter = 0.55f;
        embed(leftEmitter);
        psys.addObject(leftEmitter);

        /* emitter 2: opposite side of the ellipse */
        rightEmitter = new ParticleEmitter("gen2", sparkParticle);
        rightEmitter.emitRate = 1f;
        rightEmitter.lifeTimer.setDelta(0);
        rightEmitter.lifeBase = 3f;
        rightEmitter.emitPosition = Velocity.obtainXY(radiusX * (float)Math.cos(angle + Math.PI),
                                                      radiusY * (float)Math.sin(angle + Math.PI));
        rightEmitter.emitPosition.damping = 1;
        rightEmitter.spreadAngle = 0.05f;
        rightEmitter.spreadJitter = 0.55f;
        embed(rightEmitter);
        psys.addObject(rightEmitter);

        /* add particle operators */
        Drift gravityNode = new Drift("gravity", Velocity.obtainXY(0, gravity));
        psys.addObject(gravityNode);

        embed(psys);

        // Leaves both emitters disabled after construction, so no sparks appear until render is
        // called.
        reset();
    }

    /**
     * The int rate is applied to both emitters, so the two sides always emit at the same rate.
     */
    public void setSpawnRate(int r) {
        leftEmitter.emitRate = r;
        rightEmitter.emitRate = r;
    }

    @Override
    public void step(float secs) {
        /* counter this node's own rotation so the emitters keep their place */
        float beta = rotation.getAngle();
        leftEmitter.emitPosition = Velocity.obtainXY(
                        radiusX * (float)Math.cos(angle - beta),
                        radiusY * (float)Math.sin(angle - beta));
        rightEmitter.emitPosition = Velocity.obtainXY(
                        radiusX * (float)Math.cos(angle + Math.PI - beta),
                        radiusY * (float)Math.sin(angle + Math.PI - beta));

        super.step(secs);
    }

    /**
     * Both emitters get the same target group. The shared spark template also stops drawing its
     * subtree.
     */
    public void attachTo(DrawableObject o) {
        /* give emitted sparks a target group */
        leftEmitter.targetGroup = o;
        rightEmitter.targetGroup = o;
        sparkParticle.drawingSubtree          = false;
    }

    public void render() {
        /* enable emitters */
        leftEmitter.enable();
        rightEmitter.enable();
    }

    public void reset() {
        /* disable emitters */
        leftEmitter.disable();
        rightEmitter.disable();
    }

}
