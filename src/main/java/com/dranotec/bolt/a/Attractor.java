package com.dranotec.bolt.a;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.MathUtil;

/**
 * An attractor pushes all objects along the direction between it and them, scaled by its strength.
 */
public final class Attractor extends ParticleObject {
	/**
	 * The strength, or force applied, by this attractor.
	 */
	public float strength;
	
	/**
	 * The range beyond which the force falls off with distance.
	 */
	public float maxRange;
	
	/**
	 * Rotation of the force direction, in quarter turns.
	 */
	public float rotation;
	
	/**
	 * If true, the other object will self-destruct when it contacts this attractor.
	 */
	public boolean killOnContact;
	
	/**
	 * The constructor of the ParticleObject
	 * 
	 * @param identifier
	 */
	public Attractor(String identifier, float forceStrength) {
		super(identifier);
		collidable = false;
		
		strength = forceStrength;
		maxRange = 100;
		rotation = 0;
		killOnContact = true;
	}
	
	@Override
	public final void affect(DrawableObject affectedObject, float seconds) {
    	// If the other object isn't collidable, skip right over it!
    	if (affectedObject instanceof ParticleObject) {
	    	if (((ParticleObject) affectedObject).collidable == false) {
	    		return;
	    	}
    	}
    	
    	// Distance is measured center to center in x and y only; Z is ignored.
    	float distance = MathUtil.distance(position.getX(), position.getY(), affectedObject.position.getX(), affectedObject.position.getY());
		
		// Remove the other particle if it's really close!
		if (killOnContact == true && distance < getBoundsWidth()) {
			affectedObject.remove();
			return;
		}
		
    	// Get the angle to the object, minus our rotation.
    	float angle = (MathUtil.angle(position.getX(), position.getY(), affectedObject.position.getX(), affectedObject.position.getY()) - rotation*3.1415927F/2);

    	// Within maxRange the push is constant. Beyond it, it scales by maxRange/distance, so
    	// maxRange 100 at distance 200 gives half strength.
    	if (distance <= maxRange) {
    		affectedObject.position.velocity.translate(strength*(float)Math.cos(angle)*seconds, strength*(float)Math.sin(angle)*seconds);
    	} else {
    		affectedObject.position.velocity.translate(strength*(maxRange/distance)*(float)Math.cos(angle)*seconds, strength*(maxRange/distance)*(float)Math.sin(angle)*seconds);
    	}
	}
}
