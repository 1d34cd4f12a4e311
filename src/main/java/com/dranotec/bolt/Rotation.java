package com.dranotec.bolt;

/**
 * Handles all 2D rotational transformations in Bolt. Rotations are
 * expressed in radians and allow for tweening and velocity control.
 */
public final class Rotation extends Copyable 
{
	/** Angle of rotation, in radians */
	protected float angle;
	/** Tween used to animate the rotation */
	public Tween tween;
	/** SceneNode this rotation is attached to */
	public SceneNode owner;
	/** Maximum and minimum values for the angle of rotation */
	public Limit limit;
	/** Velocity vector for this rotation */
	public Velocity velocity;
	/** Whether or not this rotation should be synced to the angular velocity of its owner's linear velocity */
	public boolean useAngularVelocity;
	/** Offset value to be added to this rotation's angle when matching it to velocity */
	public float velocityOffset;
	/** When set, every copy of this rotation (e.g. each particle spawned from a template) starts at a random angle. */
	public boolean randomStart;
	/** Whether or not to dispatch reach target events to all objects */
	public boolean dispatchEvents;
	/** Value of the final rotation at the end of the active tween, if there is one */
    private Rotation target;
    /** Whether or not the rotation's accumulated value should be stored upon request */
    public boolean cacheable;
    /** Whether or not the world angle cache is currently up to date */
    private boolean cacheValid;
    /** Internal cache of this rotation's absolute angle value, accumulated back through the object hierarchy */
    private float cachedAngle;
    
    /** Object pool for Rotations */
    private static ObjectPool POOL = null;
	
	/**
	 * Private so instances come only from create(), copyInto() or the tween targets below;
	 * velocity starts at zero, so a new rotation is idle.
	 */
	private Rotation(float angle)
	{
		this.angle = angle;
		tween = null;
		owner = null;
		limit = null;
		velocity = Velocity.obtainZero();
		useAngularVelocity = false;
		velocityOffset = 0;
		dispatchEvents = false;
		target = null;
		cacheable = true;
		cacheValid = false;
		cachedAngle = 0;
	}
	
	/**
	 * Creates a new rotation from the object pool. If no objects available, a new one will be created.
	 * @param angle angle of rotation, in radians
	 * @return a new rotation, obtained from the pool
	 */
	public static Rotation create(float angle)
	{
		// The pool is built on first use from a prototype at angle 0; every rotation outside this
		// class passes through here, so POOL is set before copyInto() obtains from it.
		if(POOL == null) POOL = new ObjectPool(new Rotation(0));
		Rotation r = (Rotation)POOL.obtain();
		// Only the angle is assigned; every other field stays as obtain() returned it.
		r.angle = angle;
		return r;
	}
	
	/**
	 * Builds a new Rotation object from a string representation.
	 * Data is expected to have the root tag type "Rotation".
	 * @param data string representation of the Rotation object
	 * @return new Rotation object
	 */
	public static Rotation parse(String data)
	{
		TagDataReader t = new TagDataReader(data);
		// A wrong root tag only posts an error event; parsing still goes on and a rotation is
		// returned.
		if(!t.getRootTag().equals("<Rotation>"))
		{
			GameError ge = GameError.fromKey("data_cast_fail");
			ge.addDetail(t.getRootTag()+" =/= <Rotation>");
			Event.post(EventType.ERROR, "data_cast_fail", ge);
		}
		
		// Starting at 0 means data without an "x" key yields angle 0.
		Rotation r = Rotation.create(0);
		String key;
		while(t.hasNext())
		{
			key = t.next();
			if(key.equals("x")) r.angle = t.nextFloat();
			else if(key.equals("x_limit")) r.limit = Limit.parse(t.next());
			else if(key.equals("velocity")) r.velocity = Velocity.fromString(t.next());
			else if(key.equals("match_velocity")) r.useAngularVelocity = t.nextBoolean();
			else if(key.equals("match_velocity_offset")) r.velocityOffset = t.nextFloat();
		}
		
		return r;
	}
	
	/** Clamps the value of the angle to within the limits set */
	private void applyLimit()
	{
		if(limit!=null)
		{
			float val = angle;
			angle = limit.clamp(angle);
			// Marks dirty only when clamping actually changed the angle.
			if(angle!=val && owner!=null) owner.markDirty(ChangeType.ROTATION);
		}
	}
	
	/**
	 * Returns the local angle of this rotation
	 * @return angle of rotation, in radians
	 */
	public final float getAngle()
	{
		return angle;
	}
	
