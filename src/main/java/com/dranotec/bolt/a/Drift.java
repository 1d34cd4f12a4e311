package com.dranotec.bolt.a;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Velocity;

/**
 * A generic drift, added to the velocity of every affected particle.
 */
public final class Drift extends ParticleObject {
    /**
     * The x and y per second to add to every particle's velocity.
     */
	public Velocity velocity;
	
    public Drift(String identifier, Velocity velocityForce) {
        super(identifier);
        // The same Velocity instance is kept and stepped each step.
        velocity = velocityForce;
        collidable = false;
        
        // Never die.
        lifeTimer.setDelta(0);
    }

    @Override
    public final void affect(DrawableObject particle, float seconds) {
    	// Non-collidable ParticleObjects, such as emitters and other forces, are skipped. Plain
    	// DrawableObject particles are always pushed.
    	if (particle instanceof ParticleObject) {
	    	if (((ParticleObject) particle).collidable == false) {
	    		return;
	    	}
    	}
    	
    	// Example: a velocity of (10, 0) over 0.5 s adds 5 to x.
    	particle.position.velocity.translate(velocity.getX() * seconds, velocity.getY() * seconds);
    }
    
    @Override
    public final void step(float seconds) {
    	super.step(seconds);
    	// The drift vector itself is stepped, so it can change over time.
    	velocity.step(seconds);
    }
}
