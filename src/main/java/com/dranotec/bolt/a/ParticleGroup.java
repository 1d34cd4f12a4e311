package com.dranotec.bolt.a;

import com.dranotec.bolt.DrawableObject;
import com.dranotec.bolt.Event;
import com.dranotec.bolt.EventType;
import com.dranotec.bolt.Limit;
import com.dranotec.bolt.Trigger;
import com.dranotec.bolt.TriggerScope;
import com.dranotec.bolt.ValueNode;
import com.dranotec.bolt.Renderer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A group of particles, and other ParticleObjects.
 *
 * Every ParticleObject added via addObject affects the group's other living
 *        objects and its particles each time the group steps.
 */
public final class ParticleGroup extends ParticleObject {
    /**
     * The ParticleObjects we're grouping together.
     */
    private ArrayList particles;
    private ArrayList objects;
    /**
     * Removal queues filled while step iterates objects and particles, and flushed at the start
     * and end of step.
     */
    private ArrayList objectsToRemove;
    private ArrayList particlesToRemove;
    
    /**
     * If this <code>ParticleGroup</code> is iterating through its objects and particles, new removals are stored, and
     * do not occur, until iteration ends. 
     */
    private boolean iterating;
    
    /**
     * If true, this <code>ParticleGroup</code> removes itself in the step method once the ParticleEmitter count
     * and the particle count are both zero.
     */
    public boolean keepAlive;
    
    /**
     * Count of all attached <code>ParticleEmitter</code>s.
     */
    private int emitterCount;
    
    /**
     * Create a new ParticleGroup instance.
     * 
     * @param identifier
     */
    public ParticleGroup(String identifier) {
        super(identifier);
        // A delta of 0 keeps the group's own life constant, so it only goes away through the
        // keepAlive check or an outside remove.
        lifeTimer.setDelta(0);
        particles = new ArrayList();
        objects = new ArrayList();
        objectsToRemove = new ArrayList();
        particlesToRemove = new ArrayList();
        iterating = false;
        keepAlive = true;
        emitterCount = 0;
    }
    
    /**
     * Add the ParticleObject to internal ParticleObject list, and hook it to the disposal event "remove_object".
     * 
     * @param particleObject
     */
    public final void addObject(ParticleObject particleObject) {
        // Duplicates are ignored so emitterCount is not counted twice for the same emitter.
        if (objects.contains(particleObject) == false) {
            if (particleObject instanceof ParticleEmitter) {
                this.emitterCount++;
            }
            objects.add(particleObject);
            particleObject.group = this;
            // Disposing the object sends remove_object to this group, which drops it from objects.
            particleObject.disposeTarget = this;
            particleObject.disposeEvent = "remove_object";
        }
    }

    /**
     * Intercept remove_particle or remove_object, and remove the source from the matching list, either objects
     *        or particles. If iterating is set, queue it for removal instead.
     * @param event
     */
    @Override
    public final void handleMessage(Event event) {
        if (event.type == EventType.GAME) {
            if (event.message.equals("remove_particle")) {
                // Removing from the list during an iterator pass would throw
                // ConcurrentModificationException, so the source is queued instead.
                if (iterating) {
                    particlesToRemove.add(event.source);
                } else {
                    particles.remove(event.source);
                }
            } else if (event.message.equals("remove_object")) {
                if (iterating) {
                    if (objects.contains(event.source) && objectsToRemove.contains(event.source) == false) {
                        objectsToRemove.add(event.source);
                    }
                } else if (objects.remove(event.source) && event.source instanceof ParticleEmitter) {
                    emitterCount--;
                }
            }
        }
        
        // Removal messages still reach the base handler unless something consumed them.
        if (event.isConsumed() == false) {
            super.handleMessage(event);
        }
    }
    
    // Empty method, since ParticleGroup handles affecting in its own way.
    @Override
    public final void affect(DrawableObject particle, float seconds) {
        
    }
    