	@Override
	public final Copyable copyInto(Copyable in_r)
	{
		// With no destination given, a new unpooled rotation is built directly.
		Rotation r = (Rotation)(in_r!=null ? in_r : new Rotation(angle));
		r.dispatchEvents = dispatchEvents;
		// The target is copied into its own pooled object, so the two rotations never share one.
		if(target!=null) r.target = (Rotation)target.copyInto((Copyable)POOL.obtain());
		else r.target = null;
		r.angle = angle;
		if(tween != null)
		{
			if(r.tween == null) r.tween = tween.copy();
			else tween.copyTo(r.tween);
		}
		else r.tween = null;
		// The copy is detached; it must be attached before it can mark any node dirty.
		r.owner = null;
		if(limit != null)
		{
			if(r.limit == null) r.limit = Limit.obtain(limit.min, limit.max);
			else limit.copyInto(r.limit);
		}
		else r.limit = null;
		// The constructor always gives r a velocity object to copy into.
		velocity.copyInto(r.velocity);
		r.useAngularVelocity = useAngularVelocity;
		r.velocityOffset = velocityOffset;
		r.cacheable = cacheable;
		r.randomStart = randomStart;
		if(randomStart) r.angle = (float)(Math.random() * Math.PI * 2);
		// The copy has no owner yet, so its world angle must be recomputed.
		r.cacheValid = false;
		
		return r;
	}
	
	/**
	 * Sets a target angle for this rotation, with an optional duration and easing type.
	 * Setting duration to 0 will cause the value to be assigned instantly.
	 * @param x target angle
	 * @param duration time taken to transition over
	 * @param ease easing type for transition
	 */
	public final void tweenTo(float x, float duration, Easing ease)
	{
		// Exact comparison: any nonzero duration, however small, starts a tween.
		if(duration==0)
		{
			if(tween!=null)
			{
				// Zeroing the duration sends later setAngle() and addAngle() calls down their
				// immediate path.
				tween.duration=0;
				tween.reset();
			}
			angle = x;
			target = null;
			// Only the immediate path clamps here; tweened values are clamped each frame in
			// update().
			applyLimit();
		}
		else
		{
			if(tween==null) tween = new Tween();
			// The tween starts from the current angle, so retargeting mid-tween continues from
			// where the rotation is now.
			tween.setValuesAndEasing(new float[]{angle}, new float[]{x}, duration, ease);
			// A non-null target keeps isIdle() false until the tween finishes.
			target = new Rotation(x);
		}
		if(owner!=null) owner.markDirty(ChangeType.ROTATION);
	}
	
	/**
	 * Rotates the object by an offset value
	 * @param ang angle, in radians, to rotate the object by
	 * @param ease easing type for transition
	 */
	public final void tweenBy(float ang, Easing ease)
	{
		if(tween==null) tween = new Tween();
		// The duration is fixed at 1.9 whatever the caller wants; from 1.0, tweenBy(0.5f, e) runs
		// to 1.5.
		tween.setValuesAndEasing(new float[]{angle}, new float[]{angle+ang}, 1.9f, ease);
		target = new Rotation(angle+ang);
		if(owner!=null) owner.markDirty(ChangeType.ROTATION);
	}
	
	/**
	 * Replaces the contents of this rotation with those of another
	 * @param r object to copy values from
	 */
	public final void setFrom(Rotation r)
	{
		// Goes through setAngle(), so a running tween is retargeted rather than snapped.
		setAngle(r.angle);
	}

	/**
	 * Writes a descriptive string of this object for serialization.<br>
	 * Data will be stored under the root tag <Rotation>.
	 * @param t writer to output the data to
	 */
	public final void write(TagDataWriter t)
	{
		boolean simple = false;
		if(owner!=null && owner.object.hasTag("simple_serialize")) simple=true;
		if(simple && angle==0 && limit==null)
		{
			// In simple mode a default rotation (angle 0, no limit) writes nothing, and the
			// writer's preceding line is dropped with it.
			t.removeLastLine();
			return;
		}
		
		t.openTag("Rotation");
			t.writeFloat("x", angle);
			if(limit!=null)
			{
				t.writeKey("x_limit");
				limit.serialize(t);
			}
			//don't write out velocity contents if this is a minimal write
			if(!simple && (velocity.velX!=0 || velocity.limitX!=null || velocity.velocity!=null))
			{
				t.writeKey("velocity");
				velocity.write(t);
			
				t.writeBoolean("match_velocity", useAngularVelocity);
				t.writeFloat("match_velocity_offset", velocityOffset);
			}
		t.closeTag();
	}
	
	/**
	 * Invalidates the rotation's cache, thus marking it as in need of
	 * being calculated the next time its value is requested. This is
	 * used to mark the rotation's cache as out-of-date so only the minimum
	 * number of calculations have to take place; used in parent/sibling chains.
	 */
	public final void invalidateCache()
	{
	    // Clears only this rotation's flag; nothing up or down the chain is touched.
	    cacheValid = false;
	}
	
