package com.dranotec.bolt.a;

import com.dranotec.bolt.Engine;
import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.Vec3;
import com.dranotec.bolt.Velocity;
import com.dranotec.bolt.MathUtil;
import com.dranotec.bolt.BoltObject;
import com.dranotec.bolt.ValueNode;

import java.util.ArrayList;

/**
 * Class for creating and emitting particles objects.
 */
public final class ParticleEmitter extends ParticleObject {
	/**
	 * The template DrawableObjects which each emitted particle is copied from.
	 */
	private ArrayList templates;
	
	/**
	 * Which template to copy from.
	 */
	private int templateIndex;
	
	/**
	 * The relative velocity away from the area of the emitter upon emission
	 * which particles are given.
	 */
	public Velocity emitPosition;
	
	/**
	 * The random variation of emitted particle velocities, as a fraction of the velocity.
	 */
	public float spreadJitter;
	
	/**
	 * The number of particles to emit per second.
	 */
	public float emitRate;
	
	/**
	 * The base lifetime/timer value of emitted particles.
	 */
	public float lifeBase;
	
	/**
	 * The variation in particle lifetimes; both positive and negative.
	 */
	public float lifeVariance;
	
	/**
	 * If true, new particles emitted will be restricted to a certain area
	 * within the emitter, based upon the values of areaMinScale and areaMaxScale.
	 */
	public boolean useArea;
	
	/**
	 * The minimum distance from the emitter's center particles can appear; expressed as a
	 * scale of the actual distance (0 to 1).
	 */
	public float areaMinScale;
	
	/**
	 * The maximum distance from the emitter's center particles can appear; expressed as a
	 * scale of the actual distance (0 to 1).
	 */
	public float areaMaxScale;
	
	/**
	 * The spread of emission directions around the direction of emitPosition, as a fraction of a full circle.
	 */
	public float spreadAngle;
	
	/**
	 * If true, particles are emitted in one direction over time, in sequence, covering the spread of spreadAngle.
	 */
	public boolean sweepSpread;
	
	/**
	 * Counted down each step once lifeTimer's value has dropped to 0 and fadeDelay has passed.
	 */
	public int burstRepeats;
	
	/**
	 * The delay after lifeTimer's value drops to 0 before burstRepeats is counted down.
	 */
	public float fadeDelay;
	
	/**
	 * Public flag; the emitter itself does not read it.
	 */
	public boolean active3;
	
	/**
	 * If set, emitted particles are copied directly into targetGroup instead of being
	 * added to the currently active layer.
	 */
	public DrawableObject targetGroup;
	
	/**
	 * Fractional count of particles still owed; the whole part is emitted each step and the
	 * remainder carries over. Example: emitRate 30 and a 0.05 s step add 1.5, so one particle is
	 * emitted and 0.5 is kept.
	 */
	private float fadeTimer;
	private float emitAccumulator;
	/**
	 * Offset from emitPosition's angle used by sweepSpread; it grows by one step for each particle
	 * emitted.
	 */
	private float sweepAngle;
	
	/**
	 * If true together with useArea, emitted particles move in the direction of their random
	 * 	offset within the area instead of the direction of emitPosition.
	 */
	public boolean useAreaPoint;

	/**
	 * If true, emitRate particles are emitted every step, regardless of the elapsed time.
	 */
	public boolean holdEmission;

	/**
	 * Speed range set for spawned particles. step takes their speed from emitPosition (with
	 * spreadJitter) and reads nothing from this range, which defaults to 0 to 0.
	 */
	public Limit spawnSpeed = Limit.obtain(0, 0);
	
	public ParticleEmitter(String identifier, DrawableObject particleTemplate) {
		super(identifier);
		collidable = false;
		
		templates = new ArrayList();
		templates.add(particleTemplate);
		templateIndex = 0;
		emitPosition = Velocity.obtainXY(0, 0);
		spreadJitter = 0;
		emitRate = 0;
		lifeBase = 1;
		lifeVariance = 0;
		
		useArea = false;
		areaMinScale = 0;
		areaMaxScale = 1;
		spreadAngle = 0;
		sweepSpread = false;
		
		burstRepeats = 0;
		fadeDelay = 0;
		
		active3 = false;
		targetGroup = null;
		
		fadeTimer = 0;
		emitAccumulator = 0;
		sweepAngle = 0;
	}
	
