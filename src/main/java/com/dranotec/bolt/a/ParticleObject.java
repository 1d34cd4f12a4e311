package com.dranotec.bolt.a;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.ValueNode;

/**
 * A base <code>DrawableObject</code> class for particle objects to extend.
 * Adds a "life" timer, and support for activation and deactivation through enable() and disable().
 */
public abstract class ParticleObject extends DrawableObject {
	/**
	 * The group this particle belongs to.
	 */
	public ParticleGroup group;

	/**
	 * Whether this particle is collideable.
	 */
	public boolean collidable;
	
    /**
     * If true, the object can affect the velocity of other particles.
     */
    protected boolean affecting;
    
    /**
     * A ValueNode that times the life of this ParticleObject.
     */
    public ValueNode lifeTimer;
    
	/**
	 * The constructor to initialize an object.
	 * @param identifier
	 */
	public ParticleObject(String identifier) {
		super(identifier);
		
		group = null;
		// Collidable by default; forces and emitters set this false so other forces skip them.
		collidable = true;
		affecting = true;
		
		// Counts down from 1 with a delta of -1. ParticleGroup queues the object for removal at 0,
		// so objects meant to persist set the delta to 0.
		lifeTimer = new ValueNode("life", 1, Limit.obtain(0, 1));
		lifeTimer.setDelta(-1);
        addChild(lifeTimer);
	}
	
	/**
	 * Return <code>true</code> if this <code>ParticleObject</code> will affect others when <code>group.step</code>
	 *  is called.
	 * 
	 * @return boolean
	 */
	public final boolean isAffecting() {
		// Read by ParticleGroup.step; a disabled object still steps and ages but affects nothing.
		return affecting;
	}
	
	/**
	 * Called from <code>group.step</code> for every other living object and every particle of the group.
	 * 		This is where you'll apply forces, particle collision, emitter particles, etc.
	 * @param particleObject
	 * @param seconds
	 */
	public abstract void affect(DrawableObject particleObject, float seconds);
	
    /**
     * Enable this object if it was previously disabled.
     */
    public final void enable() {
        affecting = true;
    }
    
    /**
     * Disable this object--if it wasn't already disabled--so that it can no longer affect
     *  the velocity and forces of other particles.
     */
    public final void disable() {
        affecting = false;
    }
}