	/**
	 * Adds to the rotation's angle. If it is currently tweening, it will add to the destination value.
	 * @param v angle to add
	 */
	public final void addAngle(float v)
	{
		// A tween with duration 0 counts as none, and the change applies at once.
		if(tween==null || tween.duration==0)
		{
			if(tween!=null)
			{
				tween.duration=0;
				tween.reset();
			}
			angle += v;
			target = null;
			applyLimit();
		}
		else
		{
			if(tween==null) tween = new Tween();
			// The new end is the old destination plus v: at angle 1
			// heading to 3, addAngle(0.5f) ends at 3.5.
			float end = (target!=null ? target.angle : angle) + v;
			tween.setValues(new float[]{this.angle}, new float[]{end});
			target = new Rotation(end);
		}
		if(owner!=null) owner.markDirty(ChangeType.ROTATION);
	}
	
	/**
	 * Traverses back up this rotation's parent tree to get the absolute rotation,
	 * stores it in the cache, then returns it. This is used in transformations.
	 * @return combined angle, in radians
	 */
	public final float getWorldAngle()
	{
	    // Non-cacheable rotations recompute through the whole owner chain on every call.
	    if(cacheValid && cacheable) return cachedAngle;
	    
        //mark the cache valid before beginning the calculation in order to stop the flooding
	    if(owner!=null) cacheValid = true;
	    
		if(owner!=null && owner.rotation != null)
		{
			// Recursive sum of local angles up the chain: 0.5 under a parent at 0.25 gives 0.75.
			cachedAngle = angle + owner.rotation.getWorldAngle();
			return cachedAngle;
		}
		else
		{
			// With no owner, cacheValid is never set, so a root always recomputes.
			cachedAngle = angle;
			return cachedAngle;
		}
	}
	
	/**
	 * Sets the angle directly, killing any finished local Tweening; if a tween is running,
	 * its destination value is replaced instead.
	 * @param v the angle to set
	 */
	public final void setAngle(float v)
	{
		if(tween==null || tween.duration==0)
		{
			if(tween!=null)
			{
				tween.duration=0;
				tween.reset();
			}
			angle = v;
			target = null;
			applyLimit();
		}
		else
		{
			if(tween==null) tween = new Tween();
			tween.setValues(new float[]{this.angle}, new float[]{v});
			target = new Rotation(v);
		}
		if(owner!=null) owner.markDirty(ChangeType.ROTATION);
	}

	/**
	 * Steps forward in time to process tweening and apply velocity values.
	 * @param delta change in time
	 */
	public final void update(float delta)
	{
		//tween
		if(tween!=null && tween.isRunning())
		{
			// Index 0 is the angle, since the tween was set up with one-element arrays.
			angle = tween.update(delta)[0];
			if(owner!=null) owner.markDirty(ChangeType.ROTATION);
			if(tween.isFinished())
            {
                target = null;
                if(owner!=null)
                {
                    Event e = new Event(owner.object, EventType.GAME, "reached_target_rotation");
                    // The owner's element always gets the event; global dispatch happens only with
                    // dispatchEvents.
                    owner.object.handleMessage(e);
                    if(dispatchEvents) Event.dispatch(e);
                }
            }
		}
		//if active, set angle to match the angle created between the parent's position and the origin
		if(useAngularVelocity && owner!=null && owner.position != null)
		{
			// atan2(y, x) gives the angle from the origin to the position: (0, 1) gives pi/2,
			// before the offset. This overrides the tween result from this frame.
			angle = (float)Math.atan2(owner.position.getY(), owner.position.getX()) + velocityOffset;
			if(owner!=null) owner.markDirty(ChangeType.ROTATION);
		}
		float vel = velocity.velX;
		if(vel!=0) 
		{
			angle += vel*delta;
			if(owner!=null) owner.markDirty(ChangeType.ROTATION);
		}
		// Clamps after the tween, matching and velocity have all changed the angle.
		applyLimit();
		
		//velocity
		if(vel!=0 || velocity.velocity!=null) velocity.step(delta);
	}
	
	/** Returns true if this rotation and all rotations up its owner chain are idle */
	public final boolean isChainIdle()
	{
		Rotation r = this;
		while(r.owner!=null)
		{
			if(!r.isIdle()) return false;
			// The walk stops at the first owner without a rotation.
			if(r.owner.rotation == null) return true;
			else r = r.owner.rotation;
		}
		return r.isIdle();
	}
	
	/** Returns true if no updates are pending for this rotation */
	public final boolean isIdle()
	{
		// A pending target or a nonzero velocity means work remains.
		return target==null && velocity.isZero();
	}

	/** Pulls a new rotation from the master object pool */
	@Override
	public final Copyable createCopy()
	{
		// create() supplies a pooled object, and copyInto() then overwrites all of its state.
		return copyInto(create(angle));
	}
}