	/**
	 * The given list itself is kept, not copied. It must hold at least one template, because the
	 * first emission reads index 0.
	 */
	public ParticleEmitter(String identifier, ArrayList particleTemplates) {
		super(identifier);
		collidable = false;

		templates = particleTemplates;
		templateIndex = 0;
		emitPosition = Velocity.obtainXY(0, 0);
		spreadJitter = 0;
		emitRate = 0;
		lifeBase = 1;
		lifeVariance = 0;
		
		useArea = false;
		areaMinScale = 0;
		areaMaxScale = 1;
		spreadAngle = 0;
		useAreaPoint = false;
		sweepSpread = false;
		
		burstRepeats = 0;
		fadeDelay = 0;
		
		active3 = false;
		targetGroup = null;
		
		fadeTimer = 0;
		emitAccumulator = 0;
		sweepAngle = 0;
		
		holdEmission = false;
	}
	
	@Override
	public final void affect(DrawableObject object, float seconds) {
		// Emitters don't do _anything_ to particles.
	}
	
	/**
	 * Step the emitter, emitting a particle from the templates list if it's active.
	 */
	@Override
	public final void step(float seconds) {
		super.step(seconds);
		
		// A disabled emitter still runs its life timer but emits nothing. The fade and
		// burstRepeats countdown below are also skipped.
		if (affecting == false) {
			return;
		}

		// Accumulate the particles due for this step; each emitted particle takes one off again.
		emitAccumulator += emitRate * seconds;
		
		// With a maximum life of zero, emit a whole emitRate burst.
		if (lifeTimer.getMaximum() == 0) {
			// This assignment replaces, rather than adds to, the carried fraction, so each step
			// emits exactly floor(emitRate).
			emitAccumulator = emitRate;
		}
		
		// In hold emission mode, emit emitRate particles every step.
		if (holdEmission) {
			emitAccumulator = emitRate;
		}
		
		float[] mtx = position.getWorldXY();
		float emitterX = position.getX();
		float emitterY = position.getY();
		float emitterZ = position.getZ();
		// With a relative parent, the parent's Z is taken off the height, so particles placed in
		// the active layer land at the same absolute height.
		float use3Z = position.getWorldDepth();
		BoltObject parent = getParent();
		if (parent != null && ((DrawableObject)parent).relativeToParent) {
    		use3Z -= ((DrawableObject)parent).position.getZ();
    	}
		
		// The count j is fixed before the loop, so the decrement at the end of each pass cannot
		// cut the loop short.
		for (int i = 0, j = (int) emitAccumulator; i < j; i++) {
			// Copy the current template.
			DrawableObject particle = (DrawableObject) ((DrawableObject) templates.get(templateIndex)).createCopy();
			
			// Clear the copy's registerByName flag.
			particle.registerByName = false;
			
			// Hand the particle over to our group.
			group.addParticle(particle);
			
			// addParticle above attaches particle_life if the template lacks one, so this lookup
			// must come after it. The emitter's group must already be set, which addObject does.
			ValueNode particleLifeValueNode = (ValueNode) particle.getChild("particle_life");
			// Example: lifeBase 2, lifeVariance 0.25 and randomBalanced() returning 0.5 give a
			// maximum life of 2 + 0.25*0.5*2 = 2.25.
			particleLifeValueNode.setLimit(Limit.obtain(0, lifeBase + lifeVariance*MathUtil.randomBalanced()*lifeBase));
			particleLifeValueNode.setValue(particleLifeValueNode.getMaximum());
			particleLifeValueNode.setDelta(-1);
			
			// Reset the emitted particle's layer and position to our transformed bounds.
			if (targetGroup == null) {
				particle.position.set(mtx[0], mtx[1], use3Z);
				Engine.activeLayer.add(particle);
			} else {
				particle.position.set(emitterX, emitterY, emitterZ);
				targetGroup.embed(particle);
			}

			Vec3 useAreaVector = null;
			
			// If useArea is set, offset the particle randomly within the emitter's bounds.
			if (useArea) {
				// Randomly generate some standardized coordinates near which to emit the particle.
				useAreaVector = new Vec3(MathUtil.randomBalanced(), MathUtil.randomBalanced());
				// Normalizing makes the offset's length depend only on randomScale and the bounds,
				// not on the two random components.
				useAreaVector.normalize();

				// The random scale of the offset, applied to the half width and half height.
				float randomScale = (float) Math.random();
				
				// If randomScale is below or above our defined bounds, use the scale limiting value. 
				if (randomScale < areaMinScale) {
					randomScale = areaMinScale;
				}
				if (randomScale > areaMaxScale) {
					randomScale = areaMaxScale;
				}
				// Example: randomScale 0.5 and a bounds width of 40 move the particle up to 10
				// along x.
				particle.position.translate(useAreaVector.getX() * (randomScale * getBoundsWidth()/2), randomScale * useAreaVector.getY() * (getBoundsHeight()/2), 0);
			}
			
			// Set them all up with regular velocities, based on ours, if spreadAngle = 0.
			if (spreadAngle != 0) {
				// Create a point to add on.
				Velocity point = null;
				if (useAreaPoint && useArea) {
					// Use the random area offset as the direction.
					if (useAreaPoint) {
						// Use the previously generated areaVector to create a new point.
						point = Velocity.obtainXY(useAreaVector.getX(), useAreaVector.getY());
					}
				} else {
					// We need the angle of emitPosition (a directional vector), and then all we need to do is rotate
					//  that back and forth depending upon spreadAngle so we emit within an angle.
					float vectorAngle = MathUtil.angle(0, 0, emitPosition.getX(), emitPosition.getY());
					float circleFraction;
					if (!sweepSpread) {
						// spreadAngle is a fraction of a full turn. With spreadAngle 0.25 and
						// randomBalanced() returning 1, the angle is vectorAngle + π/2.
						circleFraction = ((spreadAngle*MathUtil.randomBalanced())*2)*3.1415927F + vectorAngle;
					} else {
						// Sweep across the spread over time, stepping by the spread divided by emitRate.
						float fullCircle = (2*(spreadAngle*3.1415927F));
						circleFraction = sweepAngle + vectorAngle;
						sweepAngle += fullCircle / emitRate;
						while (sweepAngle > fullCircle/2) {
							sweepAngle -= fullCircle;
						}
						
						// Loop back if necessary.
						while (circleFraction > fullCircle/2 + vectorAngle) {
							circleFraction -= fullCircle;
						}
					}
					
					// Now we need an arc calculated by the previously determined vector angle, and the radius of the emit distance.
					float radius = MathUtil.distance(0,0,emitPosition.getX(), emitPosition.getY());
					// The rotated vector keeps emitPosition's length, so only the direction varies
					// across the spread.
					point = Velocity.obtainXY((float)Math.cos(circleFraction) * radius, (float)Math.sin(circleFraction) * radius);
				}
		
				// Each component is jittered independently, so the speed and the direction both
				// vary.
				particle.position.velocity.setXY(point.getX() + spreadJitter*MathUtil.randomBalanced() * point.getX(), point.getY() + spreadJitter*MathUtil.randomBalanced()*point.getY());
				point.free();
			} else {
				particle.position.velocity.setXY(emitPosition.getX() + spreadJitter*MathUtil.randomBalanced() * emitPosition.getX(), emitPosition.getY() + spreadJitter*MathUtil.randomBalanced()*emitPosition.getY());
			}
			particle.position.velocity.damping = emitPosition.damping;
			
			emitAccumulator--;

			// Templates are used in turn. The index persists across steps, so the rotation
			// continues from where the last step left off.
			templateIndex++;
			if (templateIndex >= templates.size()) {
				templateIndex = 0;
			}
		}
		
		// While the life timer runs, the fade countdown is held at fadeDelay. Once the timer
		// reaches 0, burstRepeats drops by one every step after fadeDelay seconds.
		if (lifeTimer.getValue() > 0) {
			fadeTimer = fadeDelay;
		}
		if (lifeTimer.getValue() <= 0) {
			fadeTimer -= seconds;

			if (fadeTimer <= 0 && burstRepeats > 0) {
				// Count down one repeat.
				burstRepeats--;
			}
		}
	}
	
	@Override
	public final void dispose() {
		// emitPosition was obtained in the constructor and is released before the base disposal.
		emitPosition.free();
		super.dispose();
	}
}