    /**
     * Render this group first, then every ParticleObject that belongs to it.
     */
    @Override
    public final void render(Renderer renderer) {
    	// The group renders beneath its objects.
    	super.render(renderer);

        for (Iterator i = objects.iterator(); i.hasNext(); ) {
            ParticleObject a = (ParticleObject)i.next();
            a.render(renderer);
        }
    }
    
    
    /**
     * Step all ParticleObjects, let each living one affect the other objects and the particles,
     * and remove whatever died or was flagged for removal.
     */
    @Override
    public final void step(float seconds) {
        // Remove any objects or particles that were flagged for removal while we were iterating.
        particles.removeAll(particlesToRemove);
        particlesToRemove.clear();

        for (Iterator i = objectsToRemove.iterator(); i.hasNext(); ) {
        	DrawableObject removedObject = (DrawableObject) i.next();
        	
            removedObject.remove();
        }
    	objects.removeAll(objectsToRemove);
        objectsToRemove.clear();
        
        // Check if no ParticleEmitters exist, and no particles exist, and keepAlive is set
        //   If so, call remove() and return.
        if (keepAlive && emitterCount == 0 && particles.size() == 0) {
            remove();
            return;
        }
        
        iterating = true;
        for (Iterator i = objects.iterator(); i.hasNext(); ) {
            ParticleObject a = (ParticleObject)i.next();
            
            // Only step() if the object isn't already inside a layer group.
            if (a.getParent() == null && a.active) {
                a.step(seconds);
            }

            // Dead objects neither affect nor are affected, and they stay listed until the flush
            // at the end.
            if (a.lifeTimer.getValue() <= 0) {
                // Queue the object for removal.
                if (objectsToRemove.contains(a) == false) {
                    objectsToRemove.add(a);
                }
                continue;
            }

            if (a.isAffecting() == false) {
                continue;
            }
            
            // Affect all the other particles with ourself.
            for (Iterator j = objects.iterator(); j.hasNext(); ) {
                ParticleObject b = (ParticleObject)j.next();

                // Don't affect ourself.
                if (a == b) {
                    continue;
                }
                
                // If another object's life shows it's actually living.
                if (b.lifeTimer.getValue() > 0) {
                    a.affect(b, seconds);
                }
            }
            
            // The whole object loop, this particle pass included, is guarded, so removal messages
            // that arrive meanwhile are queued.
            iterating = true;
            for (Iterator j = particles.iterator(); j.hasNext(); ) {
                DrawableObject b = (DrawableObject)j.next();
                ValueNode bLife = (ValueNode) b.getChild("particle_life");
                
                // If the particle has reached zero or is hidden, queue it for removal instead.
                if (bLife.getValue() <= 0 || b.hidden) {
                	if (b.hidden || particlesToRemove.contains(b) == false) {
	                    particlesToRemove.add(b);
                	}
                	continue;
                }
                a.affect(b, seconds);
            }
        }
        iterating = false;
        
        // Remove anything flagged.
        objects.removeAll(objectsToRemove);
        for (Iterator i = objectsToRemove.iterator(); i.hasNext(); ) {
            DrawableObject removedObject = (DrawableObject)i.next();

            // emitterCount drops here for emitters that died of age, letting the keepAlive check
            // end the group.
            if (removedObject instanceof ParticleEmitter) {
                emitterCount--;
            }

            removedObject.remove();
        }
        
        objectsToRemove.clear();
        
        particles.removeAll(particlesToRemove);
        particlesToRemove.clear();
        
        // Base stepping runs last, after all removals.
        super.step(seconds);
    }
    
    /**
     * Remove a ParticleObject from the group. If it's a ParticleEmitter
     * 	object belonging to the current group, decrease emitterCount. This
     * 	does NOT call <code>dispose</code> on <code>particleObject</code>
     * @param particleObject
     */
    public final void removeObject(ParticleObject particleObject) {
        if (particleObject instanceof ParticleEmitter) {
            if (particleObject.group == this) {
            	emitterCount--;
            }
        }
        objects.remove(particleObject);
    }
    
    /**
     * Add a DrawableObject as a particle belonging to this ParticleGroup.
     * 
     * @param particle
     */
    public final void addParticle(DrawableObject particle) {
        // Only add the particle_life embedded element if the object doesn't already
        //  have one.
        if (particle.hasChild("particle_life") == false) {
            // The default life starts at 1 in [0, 1]. The trigger turns reaching the minimum into
            // a kill event; ParticleEmitter then overwrites this range.
            particle.addChild(new ValueNode("particle_life", 1, Limit.obtain(0, 1)));
            particle.addTrigger(new Trigger(
            		"kill",
            		new Event(particle, EventType.GAME, "particle_life_minimum_value_reached"),
            		new Event(particle, EventType.GAME, "kill"),
            		TriggerScope.LOCAL
            ));
        }
        
        particle.disposeTarget = this;
        // Disposing the particle sends remove_particle back to this group.
        particle.disposeEvent = "remove_particle";

        particles.add(particle);
    }
    
	@Override
	public final void dispose() {
		for (Iterator i = objects.iterator(); i.hasNext(); ) {
		    ParticleObject a = (ParticleObject)i.next();
		    
		    // Cleared first so the dispose or remove below does not send a removal message that
		    // edits objects while it is being iterated.
		    a.disposeTarget = null;

		    // Objects outside a layer are owned here and disposed. Those in a layer are only
		    // removed from it.
		    if (a.getParent() == null) {
			    a.dispose();
		    } else {
		        a.remove();
		    }
		}

		for (Iterator i = particles.iterator(); i.hasNext(); ) {
			DrawableObject a = (DrawableObject)i.next();
			a.disposeTarget = null;
			a.remove();
		}
		super.dispose();
	}
}
