package com.dranotec.bolt.a;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.ValueNode;

/**
 * Moves particles along the x and y axes by the values of two ValueNodes.
 */

public final class AxisForce extends ParticleObject {
    /**
     * The x and y ValueNode's the position of other particles is translated by per second.
     */
	public ValueNode xForce;
    public ValueNode yForce;
    
    public AxisForce(String identifier, ValueNode xForce, ValueNode yForce) {
        super(identifier);
        this.xForce = xForce;
        this.yForce = yForce;
        collidable = false;
        
        // The force nodes are attached to this object like lifeTimer, and their current values are
        // read on every affect call.
        addChild(xForce);
        addChild(yForce);
    }
    
    @Override
    public final void affect(DrawableObject particle, float seconds) {
    	if (particle instanceof ParticleObject) {
	    	if (((ParticleObject) particle).collidable == false) {
	    		return;
	    	}
    	}
    	
    	// If it's also a ParticleGroup, move along, nothing to see here.
    	if (particle instanceof ParticleGroup) {
    				return;
    	}
    	
    	// Move the particle by the force values.
    	particle.position.translate(xForce.getValue() * seconds, yForce.getValue() * seconds, 0);
    }
    
}
